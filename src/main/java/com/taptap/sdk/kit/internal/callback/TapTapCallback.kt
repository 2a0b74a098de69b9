/*
 * Callback that receives either the typed result or a TapTapException.
 */
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)
}

// Stand-in for the sign-in service (com.taptap.sdk.login.api), which is not part of this
// project: the members that the modules call.
package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback

interface LoginService {
    val currentTapAccount: TapTapAccount?

    fun loginWithScopes(activity: Activity?, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>)

    fun logout()
}

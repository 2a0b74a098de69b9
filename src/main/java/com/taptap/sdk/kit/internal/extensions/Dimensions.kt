/*
 * Converts dp to rounded px; 2.5f at density 2 gives 2.5×2+0.5=5.5, so 5.
 */
package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.utils.getDip

fun Float.toPx(): Int = getDip(this)

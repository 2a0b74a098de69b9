package com.taptap.sdk.kit.internal.exception

/**
 * An error of the kit; code is the HTTP status of an error answer, -1 when there was none.
 */
class TapTapException(message: String, val code: Int = -1) : Exception(message)

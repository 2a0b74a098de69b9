/*
 * Resolves strings and the user's first preferred locale through the context given to
 * TapTapKit.init.
 */
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object TapLocalizeUtil {
    /**
     * This throws IllegalStateException if TapTapKit.init has not run yet.
     */
    @JvmStatic
    fun getLocalizedString(resId: Int): String = TapTapKit.getContext().getString(resId)

    @JvmStatic
    fun getPreferredLanguage(): Locale = TapTapKit.getContext().resources.configuration.locales[0]
}

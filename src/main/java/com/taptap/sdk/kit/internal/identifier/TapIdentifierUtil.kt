package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

object TapIdentifierUtil {
    @JvmStatic
    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    fun getInstallUUID(): String {
        val prefs = TapTapKit.getContext().getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        return prefs.getString("install_uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_uuid", it).apply() }
    }

    /**
     * The device's ANDROID_ID, or the install id on a device without one.
     */
    fun getDeviceId(context: Context): String? =
        getAndroidID(context)?.takeIf { it.isNotEmpty() } ?: getInstallUUID()
}

// Stand-in for the device OAID SDK (a device part, not in this project): the device's
// Settings.Secure ANDROID_ID is reported as its OAID; a device without one reports no support.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {

    /** The SDK's answer for a call whose result comes through the listener. */
    private static final int RESULT_DELAYED = 1008610;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        final String oaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (oaid == null || oaid.isEmpty()) {
            listener.OnSupport(false, null);
        } else {
            listener.OnSupport(true, new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }
            });
        }
        return RESULT_DELAYED;
    }
}

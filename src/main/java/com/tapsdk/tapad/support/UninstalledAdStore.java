/*
 * Persists one UninstalledAdInfo as Base64 of its parcel bytes under a single key; save overwrites
 * it and clear removes it. load decodes it and returns it only while the package of the ad's
 * downloaded APK is not installed, returning null for no record or any failure.
 */
package com.tapsdk.tapad.support;

import android.util.Base64;

import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.internal.AdFiles;
import com.tapsdk.tapad.internal.storage.DefaultKeyValueStore;
import com.tapsdk.tapad.internal.storage.KeyValueStore;
import com.tapsdk.tapad.internal.tracker.experiment.parcel.ParcelUtils;
import com.tapsdk.tapad.internal.utils.ApkUtils;
import com.tapsdk.tapad.internal.utils.AppUtils;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;

public class UninstalledAdStore {
    private static final String uninstalledAdKey = "uninstalled_ad_info";
    /**
     * Built when the class initializes, so AppContextHolder.appContext must be set before this
     * class is first used.
     */
    private static final KeyValueStore store = new DefaultKeyValueStore(AppContextHolder.appContext);

    public static void clear() {
        store.remove(uninstalledAdKey);
    }

    public static void save(UninstalledAdInfo uninstalledAdInfo) {
        store.put(
                uninstalledAdKey,
                Base64.encodeToString(ParcelUtils.marshall(uninstalledAdInfo), Base64.DEFAULT)
        );
    }

    public static String loadEncoded() {
        return store.get(uninstalledAdKey);
    }

    public static UninstalledAdInfo load() {
        String encoded = loadEncoded();
        if (encoded != null && encoded.length() > 0) {
            try {
                UninstalledAdInfo uninstalledAdInfo = ParcelUtils.unmarshall(Base64.decode(encoded, Base64.DEFAULT), UninstalledAdInfo.CREATOR);
                File downloadFile = AdFiles.getDownloadFile(AppContextHolder.appContext, uninstalledAdInfo.adInfo);
                // The record counts as expired once the package read from the downloaded APK is
                // installed; it is then not returned, though it stays stored.
                boolean expired = AppUtils.isInstalled(
                        AppContextHolder.appContext,
                        ApkUtils.getPackageName(AppContextHolder.appContext, downloadFile)
                );

                if (!expired) {
                    return uninstalledAdInfo;
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }
}

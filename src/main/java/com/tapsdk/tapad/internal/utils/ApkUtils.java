package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class ApkUtils {

    /**
     * The package inside the APK file, or null when it can't be read.
     */
    public static String getPackageName(Context context, File apk) {
        if (apk == null || !apk.isFile()) {
            return null;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return info == null ? null : info.packageName;
    }
}

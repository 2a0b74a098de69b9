/*
 * Stateless queries of device facts from Android services: total RAM, size of the data partition,
 * and whether a package is installed.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

public class DeviceUtils {

    /**
     * The device's memory in bytes.
     */
    public static long getDeviceTotalRam(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is the kernel-visible total, which is usually somewhat below the advertised
        // RAM.
        return info.totalMem;
    }

    /**
     * The size of the device's data storage in bytes.
     */
    public static long getDeviceTotalRom(Context context) {
        // Only the /data partition is measured, so external or adopted storage is not counted.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * Since Android 11, a package hidden by package-visibility rules (not declared in the
     * manifest's queries) is also reported as absent.
     */
    public static boolean isAppExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

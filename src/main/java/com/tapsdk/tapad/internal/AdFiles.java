package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.internal.utils.StringHashUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class AdFiles {

    /**
     * The file that the ad's app is downloaded to, named by the hash of its download URL.
     */
    public static File getDownloadFile(Context context, AdInfo adInfo) {
        return new File(new File(context.getFilesDir(), "tapad_download"),
                StringHashUtils.hash(adInfo.appDownloadUrl) + ".apk");
    }
}

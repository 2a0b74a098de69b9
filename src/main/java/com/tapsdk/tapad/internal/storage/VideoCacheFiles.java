package com.tapsdk.tapad.internal.storage;

import com.tapsdk.tapad.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cached videos, under the app's cache folder, named by the URL's hash and file name.
 */
public class VideoCacheFiles {

    private static File file(String hash, String name) {
        return new File(new File(AppContextHolder.appContext.getCacheDir(), "tapad_video"), hash + "_" + name);
    }

    /**
     * The cached file's path, or "" when there is none.
     */
    public static String findCachedFile(String hash, String name) {
        File file = file(hash, name);
        return file.isFile() ? file.getAbsolutePath() : "";
    }

    public static String save(byte[] bytes, String hash, String name) throws IOException {
        File file = file(hash, name);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }
}

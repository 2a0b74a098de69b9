/*
 * Handles a long press on a page image. It downloads the image at the data's "url" on a fresh
 * thread, writes it under the public Pictures folder, asks the media scanner to index it, and then
 * reports success or failure once to the callback on the main thread.
 */
package com.taptap.sdk.moment.legacy.utils;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Handles the page's long press: saves the image whose address the data gives ("url") into the
 * device's pictures, off the main thread, then tells the callback on the main thread.
 */
public class LongClickHandler {

    private final JSONObject data;
    private final ClickEventLifecycleCallback callback;

    public interface ClickEventLifecycleCallback {
        void onFinally(boolean result);
    }

    private LongClickHandler(JSONObject data, ClickEventLifecycleCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    public static LongClickHandler newInstance(JSONObject data, ClickEventLifecycleCallback callback) {
        return new LongClickHandler(data, callback);
    }

    public void handler(final Activity activity) {
        // The handler is created before the thread starts, so the result is posted to the main
        // looper whatever thread calls handler().
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download and disk write happen here, off the main thread.
                final boolean saved = save(activity);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinally(saved);
                    }
                });
            }
        }).start();
    }

    private boolean save(Activity activity) {
        // optString returns "" for a missing key, which ends the save as a failure.
        String url = data.optString("url");
        if (url.isEmpty()) {
            return false;
        }
        // Each save uses its own OkHttpClient, and try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // A missing header becomes "null". "image/png" gives .png, "image/gif" gives .gif, and
            // anything else, "null" included, gives .jpg.
            String type = String.valueOf(response.header("Content-Type"));
            String extension = type.contains("png") ? ".png" : type.contains("gif") ? ".gif" : ".jpg";
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            // The millisecond timestamp makes the name unique unless two saves happen in the same
            // millisecond.
            File file = new File(folder, "moment_" + System.currentTimeMillis() + extension);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // bytes() reads the whole image into memory before writing.
                out.write(response.body().bytes());
            }
            // Scanning makes gallery apps list the new file.
            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

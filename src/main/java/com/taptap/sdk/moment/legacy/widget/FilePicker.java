package com.taptap.sdk.moment.legacy.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.taptap.sdk.moment.legacy.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePicker {
    private static final String TAG = "FilePicker";
    /**
     * Built by parseData. It stays null if the constructor's string is not valid JSON.
     */
    private JSONObject data;
    private final String PREFIX_RESOURCE = "moment://";
    /**
     * Maps each generated id to its source path. It is created lazily by checkNull and filled only
     * in parseData, so lookups succeed only for ids made by this instance.
     */
    private HashMap<String, String> pathMaps;

    public JSONObject getData() {
        return data;
    }

    /**
     * Invalid JSON is caught and printed, which leaves data null instead of throwing.
     */
    public FilePicker(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            parseData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseData(JSONObject picker) {
        if (picker == null) {
            return;
        }
        try {

            // data is replaced before any key is read. If a later step throws, the catch keeps
            // whatever entries were already put.
            data = new JSONObject();
            // opt returns null for a missing key, so each section is optional. getJSONArray still
            // throws if the value is not an array, and that ends parsing of the remaining
            // sections.
            if (picker.opt("image_paths") != null) {
                JSONArray paths = picker.getJSONArray("image_paths");
                JSONArray images = new JSONArray();
                for (int i = 0; i < paths.length(); i++) {
                    String item = paths.getString(i);
                    JSONObject jo = new JSONObject();
                    // Every path gets a fresh id even when the same path appears twice, so
                    // duplicates produce separate entries with different ids.
                    String imgId = generateId(item);
                    jo.put("name", getFileName(item));
                    jo.put("id", imgId);
                    jo.put("type", getMimeTypeByPath(item));
                    jo.put("path", generatePath(imgId));
                    jo.put("size", getFileSize(item));
                    images.put(jo);
                }
                data.put("images", images);
            }

            // Videos go through the same steps as images and are stored under the videos key.
            if (picker.opt("video_paths") != null) {
                JSONArray paths = picker.getJSONArray("video_paths");
                JSONArray videos = new JSONArray();
                for (int i = 0; i < paths.length(); i++) {
                    String item = paths.getString(i);
                    JSONObject jo = new JSONObject();
                    String videoId = generateId(item);
                    jo.put("name", getFileName(item));
                    jo.put("id", videoId);
                    jo.put("type", getMimeTypeByPath(item));
                    jo.put("path", generatePath(videoId));
                    jo.put("size", getFileSize(item));
                    videos.put(jo);
                }
                data.put("videos", videos);
            }

            if (picker.opt("title") != null) {
                // Text fields pass through Utils.encodeToBase64 before they are stored.
                data.put("title", Utils.encodeToBase64(picker.getString("title")));

            }

            if (picker.opt("desc") != null) {
                data.put("desc", Utils.encodeToBase64(picker.getString("desc")));

            }

            if (picker.opt("content") != null) {
                data.put("content", Utils.encodeToBase64(picker.getString("content")));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String generatePath(String id) {
        return PREFIX_RESOURCE + id;
    }


    /**
     * Returns 0 for an empty path or a missing file.
     */
    private long getFileSize(String path) {
        long size = 0;
        if (path == null || path.length() == 0) {
            return size;
        }
        checkNull();
        File file = new File(path);
        try {
            if (file != null && file.exists()) {
                size = file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private String generateId(String source) {
        String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        checkNull();
        // If the id is already mapped, the existing path is kept and the same id is still
        // returned.
        if (pathMaps.get(uuid) == null) {
            pathMaps.put(uuid, source);
        }
        return uuid;
    }

    private String getPathById(String id) {
        checkNull();
        // A null or empty id returns null before the map is consulted.
        if (id == null || id.length() <= 0) {
            return null;
        }
        return pathMaps.get(id);
    }

    /**
     * Returns one Base64 chunk of the file, so a caller can read a large file in parts. An unknown
     * or empty id returns null.
     */
    public String getFileData(String id, int pos, int len) {
        checkNull();
        String path = getPathById(id);
        if (path == null || path.length() == 0) {
            return null;
        }

        File file = new File(path);
        // length() gives 0 for a missing file.
        long length = file.length();
        // The chunk is clipped to the end of the file. For a 1000-byte file, pos 900 with len 200
        // gives len 100.
        if (length < pos + len) {
            len = (int) (length - pos);
        }
        try {
            byte[] bytes = new byte[len];
            Log.d("TestEncode", " start time = " + System.currentTimeMillis());


            BufferedInputStream bufferedInputStream
                    = new BufferedInputStream(new FileInputStream(
                    file));
            bufferedInputStream.skip(pos);
            bufferedInputStream.read(bytes, 0, len);
            bufferedInputStream.close();
            // NO_WRAP keeps the Base64 output on one line, so each chunk can be passed as a plain
            // string.
            String encodedString = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Log.d("TestEncode", " end time = " + System.currentTimeMillis());
            Log.d("TestEncode", encodedString);

            return encodedString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates pathMaps lazily. Every method that reads or writes the map calls this first.
     */
    private void checkNull() {
        if (pathMaps == null) {
            pathMaps = new HashMap<String, String>();
        }
    }

    /**
     * Resolves each input to an existing file path and returns the results as a JSONArray. Inputs
     * that fail are logged and dropped, so the array can be shorter than the input or even empty.
     * Null or empty input returns null.
     */
    public static JSONArray getFileValidPathArray(String[] paths, Context context) {
        if (paths == null || paths.length == 0) {
            return null;
        }

        List<String> pathList = new ArrayList<>();
        for (String item : paths) {
            String path = getFileValidPath(item, context);
            if (path != null && path.length() > 0) {
                pathList.add(path);
            } else {
                Log.e(TAG, "find invalid path = " + item);
            }
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < pathList.size(); i++) {
            jsonArray.put(pathList.get(i));
        }
        return jsonArray;
    }

    /**
     * A path starting with / is used as given. Other strings are parsed as URIs: content: goes
     * through the content resolver, file: uses the URI path, and any other scheme keeps the empty
     * string and returns null. The result must name an existing regular file.
     */
    private static String getFileValidPath(String path, Context context) {
        String filePath = "";
        if (!path.startsWith("/")) {
            Uri uri = Uri.parse(path);
            if (uri == null || uri.getScheme() == null) {
                return null;
            }
            String uriString = uri.getScheme();
            // The String switch is case-sensitive, so only the lower-case scheme names match.
            switch (uriString) {
                case "content":
                    filePath = getFileFromContentUri(uri, context);
                    break;
                case "file":
                    filePath = uri.getPath();
                    break;
            }
        } else {
            filePath = path;
        }
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        return filePath;

    }

    /**
     * Looks up the type from the file name's extension using the JDK file name map. It returns ""
     * for empty input and null when the extension is unknown.
     */
    public static String getMimeTypeByPath(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }

        return URLConnection.getFileNameMap().getContentTypeFor(new File(path).getName());
    }

    /**
     * Tries the DATA column first, then the URI's own path, and finally copies the stream into the
     * cache directory. Both columns must be present in the projection and the cursor must hold a
     * row, or an empty string is returned.
     */
    private static String getFileFromContentUri(Uri contentUri, Context context) {
        File file = null;
        if (contentUri == null) {
            return null;
        }
        String path = "";
        String[] projection = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME};
        // Asks the resolver for the DATA and DISPLAY_NAME columns of the URI.
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            // Both column indices must exist and the cursor must hold a first row. Otherwise the
            // cursor is closed if it is still open, and "" is returned.
            if (cursor.getColumnIndex(projection[0]) >= 0 && cursor.getColumnIndex(projection[1]) >= 0
                    && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(projection[0]);
                String filePath = null;
                if (dataIndex >= 0) {
                    filePath = cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(projection[1]);
                String fileName = null;
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex);
                }
                // The cursor is closed as soon as both values are read. Later steps use only the
                // file system and the URI stream.
                cursor.close();
                if (!TextUtils.isEmpty(filePath)) {
                    file = new File(filePath);
                }
                // If the DATA path is empty or names no existing file, the URI's own path is tried
                // as a file path.
                if (file == null || !file.exists()) {
                    filePath = contentUri.getPath();
                    if (filePath != null) {
                        file = new File(filePath);
                    }
                }
                // Fall back to copying the content into the cache dir
                if (file == null || !file.exists() || file.length() <= 0 || TextUtils.isEmpty(filePath)) {
                    // The display name becomes the name of the cached copy. A zero-length file
                    // also triggers this copy.
                    filePath = getPathFromInputStreamUri(context, contentUri, fileName);
                }
                // If the copy fails, filePath is null and file keeps its earlier value.
                if (!TextUtils.isEmpty(filePath)) {
                    file = new File(filePath);
                }
            } else if (cursor.isClosed()) {
                return "";
            } else {
                cursor.close();
                return "";
            }
        }

        // With a null cursor, path is still "" and is returned. Otherwise the absolute path of the
        // last File chosen is returned, and the caller checks that it exists.
        return file != null ? file.getAbsolutePath() : path;
    }


    private static String getPathFromInputStreamUri(Context context, Uri uri,
                                                    String displayName) {
        InputStream inputStream = null;
        String filePath = null;
        // Only URIs with an authority are opened; any others return null. An exception while
        // opening or copying is caught and leaves filePath null. The input stream is closed here
        // whenever it was opened.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context, inputStream, displayName);
                filePath = file.getPath();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return filePath;
    }


    /**
     * Copies the stream in 8 KB chunks into the app cache dir under the last segment of fileName,
     * and replaces any older file with that name.
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName)
            throws IOException {
        File targetFile = null;
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            File cacheDir = context.getCacheDir();
            // getName() strips directories from the display name, so "a/b/photo.jpg" becomes
            // "photo.jpg".
            targetFile = new File(cacheDir, new File(fileName).getName());
            String cachePath = cacheDir.getCanonicalPath() + File.separator;
            // The canonical-path check rejects names that still resolve outside the cache dir. For
            // example, ".." resolves to the parent of the cache dir, fails the prefix test and
            // throws IOException.
            if (!targetFile.getCanonicalPath().startsWith(cachePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            if (targetFile.exists()) {
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetFile;
    }

    public String encodeBase64(String str) {
        if (str == null) {
            return null;
        }
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the output on one line. The
        // bytes come from the default charset.
        return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public WebResourceResponse generateWebResponse(String url) {
        try {
            Uri uri = Uri.parse(url);
            // The test uses contains, so the prefix may appear anywhere in the URL.
            if (uri != null && url.contains(PREFIX_RESOURCE)) {
                String id = uri.getAuthority();
                String path = getPathById(id);
                if (path != null) {
                    String type = getMimeTypeByPath(path);
                    if (type != null && type.contains("image")) {
                        File file = new File(path);
                        try {
                            FileInputStream fileInputStream = new FileInputStream(file);
                            // The response takes the open stream, and it is not closed here.
                            return new WebResourceResponse(type, "UTF-8", fileInputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * URL-encodes the text as UTF-8. It returns "" for null or empty input and when encoding
     * fails.
     */
    private String encodeString(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        String encodeStr;
        try {
            encodeStr = URLEncoder.encode(new String(str.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodeStr = "";
        }
        return encodeStr;
    }

    /**
     * Takes the text after the last "/", or the whole string when there is none (lastIndexOf gives
     * -1, so substring(0)). The result is passed through Utils.encodeToBase64.
     */
    private String getFileName(String filePath) {
        String fileName = "";
        if (filePath == null || filePath.length() == 0) {
            return fileName;
        }

        fileName = Utils.encodeToBase64(filePath.substring(filePath.lastIndexOf("/") + 1));
        return fileName;
    }
}

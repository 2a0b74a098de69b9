/*
 * Checks FilePicker, which turns a JSON string of image paths and content into data for a web page
 * and serves file bytes in chunks. The first test builds a picker over a 10-byte PNG and a text
 * file, then reads its metadata, a chunk and web responses. The second checks how
 * getFileValidPathArray filters plain, file and content paths, with MediaProvider answering the
 * content query.
 */
package com.taptap.sdk.moment.legacy.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A media provider whose one row names a file by its path; with no path it has no rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; every instance
         * shares it.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has two columns, the file path and the display name, matching what an
            // image query reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME});
            if (path != null) {
                cursor.addRow(new Object[]{path, new File(path).getName()});
            }
            return cursor;
        }

        /**
         * The remaining ContentProvider operations are required overrides that answer with true,
         * null or 0.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void servesThePickedFilesToThePage() throws Exception {
        File image = folder.newFile("cover.png");
        Files.write(image.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), new byte[]{'x'});
        FilePicker picker = new FilePicker(new JSONObject()
                .put("image_paths", new JSONArray().put(image.getPath()).put(text.getPath()))
                .put("content", "Hello").toString());

        JSONObject data = picker.getData();
        // Text values come back Base64-encoded with NO_WRAP, so they have no line breaks.
        assertEquals(Base64.encodeToString("Hello".getBytes(), Base64.NO_WRAP), data.getString("content"));
        JSONObject first = data.getJSONArray("images").getJSONObject(0);
        assertEquals(Base64.encodeToString("cover.png".getBytes(), Base64.NO_WRAP), first.getString("name"));
        // The type follows the .png extension, and size is the file's 10 bytes.
        assertEquals("image/png", first.getString("type"));
        assertEquals(10, first.getInt("size"));
        // The last chunk is cut to what remains of the file.
        assertEquals(Base64.encodeToString(new byte[]{8, 9}, Base64.NO_WRAP), picker.getFileData(first.getString("id"), 8, 10));

        // A PNG path gets a web response typed image/png. The text file is still listed among the
        // images at index 1, but it gets null.
        assertEquals("image/png", picker.generateWebResponse(first.getString("path")).getMimeType());
        String textPath = data.getJSONArray("images").getJSONObject(1).getString("path");
        assertNull(picker.generateWebResponse(textPath));
    }

    @Test
    public void keepsOnlyPathsOfExistingFiles() throws Exception {
        File image = folder.newFile("a.png");
        Files.write(image.toPath(), new byte[]{1});
        MediaProvider.path = image.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        JSONArray valid = FilePicker.getFileValidPathArray(new String[]{image.getPath(), "file://" + image.getPath(),
                "content://media.test/images/1", "/no/such/file.png", "http://host.example/a.png"}, RuntimeEnvironment.getApplication());
        assertEquals(new JSONArray().put(image.getPath()).put(image.getPath()).put(image.getPath()).toString(), valid.toString());
        // An empty input array gives null, not an empty array.
        assertNull(FilePicker.getFileValidPathArray(new String[0], RuntimeEnvironment.getApplication()));

        MediaProvider.path = null;
        // A content URI whose query has no rows gives an empty array rather than null.
        assertEquals(0, FilePicker.getFileValidPathArray(new String[]{"content://media.test/images/2"}, RuntimeEnvironment.getApplication()).length());
    }
}

/*
 * Copies a local photo or video into the device gallery. On Android 10 and later, saveToGallery
 * searches MediaStore for a row with the same display name under DCIM/<app name>. If it finds one
 * it reports success without inserting anything; otherwise it inserts a row and streams the file
 * into it. Below Android 10 the file is scanned in place: scanFiles stores the paths and connects,
 * onMediaScannerConnected scans each path, and onScanCompleted counts the completions. When every
 * file is done it disconnects, clears the state and reports success. The callback may be null, and
 * every call checks for that.
 */
package app.dvr;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import com.cc.hongqi.smartdvr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import util.IoUtils;

public class MediaSaver implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Created only below Android 10; on later versions it stays null, so scanFiles just stores the
     * arrays.
     */
    public MediaScannerConnection scanner = null;
    /**
     * Parallel with mimeTypes: mimeTypes[i] belongs to filePaths[i]. Both are held from scanFiles
     * until the last onScanCompleted.
     */
    public String[] filePaths;
    public String[] mimeTypes;
    public MediaSaveCallback callback;

    /**
     * Completions counted for the current batch; reset to 0 when the count reaches
     * filePaths.length.
     */
    public int scanCount = 0;

    public MediaSaver(Context context) {
        // only used for android 10 below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Uses the application context so the connection does not hold the caller's context.
            scanner = new MediaScannerConnection(context.getApplicationContext(), this);
        }
    }

    public void saveToGallery(Context context, String filePath, String mimeType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            String name;
            // The display name is the text after the last slash, e.g. "/a/b/c.jpg" gives "c.jpg";
            // a path without a slash is used whole.
            if (filePath.contains("/")) {
                name = filePath.substring(filePath.lastIndexOf("/") + 1);
            } else {
                name = filePath;
            }
            // Gives e.g. "DCIM/MyApp", with no trailing slash.
            String relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_name);
            // Any mimeType containing "image" selects the image collection; anything else is
            // treated as video.
            if (mimeType.contains("image")) {
                //先检索数据库是否存在文件名相同，respath相同的文件，有的话不再插入。
                Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? ", new String[]{name}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The stored path is compared in both forms, with and without a trailing
                        // slash. A match counts as already saved, so success is reported and no
                        // row is added.
                        if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) != -1
                                && (relativePath +"/").equals( cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)))) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            cursor.close();
                            return;
                        }
                        if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) != -1
                                && relativePath.equals( cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)))) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            cursor.close();
                            return;
                        }
                    }
                }
                // Reached when the query returns nothing or no row matches; the cursor is closed
                // before the insert.
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? ", new String[]{name}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Same duplicate check as for images, but against the video collection.
                        if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) != -1
                                && (relativePath +"/").equals( cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)))) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            cursor.close();
                            return;
                        }
                        if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) != -1
                                && relativePath.equals( cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)))) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            cursor.close();
                            return;
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            if (mimeType.contains("image")) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
            } else {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = null;
            if (mimeType.contains("image")) {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            // No row was created, so nothing is copied and failure is reported.
            if (uri == null) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }

            FileInputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                outputStream = contentResolver.openOutputStream(uri);
                // A missing source file throws FileNotFoundException, which the catch below
                // reports as failure.
                inputStream = new FileInputStream(new File(filePath));
                if (outputStream != null) {
                    // android.os.FileUtils.copy exists from API 29 on, which this branch
                    // guarantees.
                    FileUtils.copy(inputStream, outputStream);
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
                // Success is reported only when an output stream was opened; a null stream has
                // already reported failure.
                if (outputStream != null && callback != null) {
                    callback.onSuccess();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
            } finally {
                IoUtils.close(outputStream);
                IoUtils.close(inputStream);
            }

        } else {
            // Below Android 10 the single file goes through the scanner as one-element arrays.
            scanFiles(new String[]{filePath}, new String[]{mimeType});
        }
    }

    /**
     * Replaces any batch still in progress; connect() is asynchronous and leads to
     * onMediaScannerConnected.
     */
    public void scanFiles(String[] filePaths, String[] mimeTypes) {
        this.filePaths = filePaths;
        this.mimeTypes = mimeTypes;
        if (scanner != null) {
            scanner.connect();
        }
        Logger.debug("filePaths: " + filePaths);
    }

    public void setCallback(MediaSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMediaScannerConnected() {
        Logger.debug("onMediaScannerConnected: " + filePaths.length);
        if (scanner != null) {
            // Both arrays must have the same length, since mimeTypes[i] is read for each path.
            for (int i = 0; i < filePaths.length; i++) {
                scanner.scanFile(filePaths[i], mimeTypes[i]);
            }
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanCount++;
        Logger.debug("onScanCompleted: " + scanCount + " path " + filePaths.length);
        // E.g. with two paths, the second completion makes scanCount 2, which equals the length,
        // so the scanner disconnects, the state resets and success is reported.
        if (scanCount == filePaths.length) {
            if (scanner != null) {
                scanner.disconnect();
            }
            scanCount = 0;
            filePaths = null;
            mimeTypes = null;

            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * onFailure is called only from the Android 10 and later branch; the scanner path reports only
     * success.
     */
    public interface MediaSaveCallback {
        void onSuccess();

        void onFailure();
    }
}

/*
 * Turns local image and video files into MediaStore content URIs and launches Android share
 * choosers with them. On API 29 and later, getImageUri and getVideoUri look up a row by display
 * name under DCIM/<app name>; when none matches, they insert a new row and copy the file's bytes
 * into it. Before API 29 they look the file up by its absolute path and register that path if it
 * is absent. The share methods build ACTION_SEND or ACTION_SEND_MULTIPLE intents from these URIs,
 * using plain file URIs on older versions.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import app.dvr.Logger;

import com.cc.hongqi.smartdvr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import util.IoUtils;

public abstract class ShareHelper {
    /**
     * Returns a content URI for the image, reusing a matching MediaStore row or else creating one;
     * before API 29 it returns null when the file is neither indexed nor on disk.
     */
    public static Uri getImageUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 29) {
            String absolutePath = file.getAbsolutePath();
            // Takes the text after the last slash, e.g. /sdcard/a/shot.jpg gives shot.jpg; a path
            // with no slash is used whole.
            String name = absolutePath.contains("/") ? absolutePath.substring(absolutePath.lastIndexOf("/") + 1) : file.getAbsolutePath();
            Logger.info("name : " + name);
            String relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_name);
            Logger.info("relativePath : " + relativePath);
            // The query matches by display name only; the loop below narrows the matches to the
            // app's DCIM folder.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DISPLAY_NAME + "=? ", new String[]{name}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // RELATIVE_PATH is accepted both with and without a trailing slash, e.g.
                    // DCIM/App/ or DCIM/App; the getColumnIndex checks skip rows when a column is
                    // absent.
                    if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) >= 0 && cursor.getColumnIndex(MediaStore.MediaColumns._ID) >= 0 && ((relativePath + "/").equals(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))) || relativePath.equals(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))))) {
                        // The row's _ID is appended to the external images base, e.g. id 42 yields
                        // the base path followed by /42.
                        Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                        // Closed here because the close after the loop is skipped on this early
                        // return.
                        cursor.close();
                        return uri;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // With no match, a new row is inserted under the app's DCIM folder with the same
            // display name and then filled with the file's bytes.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream outputStream = null;
            FileInputStream fileInputStream = null;
            // A non-IO throwable closes both streams and propagates; an IOException is only
            // printed, and the newly inserted URI is still returned even if the copy did not
            // finish.
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                fileInputStream = new FileInputStream(new File(absolutePath));
                if (outputStream != null) {
                    FileUtils.copy(fileInputStream, outputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                IoUtils.close(outputStream);
                IoUtils.close(fileInputStream);
                throw throwable;
            }
            IoUtils.close(outputStream);
            IoUtils.close(fileInputStream);
            return uri;
        } else {
            // Before API 29, rows are keyed by the DATA column, which holds the absolute file
            // path.
            String[] selectionArgs = {file.getAbsolutePath()};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", selectionArgs, null);
            // No cursor, no rows, or no _ID column all count as not indexed.
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.MediaColumns._ID) < 0) {
                if (file.exists()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DATA, selectionArgs[0]);
                    // Inserting only DATA registers the existing file in place; no bytes are
                    // copied.
                    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                return null;
            }
            Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            cursor.close();
            return uri;
        }
    }

    public static Uri getVideoUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 29) {
            String absolutePath = file.getAbsolutePath();
            String name = absolutePath.contains("/") ? absolutePath.substring(absolutePath.lastIndexOf("/") + 1) : file.getAbsolutePath();
            Logger.info("name : " + name);
            String relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_name);
            Logger.info("relativePath : " + relativePath);
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DISPLAY_NAME + "=? ", new String[]{name}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) >= 0 && cursor.getColumnIndex(MediaStore.MediaColumns._ID) >= 0 && ((relativePath + "/").equals(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))) || relativePath.equals(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))))) {
                        Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
                        cursor.close();
                        return uri;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream outputStream = null;
            FileInputStream fileInputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                fileInputStream = new FileInputStream(new File(absolutePath));
                if (outputStream != null) {
                    FileUtils.copy(fileInputStream, outputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                IoUtils.close(outputStream);
                IoUtils.close(fileInputStream);
                throw throwable;
            }
            IoUtils.close(outputStream);
            IoUtils.close(fileInputStream);
            return uri;
        } else {
            String[] selectionArgs = {file.getAbsolutePath()};
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.MediaColumns._ID) < 0) {
                if (file.exists()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DATA, selectionArgs[0]);
                    return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                return null;
            }
            Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), "" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            cursor.close();
            return uri;
        }
    }

    /**
     * Sends one file with a subject and text; a null or empty path sends the text alone as
     * text/plain.
     */
    public static void shareFile(Context context, String title, String subject, String text, String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (filePath != null && !filePath.equals("")) {
            File file = new File(filePath);
            // A missing path or a directory leaves the intent without a stream but keeps the
            // caller's MIME type.
            if (file.exists() && file.isFile()) {
                // Up to API 25 a raw file URI is attached; later versions attach a content URI
                // from getVideoUri and grant the receiver read permission.
                if (Build.VERSION.SDK_INT <= 25) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                } else {
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, getVideoUri(context, file));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } else {
            mimeType = "text/plain";
        }
        // Runs on every path, so it sets either the caller's type or text/plain.
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser wraps the intent, so the user picks the target app each time.
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shares each existing regular file in list as one multi-item intent; missing entries and
     * directories are skipped silently, so uris may be shorter than list or even empty.
     */
    public static void shareImages(Context context, String title, String subject, String text, List list, String mimeType) {
        ArrayList uris = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            // Each element must be a String path; any other type throws ClassCastException.
            File file = new File((String) list.get(i));
            if (file.exists() && file.isFile()) {
                // Images switch to content URIs from API 25 on, one version earlier than videos.
                if (Build.VERSION.SDK_INT < 25) {
                    uris.add(Uri.fromFile(file));
                } else {
                    // Each file may cost a MediaStore query and, on API 29 and later, an insert
                    // and a full copy, all on the calling thread.
                    uris.add(getImageUri(context, file));
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The title travels as EXTRA_TITLE; the chooser's heading comes from the share_title
        // resource.
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // setFlags replaces rather than adds, so NEW_TASK is the only flag on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
    }

    /**
     * Works like shareImages but resolves through getVideoUri and keeps file URIs up to and
     * including API 25.
     */
    public static void shareVideos(Context context, String title, String subject, String text, List list, String mimeType) {
        ArrayList uris = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            File file = new File((String) list.get(i));
            if (file.exists() && file.isFile()) {
                if (Build.VERSION.SDK_INT <= 25) {
                    uris.add(Uri.fromFile(file));
                } else {
                    uris.add(getVideoUri(context, file));
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
    }
}

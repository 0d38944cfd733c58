package com.garvevel.dvr;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the phone's media store ("media" authority): keeps each inserted row and
 * writes its bytes to a file (openOutputStream on the row's URI). Robolectric's own fake rejects the wildcard types ("image/*",
 * "video/*") the app stores, which Android accepts.
 */
public class GalleryProvider extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();

    public static GalleryProvider install() {
        return Robolectric.setupContentProvider(GalleryProvider.class, "media");
    }

    /** The bytes written for the row with that id (1-based). */
    public File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        final File file = file(rows.size());
        Uri row = ContentUris.withAppendedId(uri, rows.size());
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

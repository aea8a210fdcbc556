/*
 * Answers content URIs for this machine's files with the columns DocumentFile reads, and Host
 * registers it under AUTHORITY. A URI's path is the file's absolute path. query gives one row or
 * none, and openFile gives a read-only descriptor. The other operations change nothing.
 */
package com.torbera.ventoy_app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/** The system file picker's side: serves this machine's files as content URIs with the columns DocumentFile reads. */
public class PickedFiles extends ContentProvider {
    static final String AUTHORITY = "com.torbera.ventoy_app.picked";

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        // Columns follow the caller's projection, in its order.
        MatrixCursor cursor = new MatrixCursor(projection);
        // A missing file gives a cursor with no rows.
        if (file.exists()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                switch (projection[i]) {
                    case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case Document.COLUMN_SIZE: row[i] = file.length(); break;
                    case Document.COLUMN_MIME_TYPE: row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                    // Any other column, such as the document id, gets the absolute path.
                    default: row[i] = file.getAbsolutePath();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here; query's COLUMN_MIME_TYPE is where one is answered.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

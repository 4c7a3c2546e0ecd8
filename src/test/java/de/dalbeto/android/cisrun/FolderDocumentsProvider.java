/*
 * Serves a read-only documents provider over shared storage. Each document id is taken as a path
 * below Environment.getExternalStorageDirectory(). A query lists either the document itself or,
 * for a URI ending in /children, the entries of its folder. Only query and openFile do work.
 * insert, delete, update and getType return null or 0.
 */
package de.dalbeto.android.cisrun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The documents of the system's folder picker, as a tree URI shows them: each document id is a
 * path below the shared storage.
 */
public class FolderDocumentsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        // A plain document URI gives one row if the file exists and an empty cursor otherwise.
        File[] files = uri.getPath().endsWith("/children") ? file.listFiles() : file.exists() ? new File[] { file } : new File[0];
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File row : files) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only the document id, display name and MIME type columns are filled. Any other
                // requested column stays null.
                switch (projection[i]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                        // The queried file keeps its own id, and a child gets id/name. For
                        // example, listing the children of tree id CIS that holds Daten gives
                        // CIS/Daten.
                        values[i] = DocumentsContract.getDocumentId(uri) + (row == file ? "" : "/" + row.getName());
                        break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME:
                        values[i] = row.getName();
                        break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        values[i] = row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                        break;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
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

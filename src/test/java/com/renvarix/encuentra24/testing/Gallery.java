/*
 * Stands in for the device's MediaStore image store. add records a file and returns a content URI
 * whose id is its one-based position in the list. query builds rows from those ids, and openFile
 * turns an id back into the file it names. insert, delete and update change nothing.
 */
package com.renvarix.encuentra24.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's MediaStore images, for AppHost: the pictures put in, newest first, and their files. */
public class Gallery extends ContentProvider {

    private final List<File> pictures = new ArrayList<>();

    /**
     * Nothing is ever removed, so ids stay stable: the first file added gets id 1 and the third
     * gets id 3.
     */
    Uri add(File file) {
        pictures.add(file);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // With no projection the cursor carries only _ID and DATA.
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Ids run from the last added down to 1, so rows come newest first. A URI ending in a
        // number keeps only that id's row, so an URI ending in /2 yields just the second file.
        for (int id = pictures.size(); id > 0; id--) {
            if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != id) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Images.Media._ID:
                    // DATE_ADDED reuses the id, so sorting by it follows the order of adding.
                    // Columns with no case here are left null.
                    case MediaStore.Images.Media.DATE_ADDED:
                        row[i] = id;
                        break;
                    case MediaStore.Images.Media.DATA:
                        row[i] = pictures.get(id - 1).getAbsolutePath();
                        break;
                    case MediaStore.Images.Media.MIME_TYPE:
                        row[i] = "image/png";
                        break;
                    default:
                        break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Subtracting one turns the id back into a list index. The requested mode is ignored and
        // the file is opened read-only.
        return ParcelFileDescriptor.open(pictures.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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

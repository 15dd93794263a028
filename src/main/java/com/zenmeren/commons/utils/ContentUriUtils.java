/*
 * Resolves a Uri to a file path. File Uris give their path, document Uris from the external
 * storage, downloads and media providers are decoded by authority, and other content Uris are
 * queried for their DATA column. getDataColumn runs every query and returns null on no row, no
 * column or any exception, so getPath returns null rather than throwing on a failed lookup.
 */
package com.zenmeren.commons.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a content:// or file:// Uri into a path on this device. Null when the content has no
 * local file (a cloud document, for example); the caller then copies it.
 */
public final class ContentUriUtils {

    private ContentUriUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form type:id, so "image:42" splits into "image" and "42".
            String[] split = documentId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume maps to a path: "primary:DCIM/a.jpg" gives the
                    // external storage directory plus "/DCIM/a.jpg".
                    return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    if (documentId.startsWith("raw:")) {
                        // A raw id already holds the path after its four-character prefix.
                        return documentId.substring(4);
                    }
                    try {
                        // Other ids must be numeric and are appended to the public downloads Uri;
                        // a non-numeric id gives null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    // Any type other than video or audio is looked up in the images table.
                    Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The id part is passed as a selection argument rather than written into the
                    // query text.
                    return split.length > 1 ? getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}) : null;
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            AppLogger.error("No path for " + uri + ": " + e);
        }
        return null;
    }
}

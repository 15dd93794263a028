package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.ContentUriUtils;
import com.renvarix.encuentra24.Encuentra24Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and Uri helpers: the local path of a Uri, a content Uri for a local file, a target file for
 * a transcoded video, and a copy of a document that has no local file (cloud pickers).
 */
public class FileUtils {

    private final Activity activity;

    public interface IOnFileRetrieved {
        void onGetFile(Uri uri);

        void onGetFileError();
    }

    public FileUtils(Activity activity) {
        this.activity = activity;
    }

    public static String getPath(Context context, Uri uri) {
        return ContentUriUtils.getPath(context, uri);
    }

    /**
     * The media store's content Uri of a local file (path with or without "file://"), else one of
     * the app's FileProvider.
     */
    public static Uri getImageContentUri(Context context, String path) {
        String filePath = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(files, String.valueOf(cursor.getLong(0)));
            }
        } catch (Exception e) {
            AppLogger.error("Media store query failed: " + e);
        }
        return FileProvider.getUriForFile(context, "com.renvarix.encuentra24.fileprovider", new File(filePath));
    }

    /**
     * A new file in the app's cache for a transcoded video.
     */
    public static File getVideoFilename() {
        File dir = new File(Encuentra24Application.getAppContext().getCacheDir(), "videos");
        dir.mkdirs();
        return new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
    }

    /**
     * Copies the content of uri to a file of the app's cache (named fileName, or after the time when
     * null) off the main thread, then calls back on the main thread with the copy's file Uri.
     */
    public void getCopyCloud(Activity context, Uri uri, String fileName, IOnFileRetrieved listener) {
        new Thread(() -> {
            File dir = new File(context.getCacheDir(), "copies");
            dir.mkdirs();
            File target = new File(dir, fileName != null ? fileName : "file_" + System.currentTimeMillis());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    throw new IOException("No content for " + uri);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                activity.runOnUiThread(() -> listener.onGetFile(Uri.fromFile(target)));
            } catch (Exception e) {
                AppLogger.error("Copy of " + uri + " failed: " + e);
                activity.runOnUiThread(listener::onGetFileError);
            }
        }).start();
    }
}

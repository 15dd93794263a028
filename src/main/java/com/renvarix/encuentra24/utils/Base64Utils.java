/*
 * Turns a file on disk into a data URI string. The MIME type is guessed from the path's extension
 * and the whole file is read into memory. Its bytes are then Base64-encoded without line breaks
 * after a "data:<type>;base64," prefix.
 */
package com.renvarix.encuentra24.utils;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Utils {

    public static String encodeTobase64(String path) {
        String filepath = path;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // try-with-resources closes the stream after encoding; if the file cannot be opened, the
        // stack trace is printed and null is returned.
        try (InputStream inputStream = new FileInputStream(filepath)) {
            return encodeTobase64(inputStream, mimetype);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String encodeTobase64(InputStream stream, String mimetype) {
        final int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];

        //Initialize ByteArrayOutputStream
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int count = 0;
        try {
            // Copies 8192-byte chunks until read returns -1; a read error is printed, and the
            // bytes gathered so far are still encoded.
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Encode the stream
        byte[] bytes = output.toByteArray();
        try {
            // Catching OutOfMemoryError lets a very large file return null, because the raw bytes
            // and their text form are held in memory together.
            return "data:" + mimetype + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

}

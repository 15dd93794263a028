/*
 * Reads a raw resource as UTF-8 JSON and fills the caller's map from each language to its table of
 * text and translation. On an I/O or JSON error the stack trace is printed, and the map keeps
 * whatever languages were put before the failure.
 */
package com.zenmeren.commons.support;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Loads the translation table: a raw JSON resource {"language": {"text": "translation", ...}, ...}.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static void loadTranslations(Context context, int resourceId, Hashtable<String, Hashtable<String, String>> translations) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream until read returns -1 at its end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject languages = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> it = languages.keys(); it.hasNext(); ) {
                String language = it.next();
                // getJSONObject throws if a language's value is not an object, which ends the load
                // at that language.
                JSONObject texts = languages.getJSONObject(language);
                Hashtable<String, String> table = new Hashtable<>();
                for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                    String text = keys.next();
                    table.put(text, texts.getString(text));
                }
                // A language already in the map is replaced as a whole, not merged.
                translations.put(language, table);
            }
        } catch (IOException | org.json.JSONException e) {
            e.printStackTrace();
        }
    }
}

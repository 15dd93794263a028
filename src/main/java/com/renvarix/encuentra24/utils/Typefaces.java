/*
 * Loads typefaces from the app's assets once per asset path and keeps them in a process-wide
 * static cache, so repeated requests for the same path return the same Typeface object.
 */
package com.renvarix.encuentra24.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

class Typefaces {
    private static final String TAG = "Typefaces";

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        // The check, load and store run under one lock, so two threads asking for one path create
        // it once; a failed load logs, returns null and caches nothing, so the next call tries
        // again.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}

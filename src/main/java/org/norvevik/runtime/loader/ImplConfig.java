package org.norvevik.runtime.loader;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

/**
 * Reads the wrapper layer's settings from the application's manifest meta-data.
 */
final class ImplConfig {
    private ImplConfig() {
    }

    /**
     * The value of the meta-data entry named key, or defaultValue when there is none. hash names
     * the generated configuration the key belongs to; this build has one, so it is not compared.
     */
    static String read(Application app, String key, String hash, String defaultValue) throws IOException {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString(key);
            return value == null ? defaultValue : value;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}

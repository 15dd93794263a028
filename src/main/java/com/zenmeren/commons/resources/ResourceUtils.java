/*
 * Looks text up through the application's translateResource and turns HTML markup into styled text
 * using the legacy parsing mode.
 */
package com.zenmeren.commons.resources;

import android.text.Html;

import com.zenmeren.commons.BaseApplication;

/**
 * Translated strings of the app's resources (BaseApplication's translation table).
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(int resourceId) {
        return BaseApplication.getInstance().translateResource(resourceId);
    }

    public static CharSequence toStyledText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}

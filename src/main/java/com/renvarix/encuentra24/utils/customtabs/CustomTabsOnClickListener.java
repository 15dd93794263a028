package com.renvarix.encuentra24.utils.customtabs;

import android.view.View;

import com.renvarix.encuentra24.utils.CustomClickURLSpan;
import com.renvarix.encuentra24.utils.LaunchUtils;

/**
 * Opens a link tapped in a text in a Custom Tab (or the browser), from the view's activity.
 */
public class CustomTabsOnClickListener implements CustomClickURLSpan.OnClickListener {

    @Override
    public void onClick(View widget, String url) {
        LaunchUtils.launchURL(widget.getContext(), url);
    }
}

/*
 * A URL span whose tap can be intercepted: once a listener is set, a click passes the view and
 * this span's URL to it instead of URLSpan's own handling.
 */
package com.renvarix.encuentra24.utils;

import android.text.style.URLSpan;
import android.view.View;

public class CustomClickURLSpan extends URLSpan {

    private OnClickListener mOnClickListener;

    public CustomClickURLSpan(String url) {
        super(url);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(View widget) {
        // With no listener, the default URLSpan behaviour runs unchanged.
        if (mOnClickListener == null) {
            super.onClick(widget);
        } else {
            mOnClickListener.onClick(widget, getURL());
        }
    }

    public interface OnClickListener {

        void onClick(View widget, String url);
    }
}

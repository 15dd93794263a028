/*
 * Returns Glide request managers for an activity or a context, cast to ChatGlideRequests so
 * callers get chat-typed builders.
 */
package com.renvarix.encuentra24.chat.utils;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class ChatGlide {

    public static ChatGlideRequests getForFragment(androidx.fragment.app.FragmentActivity fragment) {
        return (ChatGlideRequests)Glide.with(fragment);
    }

    public static ChatGlideRequests getForContext(Context context) {
        return (ChatGlideRequests)Glide.with(context);
    }
}

package com.renvarix.encuentra24.chat.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestManager that Glide.with hands out in this app (Glide builds it through
 * GeneratedAppGlideModuleImpl), so ChatGlide can cast to it. Request options set on it are kept
 * as ChatRequestOptions, the options type of this API.
 */
public class ChatGlideRequests extends RequestManager {

    public ChatGlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof ChatRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new ChatRequestOptions().apply(toSet));
        }
    }
}

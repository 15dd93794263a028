package com.renvarix.encuentra24.chat.utils;

import androidx.annotation.NonNull;

/**
 * The address of a chat video. Glide loads it as the video's thumbnail through
 * VideoUrlModelLoader, and caches it under the address.
 */
public class VideoUrl {

    private final String url;

    public VideoUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VideoUrl && url.equals(((VideoUrl) obj).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return url;
    }
}

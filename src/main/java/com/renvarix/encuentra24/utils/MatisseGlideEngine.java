/*
 * Lets the Matisse media picker draw its grid thumbnails and previews through Glide. Each method
 * builds RequestOptions that fix the decoded size and center-crop the image to fill the ImageView.
 * It then starts a request that loads the content Uri into that view. Thumbnails show the caller's
 * placeholder while loading, and full images are queued at high priority. GIFs are drawn as still
 * bitmaps in the grid and as animations in the full view.
 */
package com.renvarix.encuentra24.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * {@link ImageEngine} implementation using Glide.
 */

class MatisseGlideEngine implements ImageEngine {

    /**
     * Uses the same options as the GIF thumbnail below, but takes its request manager from
     * ChatGlide.getForContext instead of Glide.with. resize is used for both width and height, so
     * the thumbnail is square.
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {

        RequestOptions options = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);

        ChatGlide.getForContext(context)
                .asBitmap()
                .load(uri)
                .apply(options)
                .into(imageView);

    }

    /**
     * asBitmap makes Glide decode a single still frame of the GIF, so grid cells never animate.
     */
    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {

        RequestOptions options = new RequestOptions()
                .override(resize, resize)
                .centerCrop()
                .placeholder(placeholder);

        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(options)
                .into(imageView);

    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {

        RequestOptions options = new RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .centerCrop();

        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(imageView);

    }

    /**
     * asGif keeps the decoded animation, so the preview plays. supportAnimatedGif below reports to
     * the picker that this path exists.
     */
    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {

        RequestOptions options = new RequestOptions()
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .centerCrop();

        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(options)
                .into(imageView);

    }

    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}

/*
 * Keeps Glide's chainable request options typed as ChatRequestOptions. Each override calls the
 * superclass method and casts what it returns. The cast holds because the base methods return
 * either this instance or, after autoClone, a clone of it. Object.clone keeps the runtime class,
 * so a clone is also a ChatRequestOptions. A base method with no override here still returns the
 * base type, and a chain that calls it loses the narrower type from that point on.
 */
package com.renvarix.encuentra24.chat.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} whose builder methods return {@link ChatRequestOptions},
 * so that the options can be chained without losing the type.
 *
 * @see RequestOptions
 */
public final class ChatRequestOptions extends RequestOptions implements Cloneable {


    // Overrides returning ChatRequestOptions so that calls can be chained
    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions sizeMultiplier( float f) {
        // Glide rejects a multiplier outside 0 to 1 by throwing IllegalArgumentException.
        return (ChatRequestOptions) super.sizeMultiplier(f);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions onlyRetrieveFromCache( boolean b) {
        // With true, a load that isn't already in a cache fails instead of fetching from its
        // source.
        return (ChatRequestOptions) super.onlyRetrieveFromCache(b);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions diskCacheStrategy( DiskCacheStrategy j) {
        return (ChatRequestOptions) super.diskCacheStrategy(j);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions priority( Priority h) {
        return (ChatRequestOptions) super.priority(h);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions placeholder( Drawable d) {
        return (ChatRequestOptions) super.placeholder(d);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions placeholder( int i) {
        // Takes a drawable resource id instead of a Drawable instance.
        return (ChatRequestOptions) super.placeholder(i);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions error( int i) {
        return (ChatRequestOptions) super.error(i);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions skipMemoryCache( boolean b) {
        return (ChatRequestOptions) super.skipMemoryCache(b);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions override( int i,  int i1) {
        // Sets the target size in pixels, width first, instead of taking it from the view.
        return (ChatRequestOptions) super.override(i, i1);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions signature( Key g) {
        return (ChatRequestOptions) super.signature(g);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions clone() {
        // Changes made to the returned copy don't affect this instance, and the copy is not
        // locked.
        return (ChatRequestOptions) super.clone();
    }

    @SuppressLint("CheckResult")
    @Override
    public <Y> ChatRequestOptions set( Option<Y> option,  Y bletValue) {
        // Stores a value for a typed Option; loaders and decoders read it by the same Option key.
        return (ChatRequestOptions) super.set(option, bletValue);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions decode( Class<?> resourceClass) {
        return (ChatRequestOptions) super.decode(resourceClass);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions format( DecodeFormat format) {
        return (ChatRequestOptions) super.format(format);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions disallowHardwareConfig() {
        // Keeps decoded bitmaps out of hardware memory, so their pixels can still be read and
        // drawn in software.
        return (ChatRequestOptions) super.disallowHardwareConfig();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions downsample( DownsampleStrategy strategy) {
        return (ChatRequestOptions) super.downsample(strategy);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions centerCrop() {
        // Crops to fill the target while keeping the aspect ratio.
        return (ChatRequestOptions) super.centerCrop();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions fitCenter() {
        return (ChatRequestOptions) super.fitCenter();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions centerInside() {
        return (ChatRequestOptions) super.centerInside();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions circleCrop() {
        // Crops to a circle; the corners outside it come out transparent.
        return (ChatRequestOptions) super.circleCrop();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions dontAnimate() {
        return (ChatRequestOptions) super.dontAnimate();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions transform( Transformation<Bitmap> transformation) {
        // Applies the given bitmap transformation to loads from this point on.
        return (ChatRequestOptions) super.transform(transformation);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions apply( BaseRequestOptions<?> other) {
        // Copies the options that were set on other into this instance; where both set a value,
        // the value from other wins.
        return (ChatRequestOptions) super.apply(other);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions lock() {
        // After lock, changing this instance throws IllegalStateException unless autoClone was
        // also called.
        return (ChatRequestOptions) super.lock();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions autoClone() {
        // Locks the options, but later changes go to a clone instead of throwing.
        return (ChatRequestOptions) super.autoClone();
    }
}

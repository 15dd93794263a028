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
        // Each override casts what the parent returns. The cast holds only while the parent
        // returns this object or a copy of the same runtime class, so chained calls keep the
        // ChatRequestOptions type.
        return (ChatRequestOptions) super.sizeMultiplier(f);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions a( boolean b) {
        return (ChatRequestOptions) super.a(b);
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
    public ChatRequestOptions a( Drawable d) {
        return (ChatRequestOptions) super.a(d);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions a( int i) {
        return (ChatRequestOptions) super.a(i);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions b( int i) {
        return (ChatRequestOptions) super.b(i);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions b( boolean b) {
        return (ChatRequestOptions) super.b(b);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions override( int i,  int i1) {
        // The width and height are passed through unchanged; only the return type narrows.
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
        // Object.clone keeps the runtime class, so the copy is a ChatRequestOptions and the cast
        // holds.
        return (ChatRequestOptions) super.clone();
    }

    @SuppressLint("CheckResult")
    @Override
    public <Y> ChatRequestOptions set( Option<Y> option,  Y bletValue) {
        // Y ties the value to the option's type, so a mismatched value fails to compile rather
        // than at load time.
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
    public ChatRequestOptions e() {
        return (ChatRequestOptions) super.e();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions downsample( DownsampleStrategy strategy) {
        return (ChatRequestOptions) super.downsample(strategy);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions f() {
        return (ChatRequestOptions) super.f();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions g() {
        return (ChatRequestOptions) super.g();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions h() {
        return (ChatRequestOptions) super.h();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions i() {
        return (ChatRequestOptions) super.i();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions j() {
        return (ChatRequestOptions) super.j();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions a( Transformation<Bitmap> transformation) {
        return (ChatRequestOptions) super.a(transformation);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions apply( BaseRequestOptions<?> other) {
        // The other options are merged into this instance's chain, and the result is cast the same
        // way as the other builder methods.
        return (ChatRequestOptions) super.apply(other);
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions k() {
        return (ChatRequestOptions) super.k();
    }

    @SuppressLint("CheckResult")
    @Override
    public ChatRequestOptions l() {
        return (ChatRequestOptions) super.l();
    }
}

/*
 * Configures Glide for the app: sets default decoding options and registers a loader that turns
 * VideoUrl models into input streams.
 */
package com.renvarix.encuentra24.chat.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

public class VideoUrlThumbnailModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions requestOptions = new RequestOptions();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Cheaper bitmap format on low-RAM devices and before KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, at the cost of alpha and colour
            // depth.
            requestOptions.format(am.isLowRamDevice() ? DecodeFormat.PREFER_RGB_565
                    : DecodeFormat.PREFER_ARGB_8888);
        } else {
            requestOptions.format(DecodeFormat.PREFER_RGB_565);
        }
        // Every request starts from these defaults unless it overrides them.
        requestOptions.disallowHardwareConfig();
        builder.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append places this loader after any already registered for VideoUrl to InputStream.
        registry.append(VideoUrl.class, InputStream.class,
                new VideoUrlModelLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returns false so Glide does not also look for modules declared in the manifest.
        return false;
    }
}

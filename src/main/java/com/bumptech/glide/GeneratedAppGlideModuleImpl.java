package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.renvarix.encuentra24.chat.utils.ChatGlideRequests;
import com.renvarix.encuentra24.chat.utils.VideoUrlThumbnailModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor generates for an app's AppGlideModule, written out for
 * VideoUrlThumbnailModule and the app's Glide API (ChatGlide, ChatGlideRequests,
 * ChatRequestOptions), whose names the processor can't give. Glide looks this class up by name
 * when it starts: it applies the module's options and components (VideoUrl thumbnails) and builds
 * every RequestManager as a ChatGlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final VideoUrlThumbnailModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new VideoUrlThumbnailModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return ChatGlideRequests::new;
    }
}

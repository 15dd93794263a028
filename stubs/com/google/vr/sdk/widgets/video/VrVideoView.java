/*
 * Stand-in for com.google.vr.sdk.widgets.video.VrVideoView (Google VR SDK, not served here; it
 * renders with the VR runtime). A plain VideoView: it plays the 360 video flat, starting once it
 * is loaded, and tells its listener of loads, errors, clicks and the end. There are no VR
 * controls, so their switches change nothing.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.io.IOException;

public class VrVideoView extends VideoView {
    private VrVideoEventListener eventListener = new VrVideoEventListener();

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(player -> {
            eventListener.onLoadSuccess();
            start();
        });
        setOnErrorListener((player, what, extra) -> {
            eventListener.onLoadError("Video error " + what + "/" + extra);
            return true;
        });
        setOnCompletionListener(player -> eventListener.onCompletion());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) eventListener.onClick();
        return true;
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        setVideoURI(uri);
    }

    public void pauseVideo() {
        pause();
    }

    public void seekTo(long positionMs) {
        seekTo((int) positionMs);
    }

    public void setPureTouchTracking(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        stopPlayback();
    }
}

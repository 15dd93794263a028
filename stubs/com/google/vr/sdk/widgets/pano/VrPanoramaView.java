/*
 * Stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaView (Google VR SDK, not served here; it
 * renders with the VR runtime). A plain image view: it shows the panorama's bitmap flat and tells
 * its listener of loads and clicks. There are no VR controls, so their switches change nothing.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {
    private VrPanoramaEventListener eventListener = new VrPanoramaEventListener();

    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType = TYPE_MONO;
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(v -> eventListener.onClick());
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        setImageBitmap(bitmap);
        eventListener.onLoadSuccess();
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
        setImageDrawable(null);
    }
}

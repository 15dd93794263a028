/*
 * Stand-in for com.google.vr.sdk.widgets.video.VrVideoEventListener (Google VR SDK, not served
 * here): what VrVideoView tells; each method does nothing unless overridden.
 */
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
    public void onClick() {
    }

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onCompletion() {
    }
}

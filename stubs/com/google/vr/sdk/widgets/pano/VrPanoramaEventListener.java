/*
 * Stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaEventListener (Google VR SDK, not served
 * here): what VrPanoramaView tells; each method does nothing unless overridden.
 */
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {
    public void onClick() {
    }

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}

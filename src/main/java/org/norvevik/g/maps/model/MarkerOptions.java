/*
 * Builds marker settings for the Google maps library. The constructor makes an empty Google
 * MarkerOptions. Each chained call writes one setting into that single held instance and returns
 * the same wrapper, so the settings accumulate until the instance is read through getGInstance.
 */
package org.norvevik.g.maps.model;

import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google MarkerOptions; each setter changes it and returns this wrapper.
 */
public final class MarkerOptions extends XObject {
    public MarkerOptions() {
        super(null);
        setGInstance(new com.google.android.gms.maps.model.MarkerOptions());
    }

    /**
     * The LatLng wrapper is unwrapped by cast, so a null wrapper throws NullPointerException here,
     * as a null icon wrapper does in icon.
     */
    public final MarkerOptions position(LatLng param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.MarkerOptions) this.getGInstance()).position(param0)");
        ((com.google.android.gms.maps.model.MarkerOptions) getGInstance())
                .position((com.google.android.gms.maps.model.LatLng) param0.getGInstance());
        return this;
    }

    public final MarkerOptions icon(BitmapDescriptor param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.MarkerOptions) this.getGInstance()).icon(param0)");
        ((com.google.android.gms.maps.model.MarkerOptions) getGInstance())
                .icon((com.google.android.gms.maps.model.BitmapDescriptor) param0.getGInstance());
        return this;
    }

    public final MarkerOptions draggable(boolean param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.MarkerOptions) this.getGInstance()).draggable(param0)");
        ((com.google.android.gms.maps.model.MarkerOptions) getGInstance()).draggable(param0);
        return this;
    }

    /**
     * The title string is passed through unchanged, null included.
     */
    public final MarkerOptions title(String param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.MarkerOptions) this.getGInstance()).title(param0)");
        ((com.google.android.gms.maps.model.MarkerOptions) getGInstance()).title(param0);
        return this;
    }
}

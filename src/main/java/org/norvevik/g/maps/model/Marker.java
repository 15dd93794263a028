/*
 * Exposes a map marker from the Google maps library through the shared wrapper base. Reads return
 * the position boxed in a new LatLng wrapper, or the title as the Google marker holds it. Setters
 * forward the icon, stacking order and anchor straight to the held Google marker. The wrapper
 * never creates a marker; it only takes one from an XBox.
 */
package org.norvevik.g.maps.model;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google Marker. Each wrapper made for the same marker changes that one marker.
 */
public final class Marker extends XObject {
    public Marker(XBox xBox) {
        super(xBox);
    }

    public final LatLng getPosition() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.Marker) this.getGInstance()).getPosition()");
        return new LatLng(new XBox(((com.google.android.gms.maps.model.Marker) getGInstance()).getPosition()));
    }

    public final String getTitle() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.Marker) this.getGInstance()).getTitle()");
        return ((com.google.android.gms.maps.model.Marker) getGInstance()).getTitle();
    }

    /**
     * The icon wrapper is unwrapped by cast, so a null BitmapDescriptor wrapper throws
     * NullPointerException before the Google call.
     */
    public final void setIcon(BitmapDescriptor param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.Marker) this.getGInstance()).setIcon(param0)");
        ((com.google.android.gms.maps.model.Marker) getGInstance())
                .setIcon((com.google.android.gms.maps.model.BitmapDescriptor) param0.getGInstance());
    }

    public final void setZIndex(float param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.Marker) this.getGInstance()).setZIndex(param0)");
        ((com.google.android.gms.maps.model.Marker) getGInstance()).setZIndex(param0);
    }

    public final void setAnchor(float param0, float param1) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.Marker) this.getGInstance()).setAnchor(param0, param1)");
        ((com.google.android.gms.maps.model.Marker) getGInstance()).setAnchor(param0, param1);
    }
}

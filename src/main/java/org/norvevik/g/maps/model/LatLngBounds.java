/*
 * Bridges rectangular map bounds between the app's wrapper types and the Google maps library. Each
 * getter unwraps the held Google bounds, reads a corner or the center, and boxes the result in a
 * fresh LatLng wrapper. The nested builder collects points in one Google builder and boxes the
 * bounds it builds. Passed-in LatLng wrappers are unwrapped by cast, and their held Google points
 * are handed on.
 */
package org.norvevik.g.maps.model;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google LatLngBounds.
 */
public final class LatLngBounds extends XObject {
    public LatLngBounds(XBox xBox) {
        super(xBox);
    }

    /**
     * Both corners are unwrapped here, so passing a null LatLng wrapper throws
     * NullPointerException before the Google constructor runs.
     */
    public LatLngBounds(LatLng param0, LatLng param1) {
        super(null);
        setGInstance(new com.google.android.gms.maps.model.LatLngBounds(
                (com.google.android.gms.maps.model.LatLng) param0.getGInstance(),
                (com.google.android.gms.maps.model.LatLng) param1.getGInstance()));
    }

    public final LatLng getNortheast() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLngBounds) this.getGInstance()).northeast");
        return new LatLng(new XBox(((com.google.android.gms.maps.model.LatLngBounds) getGInstance()).northeast));
    }

    public final LatLng getSouthwest() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLngBounds) this.getGInstance()).southwest");
        return new LatLng(new XBox(((com.google.android.gms.maps.model.LatLngBounds) getGInstance()).southwest));
    }

    /**
     * The center is computed by the Google bounds on each call and comes back boxed in a new
     * wrapper every time.
     */
    public final LatLng getCenter() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLngBounds) this.getGInstance()).getCenter()");
        return new LatLng(new XBox(((com.google.android.gms.maps.model.LatLngBounds) getGInstance()).getCenter()));
    }

    public static final class Builder extends XObject {
        public Builder() {
            super(null);
            setGInstance(new com.google.android.gms.maps.model.LatLngBounds.Builder());
        }

        /**
         * Every include widens the single Google builder this wrapper holds and returns the same
         * wrapper, so calls can be chained before build.
         */
        public final Builder include(LatLng param0) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLngBounds.Builder) this.getGInstance()).include(param0)");
            ((com.google.android.gms.maps.model.LatLngBounds.Builder) getGInstance())
                    .include((com.google.android.gms.maps.model.LatLng) param0.getGInstance());
            return this;
        }

        public final LatLngBounds build() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLngBounds.Builder) this.getGInstance()).build()");
            return new LatLngBounds(new XBox(((com.google.android.gms.maps.model.LatLngBounds.Builder) getGInstance()).build()));
        }
    }
}

/*
 * Static factories for camera updates. Each one unwraps the given LatLng or LatLngBounds, asks the
 * Google factory for an update and wraps the result in a new CameraUpdate.
 */
package org.norvevik.g.maps;

import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.LatLngBounds;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XmsLog;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * param1 is the zoom level and is passed through unchanged.
     */
    public static CameraUpdate newLatLngZoom(LatLng param0, float param1) {
        XmsLog.log("XMSRouter", "com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(param0, param1)");
        return new CameraUpdate(new XBox(com.google.android.gms.maps.CameraUpdateFactory
                .newLatLngZoom((com.google.android.gms.maps.model.LatLng) param0.getGInstance(), param1)));
    }

    /**
     * param1 is the padding in pixels kept between the bounds and the map's edges.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds param0, int param1) {
        XmsLog.log("XMSRouter", "com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(param0, param1)");
        return new CameraUpdate(new XBox(com.google.android.gms.maps.CameraUpdateFactory
                .newLatLngBounds((com.google.android.gms.maps.model.LatLngBounds) param0.getGInstance(), param1)));
    }
}

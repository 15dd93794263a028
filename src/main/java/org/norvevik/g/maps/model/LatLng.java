package org.norvevik.g.maps.model;

import android.os.Parcelable;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google LatLng.
 */
public final class LatLng extends XObject {
    public LatLng(XBox xBox) {
        super(xBox);
    }

    public LatLng(double param0, double param1) {
        super(null);
        setGInstance(new com.google.android.gms.maps.model.LatLng(param0, param1));
    }

    public final double getLatitude() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLng) this.getGInstance()).latitude");
        return ((com.google.android.gms.maps.model.LatLng) getGInstance()).latitude;
    }

    public final double getLongitude() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.LatLng) this.getGInstance()).longitude");
        return ((com.google.android.gms.maps.model.LatLng) getGInstance()).longitude;
    }

    /**
     * The wrapped Google LatLng, which can travel in an Intent or a Bundle; null for null. The
     * receiver wraps it again with new LatLng(new XBox(parcelable)).
     */
    public static Parcelable toParcelable(LatLng param0) {
        return param0 == null ? null : (Parcelable) param0.getGInstance();
    }
}

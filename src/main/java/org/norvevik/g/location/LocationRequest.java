/*
 * A location request built by chaining. create wraps a new Google LocationRequest, and setPriority
 * and setInterval change that object in place and return this wrapper. getPriorityHighAccuracy
 * passes the Google constant through, so callers need not name the Google class.
 */
package org.norvevik.g.location;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class LocationRequest extends XObject {
    public LocationRequest(XBox xBox) {
        super(xBox);
    }

    public static LocationRequest create() {
        XmsLog.log("XMSRouter", "com.google.android.gms.location.LocationRequest.create()");
        return new LocationRequest(new XBox(com.google.android.gms.location.LocationRequest.create()));
    }

    public static int getPriorityHighAccuracy() {
        XmsLog.log("XMSRouter", "com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY");
        // The value is the Google constant itself and is meant to be passed to setPriority.
        return com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

    public final LocationRequest setPriority(int param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.LocationRequest) this.getGInstance()).setPriority(param0)");
        ((com.google.android.gms.location.LocationRequest) getGInstance()).setPriority(param0);
        return this;
    }

    /**
     * param0 is the interval in milliseconds, which the Google setter takes unchanged.
     */
    public final LocationRequest setInterval(long param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.LocationRequest) this.getGInstance()).setInterval(param0)");
        ((com.google.android.gms.location.LocationRequest) getGInstance()).setInterval(param0);
        return this;
    }
}

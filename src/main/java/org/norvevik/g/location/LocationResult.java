/*
 * A wrapper over a Google LocationResult, handed to LocationCallback.onLocationResult, that
 * exposes its most recent location.
 */
package org.norvevik.g.location;

import android.location.Location;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class LocationResult extends XObject {
    public LocationResult(XBox xBox) {
        super(xBox);
    }

    public final Location getLastLocation() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.LocationResult) this.getGInstance()).getLastLocation()");
        // The Location is the Android type and is returned as it is, not wrapped.
        return ((com.google.android.gms.location.LocationResult) getGInstance()).getLastLocation();
    }
}

/*
 * Location access through a wrapped Google fused location client, obtained from LocationServices.
 * Before forwarding, LocationRequest and LocationCallback arguments are unwrapped to their Google
 * objects, while Location values come back as plain Android types.
 */
package org.norvevik.g.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps the Google fused location client. Its tasks are the Google tasks themselves.
 */
public class FusedLocationProviderClient extends XObject {
    public FusedLocationProviderClient(XBox xBox) {
        super(xBox);
    }

    public final Task<Location> getLastLocation() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.FusedLocationProviderClient) this.getGInstance()).getLastLocation()");
        // The last known location comes back inside a Task. Callers add listeners to it, and its
        // result can be null when no location is known.
        return ((com.google.android.gms.location.FusedLocationProviderClient) getGInstance()).getLastLocation();
    }

    public final Task<Void> requestLocationUpdates(LocationRequest param0, LocationCallback param1, Looper param2) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.FusedLocationProviderClient) this.getGInstance()).requestLocationUpdates(param0, param1, param2)");
        // param2 is the Looper whose thread runs the callbacks. The Google callback registered
        // here is the single proxy that param1 holds.
        return ((com.google.android.gms.location.FusedLocationProviderClient) getGInstance()).requestLocationUpdates(
                (com.google.android.gms.location.LocationRequest) param0.getGInstance(),
                (com.google.android.gms.location.LocationCallback) param1.getGInstance(), param2);
    }

    public final Task<Void> removeLocationUpdates(LocationCallback param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.location.FusedLocationProviderClient) this.getGInstance()).removeLocationUpdates(param0)");
        // Removal matches only when param0 is the same LocationCallback object that was given to
        // requestLocationUpdates.
        return ((com.google.android.gms.location.FusedLocationProviderClient) getGInstance())
                .removeLocationUpdates((com.google.android.gms.location.LocationCallback) param0.getGInstance());
    }
}

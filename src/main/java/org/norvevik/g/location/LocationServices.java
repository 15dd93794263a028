/*
 * The static source of the fused location client. It asks Google for a client for the given
 * Context and wraps it in a new FusedLocationProviderClient on each call.
 */
package org.norvevik.g.location;

import android.content.Context;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XmsLog;

public final class LocationServices {
    /**
     * No instances; the class only holds the static method.
     */
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context param0) {
        XmsLog.log("XMSRouter", "com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(param0)");
        return new FusedLocationProviderClient(new XBox(
                com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(param0)));
    }
}

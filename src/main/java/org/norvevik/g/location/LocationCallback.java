package org.norvevik.g.location;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;

/**
 * Its Google callback is a proxy, made once per object, that hands each result to this object's
 * onLocationResult, so the same object can be passed to request and to remove updates.
 */
public abstract class LocationCallback extends XObject {
    public LocationCallback() {
        super(null);
        setGInstance(new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(com.google.android.gms.location.LocationResult result) {
                LocationCallback.this.onLocationResult(new LocationResult(new XBox(result)));
            }
        });
    }

    public void onLocationResult(LocationResult result) {
    }
}

package com.zenmeren.commons.utils;

import android.location.LocationListener;
import android.location.LocationManager;

/**
 * A running request for location updates, made by registering a listener on the LocationManager.
 * stop() removes the listener, so no further fix reaches it.
 */
public class LocationUpdater {

    private final LocationManager locationManager;
    private final LocationListener listener;

    public LocationUpdater(LocationManager locationManager, LocationListener listener) {
        this.locationManager = locationManager;
        this.listener = listener;
    }

    public void stop() {
        locationManager.removeUpdates(listener);
    }
}

/*
 * Pairs a map center point with a zoom level in public fields; the empty constructor leaves center
 * null and zoom 0.
 */
package com.renvarix.encuentra24.model;

import org.norvevik.g.maps.model.LatLng;

public class MapLocation {
    public LatLng center;
    public float zoom;

    public MapLocation() {

    }

    public MapLocation(double latitude, double longitude, float zoom) {
        this.center = new LatLng(latitude, longitude);
        this.zoom = zoom;
    }
}

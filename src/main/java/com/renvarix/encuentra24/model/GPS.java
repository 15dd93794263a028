/*
 * An immutable map camera position: latitude, longitude and zoom are set once in the constructor
 * and only read afterwards.
 */
package com.renvarix.encuentra24.model;

/**
 * A map camera position: latitude, longitude and zoom level.
 */
public class GPS {

    private final double lat;
    private final double lon;
    private final int zoom;

    public GPS(double lat, double lon, int zoom) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getZoom() {
        return zoom;
    }
}

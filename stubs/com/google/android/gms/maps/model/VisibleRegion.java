// Stand-in for Google Maps (play-services-maps): see com.google.android.gms.maps.MapView.
package com.google.android.gms.maps.model;

/**
 * The part of the map the view shows; with no tilt or bearing here it is a rectangle.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

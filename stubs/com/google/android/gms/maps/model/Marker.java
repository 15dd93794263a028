// Stand-in for Google Maps (play-services-maps): see com.google.android.gms.maps.MapView.
package com.google.android.gms.maps.model;

import android.view.View;

/**
 * A marker on a map; a change redraws the map's view. The anchor is the point of the image, in
 * fractions of its size, that sits on the position.
 */
public final class Marker {
    private final View mapView;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float zIndex;

    public Marker(View mapView, MarkerOptions options) {
        this.mapView = mapView;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.invalidate();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        mapView.invalidate();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        mapView.invalidate();
    }
}

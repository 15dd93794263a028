/*
 * Receives the wrapped map once the Google map is ready, through MapView or SupportMapFragment
 * getMapAsync.
 */
package org.norvevik.g.maps;

public interface OnMapReadyCallback {
    void onMapReady(ExtensionMap map);
}

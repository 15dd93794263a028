/*
 * Map operations forwarded to the wrapped Google GoogleMap: markers, camera moves, clearing,
 * camera and projection queries, UI settings, the my-location layer, map type and padding.
 * Arguments from this package are unwrapped with getGInstance before each call, and Google results
 * are boxed into new wrappers, so every query returns a new object. The three listener interfaces
 * mirror the Google ones, and a null listener is passed to Google as null.
 */
package org.norvevik.g.maps;

import org.norvevik.g.maps.model.CameraPosition;
import org.norvevik.g.maps.model.LatLng;
import org.norvevik.g.maps.model.Marker;
import org.norvevik.g.maps.model.MarkerOptions;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps the Google map handed to OnMapReadyCallback. Listeners are wrapped on the way in, and the
 * objects they receive are wrapped again on each call.
 */
public class ExtensionMap extends XObject {
    public ExtensionMap(XBox xBox) {
        super(xBox);
    }

    /**
     * The value is the Google constant itself; pass it to setMapType to select the normal map.
     */
    public static int getMapTypeNormal() {
        XmsLog.log("XMSRouter", "com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL");
        return com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
    }

    public final Marker addMarker(MarkerOptions param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).addMarker(param0)");
        // The Google marker is boxed only when it is non-null; a null result is returned as null.
        com.google.android.gms.maps.model.Marker marker = ((com.google.android.gms.maps.GoogleMap) getGInstance())
                .addMarker((com.google.android.gms.maps.model.MarkerOptions) param0.getGInstance());
        return marker == null ? null : new Marker(new XBox(marker));
    }

    /**
     * Animates to the new camera state. moveCamera below takes the same unwrapped update but jumps
     * there at once.
     */
    public final void animateCamera(CameraUpdate param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).animateCamera(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).animateCamera((com.google.android.gms.maps.CameraUpdate) param0.getGInstance());
    }

    public final void moveCamera(CameraUpdate param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).moveCamera(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).moveCamera((com.google.android.gms.maps.CameraUpdate) param0.getGInstance());
    }

    /**
     * Removes everything drawn on the map, including markers from addMarker, so any Marker
     * wrappers callers still hold refer to removed markers.
     */
    public final void clear() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).clear()");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).clear();
    }

    /**
     * Each call boxes the Google camera position in a new CameraPosition, so compare positions by
     * their values, not by wrapper identity.
     */
    public final CameraPosition getCameraPosition() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).getCameraPosition()");
        return new CameraPosition(new XBox(((com.google.android.gms.maps.GoogleMap) getGInstance()).getCameraPosition()));
    }

    /**
     * A new Projection wrapper is made per call; the on-screen region is read through it.
     */
    public final Projection getProjection() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).getProjection()");
        return new Projection(new XBox(((com.google.android.gms.maps.GoogleMap) getGInstance()).getProjection()));
    }

    public final UiSettings getUiSettings() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).getUiSettings()");
        return new UiSettings(new XBox(((com.google.android.gms.maps.GoogleMap) getGInstance()).getUiSettings()));
    }

    /**
     * The flag is read from the Google map; nothing is stored here.
     */
    public final boolean isMyLocationEnabled() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).isMyLocationEnabled()");
        return ((com.google.android.gms.maps.GoogleMap) getGInstance()).isMyLocationEnabled();
    }

    /**
     * Enabling the layer needs location permission granted first, or the Google map throws
     * SecurityException.
     */
    public final void setMyLocationEnabled(boolean param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setMyLocationEnabled(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setMyLocationEnabled(param0);
    }

    public final void setMapType(int param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setMapType(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setMapType(param0);
    }

    /**
     * The order is left, top, right, bottom, in pixels.
     */
    public final void setPadding(int param0, int param1, int param2, int param3) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setPadding(param0, param1, param2, param3)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setPadding(param0, param1, param2, param3);
    }

    /**
     * A method reference forwards each idle event, and null is passed through without wrapping.
     */
    public final void setOnCameraIdleListener(OnCameraIdleListener param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setOnCameraIdleListener(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setOnCameraIdleListener(param0 == null ? null : param0::onCameraIdle);
    }

    /**
     * Each click gets a new LatLng wrapper around the Google position.
     */
    public final void setOnMapClickListener(OnMapClickListener param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setOnMapClickListener(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setOnMapClickListener(param0 == null ? null
                : latLng -> param0.onMapClick(new LatLng(new XBox(latLng))));
    }

    /**
     * The listener's boolean is returned to the Google map. Each click gets a new Marker wrapper,
     * which is not the same object that addMarker returned.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.GoogleMap) this.getGInstance()).setOnMarkerClickListener(param0)");
        ((com.google.android.gms.maps.GoogleMap) getGInstance()).setOnMarkerClickListener(param0 == null ? null
                : marker -> param0.onMarkerClick(new Marker(new XBox(marker))));
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /**
         * Returning true consumes the click; returning false lets the Google map run its default
         * marker handling.
         */
        boolean onMarkerClick(Marker marker);
    }
}

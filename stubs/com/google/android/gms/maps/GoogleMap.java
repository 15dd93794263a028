// Stand-in for Google Maps (play-services-maps): see MapView.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: camera, padding, markers and listeners. Camera moves are immediate;
 * the camera-idle listener is told after each one, on the main thread.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /**
         * True when the click is handled; otherwise the camera moves to the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        update.move.applyTo(this);
    }

    /**
     * Applied at once, the same as moveCamera, so the camera-idle listener is told right after;
     * the library moves the camera over a short animation first.
     */
    public void animateCamera(CameraUpdate update) {
        update.move.applyTo(this);
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        if (!Float.isNaN(zoom)) {
            this.zoom = Math.max(2, Math.min(21, zoom));
        }
        view.invalidate();
        notifyCameraIdle();
    }

    void notifyCameraIdle() {
        view.post(() -> {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0, 0);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    /**
     * The type is only stored: the plain ground looks the same for every type, unlike the library,
     * which switches the tiles it draws.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only stored: no location dot is drawn and no permission is checked, where the library throws
     * a SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * A tap at view pixel (x, y): on the topmost marker whose image covers it, else on the map.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float width = bitmap == null ? MapView.DOT_SIZE * projection.density : bitmap.getWidth();
            float height = bitmap == null ? MapView.DOT_SIZE * projection.density : bitmap.getHeight();
            float left = point.x - marker.getAnchorU() * width;
            float top = point.y - marker.getAnchorV() * height;
            if (x >= left && x < left + width && y >= top && y < top + height
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
                setCamera(hit.getPosition(), zoom);
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}

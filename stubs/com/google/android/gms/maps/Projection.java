// Stand-in for Google Maps (play-services-maps): see MapView.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels against points on the map, in the Web Mercator projection: the world is a square
 * of 256 dp times 2 to the zoom, and the camera target sits at the centre of the view less its
 * padding.
 */
public final class Projection {
    static final int TILE_SIZE = 256;

    final int width;
    final int height;
    final float density;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final LatLng target;

    Projection(GoogleMap map) {
        width = map.view.getWidth();
        height = map.view.getHeight();
        density = map.view.getResources().getDisplayMetrics().density;
        worldSize = TILE_SIZE * density * Math.pow(2, map.zoom);
        centerX = map.paddingLeft + (width - map.paddingLeft - map.paddingRight) / 2.0;
        centerY = map.paddingTop + (height - map.paddingTop - map.paddingBottom) / 2.0;
        target = map.target;
    }

    // position across the world, from 0 at 180 degrees west to 1 at 180 east
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    // position down the world, from 0 at the north edge to 1 at the south edge
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (x(location.longitude) - x(target.longitude)) * worldSize),
                (int) Math.round(centerY + (y(location.latitude) - y(target.latitude)) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(target.longitude) + (point.x - centerX) / worldSize;
        double y = y(target.latitude) + (point.y - centerY) / worldSize;
        return new LatLng(90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI, x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}

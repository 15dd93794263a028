// Stand-in for Google Maps (play-services-maps): see MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.setCamera(latLng, zoom));
    }

    /**
     * Centres the bounds with the greatest zoom that shows them whole inside the view less padding
     * pixels on each side. Like the library's, it needs the view laid out.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            Projection projection = map.getProjection();
            if (projection.width == 0 || projection.height == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double width = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            double height = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            double scale = Math.min((projection.width - 2.0 * padding) / width, (projection.height - 2.0 * padding) / height);
            float zoom = (float) (Math.log(scale / (Projection.TILE_SIZE * projection.density)) / Math.log(2));
            map.setCamera(bounds.getCenter(), zoom);
        });
    }
}

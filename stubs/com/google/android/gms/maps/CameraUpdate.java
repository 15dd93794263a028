// Stand-in for Google Maps (play-services-maps): see MapView.
package com.google.android.gms.maps;

/**
 * A camera move, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    interface Move {
        void applyTo(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}

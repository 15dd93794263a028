// Stand-in for Google Maps (play-services-maps): see MapView.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Nothing to load here: the stand-in map is plain code.
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

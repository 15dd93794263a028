/*
 * Forwards to Google's MapsInitializer.initialize for the given Context and returns its int result
 * unchanged.
 */
package org.norvevik.g.maps;

import android.content.Context;

import org.norvevik.g.utils.XmsLog;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context param0) {
        XmsLog.log("XMSRouter", "com.google.android.gms.maps.MapsInitializer.initialize(param0)");
        return com.google.android.gms.maps.MapsInitializer.initialize(param0);
    }
}

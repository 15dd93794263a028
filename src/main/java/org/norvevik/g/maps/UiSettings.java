/*
 * Switches for the Google map's built-in controls: the map toolbar, the my-location button and the
 * compass. Each setter forwards its boolean to the wrapped Google UiSettings, which comes from
 * ExtensionMap.getUiSettings.
 */
package org.norvevik.g.maps;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public class UiSettings extends XObject {
    public UiSettings(XBox xBox) {
        super(xBox);
    }

    public final void setMapToolbarEnabled(boolean param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.UiSettings) this.getGInstance()).setMapToolbarEnabled(param0)");
        ((com.google.android.gms.maps.UiSettings) getGInstance()).setMapToolbarEnabled(param0);
    }

    /**
     * The button shows only while the my-location layer is on, which is set through
     * ExtensionMap.setMyLocationEnabled.
     */
    public final void setMyLocationButtonEnabled(boolean param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.UiSettings) this.getGInstance()).setMyLocationButtonEnabled(param0)");
        ((com.google.android.gms.maps.UiSettings) getGInstance()).setMyLocationButtonEnabled(param0);
    }

    public final void setCompassEnabled(boolean param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.UiSettings) this.getGInstance()).setCompassEnabled(param0)");
        ((com.google.android.gms.maps.UiSettings) getGInstance()).setCompassEnabled(param0);
    }
}

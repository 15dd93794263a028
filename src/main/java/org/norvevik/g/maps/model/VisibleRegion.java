/*
 * Wraps the Google map's visible region and hands out its bounding rectangle, boxed in a new
 * LatLngBounds wrapper on each call.
 */
package org.norvevik.g.maps.model;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class VisibleRegion extends XObject {
    public VisibleRegion(XBox xBox) {
        super(xBox);
    }

    public final LatLngBounds getLatLngBounds() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.VisibleRegion) this.getGInstance()).latLngBounds");
        return new LatLngBounds(new XBox(((com.google.android.gms.maps.model.VisibleRegion) getGInstance()).latLngBounds));
    }
}

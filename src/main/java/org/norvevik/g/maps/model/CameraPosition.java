/*
 * Wraps the Google maps camera position taken from the box and reads its zoom, logging the
 * forwarded field access before each read.
 */
package org.norvevik.g.maps.model;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class CameraPosition extends XObject {
    public CameraPosition(XBox xBox) {
        super(xBox);
    }

    public final float getZoom() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.model.CameraPosition) this.getGInstance()).zoom");
        return ((com.google.android.gms.maps.model.CameraPosition) getGInstance()).zoom;
    }
}

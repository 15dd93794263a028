/*
 * A wrapper over a Google Projection, obtained from ExtensionMap.getProjection, that exposes only
 * the region of the map now on screen.
 */
package org.norvevik.g.maps;

import org.norvevik.g.maps.model.VisibleRegion;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public class Projection extends XObject {
    public Projection(XBox xBox) {
        super(xBox);
    }

    public final VisibleRegion getVisibleRegion() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.Projection) this.getGInstance()).getVisibleRegion()");
        // Each call boxes the Google region in a new VisibleRegion.
        return new VisibleRegion(new XBox(((com.google.android.gms.maps.Projection) getGInstance()).getVisibleRegion()));
    }
}

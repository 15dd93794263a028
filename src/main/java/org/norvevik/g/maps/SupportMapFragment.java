package org.norvevik.g.maps;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XGettable;
import org.norvevik.g.utils.XmsLog;

/**
 * The Google map fragment, with a getMapAsync that hands over wrapped maps. Layouts name this
 * class, so that dynamicCast finds it.
 */
public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment implements XGettable {

    public static SupportMapFragment dynamicCast(Object param0) {
        return (SupportMapFragment) param0;
    }

    public final void getMapAsync(OnMapReadyCallback param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.SupportMapFragment) this.getGInstance()).getMapAsync(param0)");
        super.getMapAsync(map -> param0.onMapReady(new ExtensionMap(new XBox(map))));
    }

    @Override
    public Object getGInstance() {
        return this;
    }
}

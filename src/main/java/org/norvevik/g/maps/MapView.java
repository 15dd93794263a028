/*
 * Keeps the Google MapView both in the gInstance field and as its only child. setGInstance stores
 * the view, removes any earlier child and adds the new one to fill the layout. onCreate and
 * getMapAsync forward to that view, and getMapAsync wraps each ready Google map in a new
 * ExtensionMap.
 */
package org.norvevik.g.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XGettable;
import org.norvevik.g.utils.XmsLog;

/**
 * A FrameLayout whose child is the Google MapView it wraps, so it can sit in a layout while calls
 * forward to that view.
 */
public class MapView extends FrameLayout implements XGettable {
    /**
     * Holds the Google MapView that is also this layout's child.
     */
    public Object gInstance;

    public MapView(Context context) {
        super(context);
        setGInstance(new com.google.android.gms.maps.MapView(context));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs go only to the FrameLayout; the Google MapView is built from the context alone.
        setGInstance(new com.google.android.gms.maps.MapView(context));
    }

    public final void onCreate(Bundle param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.MapView) this.getGInstance()).onCreate(param0)");
        ((com.google.android.gms.maps.MapView) getGInstance()).onCreate(param0);
    }

    public final void getMapAsync(OnMapReadyCallback param0) {
        // The lambda is needed because the Google callback receives a GoogleMap, which param0
        // cannot take directly.
        XmsLog.log("XMSRouter", "((com.google.android.gms.maps.MapView) this.getGInstance()).getMapAsync(param0)");
        ((com.google.android.gms.maps.MapView) getGInstance()).getMapAsync(map -> param0.onMapReady(new ExtensionMap(new XBox(map))));
    }

    public void setGInstance(Object gInstance) {
        this.gInstance = gInstance;
        // removeAllViews keeps the Google view as the only child when setGInstance is called
        // again.
        removeAllViews();
        // The cast requires gInstance to be an Android View; any other object throws
        // ClassCastException.
        addView((View) gInstance, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public Object getGInstance() {
        return gInstance;
    }
}

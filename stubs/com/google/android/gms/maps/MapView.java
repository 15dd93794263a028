// Stand-in for Google Maps (play-services-maps): the library draws its maps through the Play
// services app, which isn't on this device. This map is a plain view with no tiles: it keeps the
// camera, the markers and the listeners, draws the markers on a plain ground, and turns taps into
// marker and map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    // size in dp of a marker without an image
    static final int DOT_SIZE = 16;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xEF, 0xE1));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Hands over the map on the main thread, after the caller returns.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the map loads once it first has a size; a later size change moves no camera
        if (oldw == 0 && oldh == 0) {
            map.notifyCameraIdle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        List<Marker> markers = new ArrayList<>(map.markers);
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, point.x - marker.getAnchorU() * bitmap.getWidth(),
                        point.y - marker.getAnchorV() * bitmap.getHeight(), paint);
            } else {
                float size = DOT_SIZE * projection.density;
                paint.setColor(Color.RED);
                canvas.drawCircle(point.x + (0.5f - marker.getAnchorU()) * size,
                        point.y + (0.5f - marker.getAnchorV()) * size, size / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}

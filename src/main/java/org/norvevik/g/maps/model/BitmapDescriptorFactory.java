package org.norvevik.g.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XmsLog;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * A marker image from any drawable resource, vector ones included: the drawable is drawn at
     * its own size, or 24dp square when it has none, into a bitmap.
     */
    public static BitmapDescriptor fromResource(Context param0, int param1) {
        XmsLog.log("XMSRouter", "com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)");
        Drawable drawable = ContextCompat.getDrawable(param0, param1);
        int fallback = Math.round(24 * param0.getResources().getDisplayMetrics().density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDescriptor(new XBox(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
    }
}

package com.zenmeren.commons.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp to pixel conversion.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return toPx(context.getResources(), dp);
    }

    /**
     * Uses the system's display metrics, for callers without a Context.
     */
    public static int dpToPx(int dp) {
        return toPx(Resources.getSystem(), dp);
    }

    private static int toPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}

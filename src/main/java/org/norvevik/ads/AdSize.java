/*
 * Wraps Google ad size values so callers never handle the Google class. Each static getter reads
 * one Google size constant and returns a fresh wrapper, so two calls give distinct objects.
 * equals, hashCode and toString all defer to the wrapped Google size, which keeps wrappers of the
 * same size equal by value.
 */
package org.norvevik.ads;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class AdSize extends XObject {
    public AdSize(XBox xBox) {
        super(xBox);
    }

    public static AdSize getBanner() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.BANNER");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.BANNER;
        // A new wrapper is made on every call, so getBanner() == getBanner() is false.
        // getBanner().equals(getBanner()) is still true, because both wrappers hold the same
        // Google BANNER object. A null constant yields null rather than a wrapper around null.
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    public static AdSize getFullBanner() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.FULL_BANNER");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.FULL_BANNER;
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    public static AdSize getLargeBanner() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.LARGE_BANNER");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.LARGE_BANNER;
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    public static AdSize getLeaderboard() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.LEADERBOARD");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.LEADERBOARD;
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    public static AdSize getMediumRectangle() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    public static AdSize getSmartBanner() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdSize.SMART_BANNER");
        com.google.android.gms.ads.AdSize size = com.google.android.gms.ads.AdSize.SMART_BANNER;
        AdSize ret = size == null ? null : new AdSize(new XBox(size));
        return ret;
    }

    @Override
    public final boolean equals(java.lang.Object param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdSize) this.getGInstance()).equals(param0)");
        // Unwraps the argument when it is an AdSize, so the comparison happens between Google
        // objects. Any other argument, including a bare Google AdSize, is passed to the Google
        // equals as it is.
        return ((com.google.android.gms.ads.AdSize)getGInstance()).equals(param0 instanceof AdSize ? ((AdSize) param0).getGInstance() : param0);
    }
    @Override
    public final int hashCode() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdSize) this.getGInstance()).hashCode()");
        // Taken from the wrapped object so that wrappers equal under equals also share a hash
        // code, as HashMap and HashSet need.
        return ((com.google.android.gms.ads.AdSize)getGInstance()).hashCode();
    }
    @Override
    public final java.lang.String toString() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdSize) this.getGInstance()).toString()");
        return ((com.google.android.gms.ads.AdSize)getGInstance()).toString();
    }
}

/*
 * Wraps a Google publisher interstitial created from the given Context. The ad unit id, listener,
 * loaded check and show call are logged and then forwarded to it. loadAd throws RuntimeException
 * instead of forwarding.
 */
package org.norvevik.ads.doubleclick;

import android.content.Context;

import org.norvevik.ads.AdListener;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class PublisherInterstitialAd extends XObject {
    public PublisherInterstitialAd(Context context) {
        super(null);
        setGInstance(new com.google.android.gms.ads.doubleclick.PublisherInterstitialAd(context));
    }

    public final boolean isLoaded2() {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd) this.getGInstance()).isLoaded()");
        return ((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd)getGInstance()).isLoaded();
    }
    public final void loadAd(PublisherAdRequest param0) {
        throw new RuntimeException("Not Supported");
    }
    /**
     * An AdListener made with the no-argument constructor installs its proxy here, so interstitial
     * events reach the subclass's onXxx2 overrides. A null listener is forwarded as null.
     */
    public final void setAdListener2(AdListener param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd) this.getGInstance()).setAdListener(((com.google.android.gms.ads.AdListener) ((param0) == null ? null : (param0.getGInstance()))))");
        ((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd)getGInstance()).setAdListener(param0==null? null : (com.google.android.gms.ads.AdListener) param0.getGInstance());
    }
    public final void setAdUnitId2(String param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd) this.getGInstance()).setAdUnitId(param0)");
        ((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd)getGInstance()).setAdUnitId(param0);
    }
    /**
     * Forwards show to the Google interstitial. isLoaded2 reports beforehand whether an ad is
     * ready.
     */
    public final void show4() {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd) this.getGInstance()).show()");
        ((com.google.android.gms.ads.doubleclick.PublisherInterstitialAd)getGInstance()).show();
    }
}

/*
 * Adapts Google's ad listener in one of two modes chosen by the constructor. The no-argument
 * constructor installs an inner proxy as the Google instance, so SDK callbacks run through the
 * proxy into the matching onXxx2 method, which a subclass can override. The XBox constructor wraps
 * a Google listener that already exists, and each onXxx2 forwards to it. In proxy mode an onXxx2
 * that is not overridden ends in the Google base-class method rather than back in the proxy, so a
 * callback cannot loop.
 */
package org.norvevik.ads;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public class AdListener extends XObject {
    // true when wrapping an existing Google listener; false when the Google listener is this object's own proxy
    private boolean delegating = true;
    /**
     * Proxy mode: passes null to the base and then installs the proxy. The flag is cleared only
     * after the instance is set, so each onXxx2 casts getGInstance to AdListenerProxy.
     */
    public AdListener(){
        super(null);
        setGInstance(new AdListenerProxy());
        delegating = false;
    }

    /**
     * Google listener handed to the ad SDK in proxy mode. Each override routes an event into the
     * outer object's onXxx2. Each superOnXxx method exposes the Google base implementation, so the
     * outer default can reach it without re-entering the override.
     */
    private class AdListenerProxy extends com.google.android.gms.ads.AdListener
    {
        @Override
        public void onAdClosed() {
            AdListener.this.onAdClosed2();
        }

        @Override
        public void onAdFailedToLoad(int param0) {
            // The error code is passed through unchanged and can be compared with the values from
            // AdRequest's getters.
            AdListener.this.onAdFailedToLoad2(param0);
        }

        @Override
        public void onAdImpression() {
            AdListener.this.onAdImpression2();
        }

        @Override
        public void onAdLeftApplication() {
            AdListener.this.onAdLeftApplication2();
        }

        @Override
        public void onAdLoaded() {
            AdListener.this.onAdLoaded2();
        }

        @Override
        public void onAdOpened() {
            AdListener.this.onAdOpened2();
        }

        /**
         * Calls the base class directly, because calling onAdClosed on the proxy would route
         * straight back to onAdClosed2.
         */
        public void superOnAdClosed(){
            super.onAdClosed();
        }
        public void superOnAdFailedToLoad(int param0){
            super.onAdFailedToLoad(param0);
        }
        public void superOnAdImpression(){
            super.onAdImpression();
        }
        public void superOnAdLeftApplication(){
            super.onAdLeftApplication();
        }
        public void superOnAdLoaded(){ super.onAdLoaded(); }
        public void superOnAdOpened(){
            super.onAdOpened();
        }
    }

    /**
     * Delegating mode: wraps a Google-side listener, such as one returned by
     * PublisherAdView.getAdListener, so onXxx2 calls forward to it.
     */
    public AdListener(XBox xBox) {
        super(xBox);
        delegating = true;
    }

    /**
     * <p>Called when the ad is closed.
     */
    public void onAdClosed2() {
        // In proxy mode the Google instance is the proxy, and calling its onAdClosed would call
        // this method again without end. The cast to AdListenerProxy and superOnAdClosed break
        // that loop. A subclass that overrides onAdClosed2 replaces both branches.
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdClosed()");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdClosed();
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdClosedCallSuper()");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdClosed();
        }
    }
    /**
     * <p>Called when an ad request failed.
     *
     * @param param0 the error code that caused the ad request failure. See {@link
     *     AdRequest} for possible values.
     */
    public void onAdFailedToLoad2(int param0) {
        // A subclass overriding this receives the raw int code, which it can compare with
        // AdRequest.getErrorCodeNoFill() and the other getters.
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdFailedToLoad(param0)");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdFailedToLoad(param0);
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdFailedToLoadCallSuper(param0)");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdFailedToLoad(param0);
        }
    }
    /**
     * <p>Called when an impression is recorded for an ad.
     */
    public void onAdImpression2() {
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdImpression()");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdImpression();
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdImpressionCallSuper()");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdImpression();
        }
    }
    /**
     * <p>Called when an ad leaves the application.
     */
    public void onAdLeftApplication2() {
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdLeftApplication()");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdLeftApplication();
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdLeftApplicationCallSuper()");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdLeftApplication();
        }
    }
    /**
     * <p>Called when an ad is received.
     */
    public void onAdLoaded2() {
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdLoaded()");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdLoaded();
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdLoadedCallSuper()");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdLoaded();
        }
    }
    /**
     * <p>Called when an ad is opened.
     */
    public void onAdOpened2() {
        if (delegating) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.ads.AdListener) this.getGInstance()).onAdOpened()");
            ((com.google.android.gms.ads.AdListener)getGInstance()).onAdOpened();
        } else {
            XmsLog.log("XMSRouter",
                    "((GImpl) ((com.google.android.gms.ads.AdListener) this.getGInstance())).onAdOpenedCallSuper()");
            ((AdListenerProxy)((com.google.android.gms.ads.AdListener)getGInstance())).superOnAdOpened();
        }
    }

}

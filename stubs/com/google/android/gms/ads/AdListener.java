// Stand-in for Google Mobile Ads (play-services-ads, old DFP API): ads are not served here.
package com.google.android.gms.ads;

/**
 * Ad event callbacks; each does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}

/*
 * Android view that hosts a Google publisher ad view as its single child and forwards ad calls to
 * it. The constructor builds the Google view from the same Context, and setGInstance attaches it
 * before any other method can run. Getters wrap each result in a new wrapper object. Setters and
 * lifecycle calls unwrap their arguments with getGInstance, and a null listener or request is
 * forwarded as null. Several members throw RuntimeException without touching the Google view.
 */
package org.norvevik.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import org.norvevik.ads.AdListener;
import org.norvevik.ads.AdSize;
import org.norvevik.ads.ResponseInfo;
import org.norvevik.ads.VideoController;
import org.norvevik.ads.VideoOptions;
import org.norvevik.g.utils.Utils;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XGettable;
import org.norvevik.g.utils.XmsLog;

public final class PublisherAdView extends FrameLayout implements XGettable {
    /**
     * The Google PublisherAdView shown as the child view. Assigning this field directly skips the
     * view swap in setGInstance, leaving a different child on screen.
     */
    public Object gInstance;
    public PublisherAdView(Context context){
        super(context);
        setGInstance(new com.google.android.gms.ads.doubleclick.PublisherAdView(context));
    }

    public final AdListener getAdListener() {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).getAdListener()");
        com.google.android.gms.ads.AdListener adListener = ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).getAdListener();
        // The result wraps the installed Google listener in delegating mode, so calling
        // onAdLoaded2 on it invokes that listener. If the installed listener is an AdListener
        // proxy, the call reaches the original wrapper's onAdLoaded2.
        return adListener == null ? null : new AdListener(new XBox(adListener));
    }
    public final AdSize getAdSize() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).getAdSize()");
        com.google.android.gms.ads.AdSize adSize = ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).getAdSize();
        // Each call builds a new AdSize, so compare results with equals, not ==.
        return adSize == null ? null : new AdSize(new XBox(adSize));
    }
    public final AdSize[] getAdSizes() {
        throw new RuntimeException("Not Supported");
    }
    public final String getAdUnitId() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).getAdUnitId()");
        return ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).getAdUnitId();
    }
    public final AppEventListener getAppEventListener() {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).getAppEventListener()");
        com.google.android.gms.ads.doubleclick.AppEventListener appEventListener = ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).getAppEventListener();
        // The Google listener is wrapped in the generic AppEventListenerImpl, which adds no
        // behaviour of its own.
        return appEventListener == null ? null : new AppEventListener.AppEventListenerImpl(new XBox(appEventListener));
    }
    public final String getMediationAdapterClassName() {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).getMediationAdapterClassName()");
        return ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).getMediationAdapterClassName();
    }
    public final OnCustomRenderedAdLoadedListener getOnCustomRenderedAdLoadedListener() {
        throw new RuntimeException("Not Supported");
    }
    public final VideoController getVideoController() {
        throw new RuntimeException("Not Supported");
    }
    public final VideoOptions getVideoOptions() {
        throw new RuntimeException("Not Supported");
    }

    /**
     * Each wrapper in the varargs array is replaced by its Google AdSize through getGInstance,
     * giving a Google AdSize array for the Google view. Every element must therefore be non-null.
     */
    public final void setAdSizes(AdSize... param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).setAdSizes(((com.google.android.gms.ads.AdSize[]) org.norvevik.g.utils.Utils.genericArrayCopy(param0, com.google.android.gms.ads.AdSize.class, x -> (com.google.android.gms.ads.AdSize)x.getGInstance())))");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).setAdSizes(Utils.genericArrayCopy(param0, com.google.android.gms.ads.AdSize.class, x -> (com.google.android.gms.ads.AdSize) x.getGInstance()));
    }
    public final void setAdUnitId(String param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).setAdUnitId(param0)");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).setAdUnitId(param0);
    }
    public final void setAppEventListener(AppEventListener param0) {
        throw new RuntimeException("Not Supported");
    }
    public final void setManualImpressionsEnabled(boolean param0) {
        throw new RuntimeException("Not Supported");
    }
    public final void setOnCustomRenderedAdLoadedListener(OnCustomRenderedAdLoadedListener param0) {
        throw new RuntimeException("Not Supported");
    }
    public final void setVideoOptions(VideoOptions param0) {
        throw new RuntimeException("Not Supported");
    }

    public final void destroy2() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).destroy()");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).destroy();
    }
    /**
     * A null request is forwarded as null. A non-null request is unwrapped to the Google
     * PublisherAdRequest produced by PublisherAdRequest.Builder.build2.
     */
    public final void loadAd2(PublisherAdRequest param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).loadAd(((com.google.android.gms.ads.doubleclick.PublisherAdRequest) ((param0) == null ? null : (param0.getGInstance()))))");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).loadAd((com.google.android.gms.ads.doubleclick.PublisherAdRequest) (param0==null? null : param0.getGInstance()));
    }
    /**
     * Like destroy2 and resume2, this passes the lifecycle call straight to the Google view.
     */
    public final void pause2() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).pause()");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).pause();
    }
    public final void resume2() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).resume()");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).resume();
    }
    /**
     * Unwraps to the Google listener. For an AdListener made with the no-argument constructor that
     * listener is its proxy, so SDK events reach the subclass's onXxx2 overrides.
     */
    public final void setAdListener(AdListener param0) {
        XmsLog.log("XMSRouter",
                "((com.google.android.gms.ads.doubleclick.PublisherAdView) this.getGInstance()).setAdListener(((com.google.android.gms.ads.AdListener) ((param0) == null ? null : (param0.getGInstance()))))");
        ((com.google.android.gms.ads.doubleclick.PublisherAdView)this.getGInstance()).setAdListener(param0==null? null : (com.google.android.gms.ads.AdListener) param0.getGInstance());
    }

    public ResponseInfo getResponseInfo(){
        throw new RuntimeException("Not Supported");
    }

    /**
     * Stores the Google view and removes any earlier children, so the new view becomes the only
     * child; calling this again swaps the displayed ad view. The cast throws ClassCastException
     * for anything that is not a Google PublisherAdView.
     */
    public void setGInstance(Object gInstance){
        this.gInstance = gInstance;
        removeAllViews();
        addView((com.google.android.gms.ads.doubleclick.PublisherAdView) this.gInstance);
        setClickable(true);
    }
    @Override
    public Object getGInstance(){
        return gInstance;
    }

}

// Stand-in for Google Mobile Ads (play-services-ads, old DFP API): ads are not served here.
package com.google.android.gms.ads.doubleclick;

public interface AppEventListener {
    void onAppEvent(String name, String info);
}

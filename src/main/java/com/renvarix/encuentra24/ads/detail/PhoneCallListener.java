package com.renvarix.encuentra24.ads.detail;

/**
 * Places the phone call once the CALL_PHONE permission is granted (PermissionCheck.launchPhoneCall).
 */
public interface PhoneCallListener {

    void callPhone();
}

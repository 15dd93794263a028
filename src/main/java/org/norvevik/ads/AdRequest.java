/*
 * Exposes ad request error codes through static getters. Each getter logs the Google constant it
 * stands for and returns a hard-coded int from 0 to 3, for comparison with the code passed to
 * AdListener.onAdFailedToLoad2.
 */
package org.norvevik.ads;

import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

public final class AdRequest extends XObject {
    protected AdRequest(){
        super(null);
    }

    public static int getErrorCodeInternalError() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR");
        return 0;
    }
    public static int getErrorCodeInvalidRequest() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST");
        return 1;
    }
    public static int getErrorCodeNetworkError() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR");
        return 2;
    }
    public static int getErrorCodeNoFill() {
        XmsLog.log("XMSRouter", "com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL");
        return 3;
    }
}

// Stand-in for Google Play services (play-services-base): the Play services app isn't on this
// device.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    protected CommonStatusCodes() {
    }
}

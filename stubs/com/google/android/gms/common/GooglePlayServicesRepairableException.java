// Stand-in for Google Play services (play-services-basement): the Play services app isn't on this
// device.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}

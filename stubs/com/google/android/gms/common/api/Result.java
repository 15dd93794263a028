// Stand-in for Google Play services (play-services-base): the Play services app isn't on this
// device.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

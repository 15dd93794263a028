// Stand-in for Google Play services (play-services-base): the Play services app isn't on this
// device.
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built for; O is the type of its options.
 */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}

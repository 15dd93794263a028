package com.renvarix.encuentra24.net.client;

import com.zenmeren.commons.errors.ServiceError;

/**
 * Answer of a call made by CachedCallService, delivered on the main thread.
 */
public interface CallListener {

    /**
     * @param tag the request's service name
     */
    void onCallObtained(String tag, ServiceResponse response);

    void onError(ServiceError serviceError);
}

package com.renvarix.encuentra24.testing;

import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.zenmeren.commons.errors.ServiceError;

/** Runs one request through the app's client and waits, running the main looper, for its answer. */
public final class ApiCalls {

    private ApiCalls() {
    }

    /** The parsed answer; fails when the client calls onError. */
    @SuppressWarnings("unchecked")
    public static <T extends ServiceResponse> T call(ResponseParser<?> parser, ApiRequest request) {
        Object answer = answer(new CachedCallService<>(parser), request);
        if (answer instanceof ServiceError) {
            throw new AssertionError(request.getServiceName() + " failed: " + ((ServiceError) answer).getMessage());
        }
        return (T) answer;
    }

    /** The ServiceResponse handed to onCallObtained, or the ServiceError handed to onError. */
    public static Object answer(CachedCallService<?> service, ApiRequest request) {
        Object[] answer = new Object[1];
        service.executeAsync(request, new CallListener() {
            @Override
            public void onCallObtained(String tag, ServiceResponse response) {
                answer[0] = response;
            }

            @Override
            public void onError(ServiceError serviceError) {
                answer[0] = serviceError;
            }
        });
        new AppHost().waitFor("the answer of " + request.getServiceName(), () -> answer[0] != null);
        return answer[0];
    }
}

// Stand-in for Google Mobile Ads (play-services-ads, old DFP API): ads are not served here.
package com.google.android.gms.ads.doubleclick;

import java.util.HashSet;
import java.util.Set;

public final class PublisherAdRequest {
    private final Set<String> testDevices;

    private PublisherAdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new HashSet<>(testDevices));
        }
    }
}

package org.norvevik.ads.doubleclick;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a built Google PublisherAdRequest. loadAd2 unwraps it again through getGInstance.
 */
public final class PublisherAdRequest extends XObject {
    public PublisherAdRequest(XBox xBox) {
        super(xBox);
    }

    public static final class Builder extends XObject{

        public Builder(XBox xBox){
            super(xBox);
        }

        /**
         * <p>Creates a {@link PublisherAdRequest.Builder} for building {@link PublisherAdRequest} objects.
         */
        public Builder() {
            super(null);
            // The no-arg builder owns a fresh Google builder, while the XBox constructor wraps an
            // existing one.
            setGInstance(new com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder());
        }

        /**
         * Creates a new {@code PublisherAdRequest}.
         *
         * @return the built {@link PublisherAdRequest}, or null if none was built.
         */

        public final PublisherAdRequest build2() {
            XmsLog.log("XMSRouter",
                    "((com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder) this.getGInstance()).build()");
            com.google.android.gms.ads.doubleclick.PublisherAdRequest request = ((com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder)getGInstance()).build();
            return request == null ? null : new PublisherAdRequest(new XBox(request));
        }

        /**
         * <p>Adds a test device to the request.
         *
         * @param deviceId the test device ID.
         * @return The builder so calls can be chained.
         */

        public final Builder addTestDevice2(String deviceId) {
            XmsLog.log("XMSRouter",
                    "((com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder) this.getGInstance()).addTestDevice(param0)");
            // Returns a new Builder wrapper around whatever the Google call returned. Chain on the
            // return value rather than assuming it is this object.
            com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder builder = ((com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder)getGInstance()).addTestDevice(deviceId);
            return builder == null ? null : new Builder(new XBox(builder));
        }
    }
}

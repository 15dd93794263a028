/*
 * A Google API client built through the nested Builder. The Builder creates the Google builder for
 * an activity. enableAutoManage and addApi unwrap their arguments and forward them to that Google
 * builder, and build boxes the resulting GoogleApiClient. Connection failures reach the caller's
 * OnConnectionFailedListener through a lambda that wraps each Google ConnectionResult. Once built,
 * the client reports isConnected and can stop auto-management for an activity.
 */
package org.norvevik.g.common.api;

import androidx.fragment.app.FragmentActivity;

import org.norvevik.g.common.ConnectionResult;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google GoogleApiClient.
 */
public class ExtensionApiClient extends XObject {
    public ExtensionApiClient(XBox xBox) {
        super(xBox);
    }

    public final boolean isConnected() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.GoogleApiClient) this.getGInstance()).isConnected()");
        // The state is read from the Google client on every call; nothing is cached in the
        // wrapper.
        return ((com.google.android.gms.common.api.GoogleApiClient) getGInstance()).isConnected();
    }

    public final void stopAutoManage(FragmentActivity param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.GoogleApiClient) this.getGInstance()).stopAutoManage(param0)");
        ((com.google.android.gms.common.api.GoogleApiClient) getGInstance()).stopAutoManage(param0);
    }

    /**
     * Mirrors the Google listener but receives this package's ConnectionResult wrapper instead of
     * the Google type.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static final class Builder extends XObject {
        public Builder(FragmentActivity param0) {
            // Passing null up and then setting the Google builder lets this wrapper own a builder
            // created from param0.
            super(null);
            setGInstance(new com.google.android.gms.common.api.GoogleApiClient.Builder(param0));
        }

        /**
         * A null listener is passed on as null rather than wrapped. Otherwise each failure gets a
         * new ConnectionResult around the Google result.
         */
        public final Builder enableAutoManage(FragmentActivity param0, OnConnectionFailedListener param1) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.GoogleApiClient.Builder) this.getGInstance()).enableAutoManage(param0, param1)");
            ((com.google.android.gms.common.api.GoogleApiClient.Builder) getGInstance()).enableAutoManage(param0,
                    param1 == null ? null : result -> param1.onConnectionFailed(new ConnectionResult(new XBox(result))));
            return this;
        }

        /**
         * options wraps the Google options of the API, such as ExtensionSignInOptions.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final Builder addApi(Api param0, XObject param1) {
            // param1 must wrap a Google HasOptions, such as the options from
            // ExtensionSignInOptions.build, or the cast throws ClassCastException. The raw Google
            // Api cast is why the unchecked and rawtypes warnings are suppressed.
            XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.GoogleApiClient.Builder) this.getGInstance()).addApi(param0, param1)");
            ((com.google.android.gms.common.api.GoogleApiClient.Builder) getGInstance()).addApi(
                    (com.google.android.gms.common.api.Api) param0.getGInstance(),
                    (com.google.android.gms.common.api.Api.ApiOptions.HasOptions) param1.getGInstance());
            return this;
        }

        public final ExtensionApiClient build() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.common.api.GoogleApiClient.Builder) this.getGInstance()).build()");
            // The Google client is boxed straight away; the wrapper adds no state of its own.
            return new ExtensionApiClient(new XBox(((com.google.android.gms.common.api.GoogleApiClient.Builder) getGInstance()).build()));
        }
    }
}

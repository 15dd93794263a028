/*
 * Sign-in options built by chaining. Start from getDefaultSignIn, pass the options to Builder,
 * call requestIdToken and requestEmail, then call build. The Builder holds one Google
 * GoogleSignInOptions.Builder made from the options it was given. Each chained call changes that
 * Google builder in place and returns the same wrapper. build wraps the Google result in a new
 * ExtensionSignInOptions.
 */
package org.norvevik.g.auth.api.signin;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps Google GoogleSignInOptions.
 */
public class ExtensionSignInOptions extends XObject {
    public ExtensionSignInOptions(XBox xBox) {
        super(xBox);
    }

    public static ExtensionSignInOptions getDefaultSignIn() {
        XmsLog.log("XMSRouter", "com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN");
        return new ExtensionSignInOptions(new XBox(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN));
    }

    public static final class Builder extends XObject {
        public Builder(ExtensionSignInOptions param0) {
            // The superclass gets null and the Google builder is set just after, because the
            // builder has to be made from param0's Google options. A null param0 throws a
            // NullPointerException here.
            super(null);
            setGInstance(new com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(
                    (com.google.android.gms.auth.api.signin.GoogleSignInOptions) param0.getGInstance()));
        }

        public final Builder requestIdToken(String param0) {
            XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) this.getGInstance()).requestIdToken(param0)");
            ((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) getGInstance()).requestIdToken(param0);
            // Returning this lets calls chain. The Google builder's own return value is dropped,
            // which works because that builder is changed in place.
            return this;
        }

        public final Builder requestEmail() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) this.getGInstance()).requestEmail()");
            ((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) getGInstance()).requestEmail();
            return this;
        }

        /**
         * Every build call wraps whatever the Google builder returns in a new
         * ExtensionSignInOptions, ready to pass to ExtensionApiClient.Builder.addApi.
         */
        public final ExtensionSignInOptions build() {
            XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) this.getGInstance()).build()");
            return new ExtensionSignInOptions(new XBox(
                    ((com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder) getGInstance()).build()));
        }
    }
}

/*
 * Static entry points to Google sign-in. Each getter reads a static Google field and boxes it in a
 * new wrapper, so every call returns a fresh Api or GoogleSignInApi around that same field.
 */
package org.norvevik.g.auth.api;

import org.norvevik.g.auth.api.signin.GoogleSignInApi;
import org.norvevik.g.common.api.Api;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XmsLog;

public final class Auth {
    /**
     * Private, so the class serves only as a holder of static getters.
     */
    private Auth() {
    }

    /**
     * The sign-in API to add to an ExtensionApiClient.
     */
    public static Api getSignInApi() {
        XmsLog.log("XMSRouter", "com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API");
        return new Api(new XBox(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API));
    }

    /**
     * The sign-in operations.
     */
    public static GoogleSignInApi getGoogleSignInApi() {
        XmsLog.log("XMSRouter", "com.google.android.gms.auth.api.Auth.GoogleSignInApi");
        return new GoogleSignInApi(new XBox(com.google.android.gms.auth.api.Auth.GoogleSignInApi));
    }
}

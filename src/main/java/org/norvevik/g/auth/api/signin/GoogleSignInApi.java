/*
 * Sign-in operations that take an ExtensionApiClient and unwrap it to the Google GoogleApiClient
 * before each call. getSignInIntent gives the Intent that starts sign-in, and
 * getSignInResultFromIntent reads the outcome back from the Intent that returns. signOut returns a
 * wrapped PendingResult, so callers can attach a ResultCallback.
 */
package org.norvevik.g.auth.api.signin;

import android.content.Intent;

import org.norvevik.g.common.api.ExtensionApiClient;
import org.norvevik.g.common.api.PendingResult;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps the Google sign-in operations.
 */
public class GoogleSignInApi extends XObject {
    public GoogleSignInApi(XBox xBox) {
        super(xBox);
    }

    public final Intent getSignInIntent(ExtensionApiClient param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInApi) this.getGInstance()).getSignInIntent(param0)");
        // The client is passed unwrapped. A client whose wrapped object is not a GoogleApiClient
        // fails here with ClassCastException.
        return ((com.google.android.gms.auth.api.signin.GoogleSignInApi) getGInstance())
                .getSignInIntent((com.google.android.gms.common.api.GoogleApiClient) param0.getGInstance());
    }

    /**
     * Null when the Google result is null, as for a null Intent.
     */
    public final ExtensionSignInResult getSignInResultFromIntent(Intent param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInApi) this.getGInstance()).getSignInResultFromIntent(param0)");
        com.google.android.gms.auth.api.signin.GoogleSignInResult result =
                ((com.google.android.gms.auth.api.signin.GoogleSignInApi) getGInstance()).getSignInResultFromIntent(param0);
        // A result is boxed only when it is non-null, so callers must check for null before
        // calling isSuccess.
        return result == null ? null : new ExtensionSignInResult(new XBox(result));
    }

    public final PendingResult signOut(ExtensionApiClient param0) {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInApi) this.getGInstance()).signOut(param0)");
        // The Google PendingResult is boxed as it is. Its status is wrapped only when the callback
        // fires, inside PendingResult.setResultCallback.
        return new PendingResult(new XBox(((com.google.android.gms.auth.api.signin.GoogleSignInApi) getGInstance())
                .signOut((com.google.android.gms.common.api.GoogleApiClient) param0.getGInstance())));
    }
}

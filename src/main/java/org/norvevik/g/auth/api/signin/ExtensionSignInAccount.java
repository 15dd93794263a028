/*
 * A sign-in account wrapper that exposes only the ID token, read from the wrapped Google account
 * on each call.
 */
package org.norvevik.g.auth.api.signin;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google GoogleSignInAccount.
 */
public class ExtensionSignInAccount extends XObject {
    public ExtensionSignInAccount(XBox xBox) {
        super(xBox);
    }

    public final String getIdToken() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInAccount) this.getGInstance()).getIdToken()");
        // If the boxed object is not a GoogleSignInAccount, this cast throws ClassCastException.
        return ((com.google.android.gms.auth.api.signin.GoogleSignInAccount) getGInstance()).getIdToken();
    }
}

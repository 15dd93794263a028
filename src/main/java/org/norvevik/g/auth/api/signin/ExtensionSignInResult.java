/*
 * A read-only view of a Google sign-in result: the success flag, the account and the status, each
 * fetched from the wrapped result at call time. Account and status come back in new wrappers on
 * every call, so wrappers from two calls are never the same object.
 */
package org.norvevik.g.auth.api.signin;

import org.norvevik.g.common.api.Status;
import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;
import org.norvevik.g.utils.XmsLog;

/**
 * Wraps a Google GoogleSignInResult.
 */
public class ExtensionSignInResult extends XObject {
    public ExtensionSignInResult(XBox xBox) {
        super(xBox);
    }

    public final boolean isSuccess() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInResult) this.getGInstance()).isSuccess()");
        return ((com.google.android.gms.auth.api.signin.GoogleSignInResult) getGInstance()).isSuccess();
    }

    public final ExtensionSignInAccount getSignInAccount() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInResult) this.getGInstance()).getSignInAccount()");
        com.google.android.gms.auth.api.signin.GoogleSignInAccount account =
                ((com.google.android.gms.auth.api.signin.GoogleSignInResult) getGInstance()).getSignInAccount();
        // A null account stays null instead of being boxed, so callers must check for null before
        // calling getIdToken.
        return account == null ? null : new ExtensionSignInAccount(new XBox(account));
    }

    public final Status getStatus() {
        XmsLog.log("XMSRouter", "((com.google.android.gms.auth.api.signin.GoogleSignInResult) this.getGInstance()).getStatus()");
        // Unlike the account, the status is wrapped without a null check.
        return new Status(new XBox(((com.google.android.gms.auth.api.signin.GoogleSignInResult) getGInstance()).getStatus()));
    }
}

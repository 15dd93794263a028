// Stand-in for Google Sign-In (play-services-auth): see com.google.android.gms.auth.api.Auth.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account, named by its e-mail address. Its id and its token are both the
 * opaque "google-" + address that the local API server takes.
 */
public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return "google-" + email;
    }

    public String getIdToken() {
        return getId();
    }

    public String getDisplayName() {
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }
}

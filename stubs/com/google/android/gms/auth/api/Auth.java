// Stand-in for Google Sign-In (play-services-auth): the Play services app isn't on this device.
// The sign-in screen is the host's: it answers the sign-in Intent with a result Intent whose
// extra "authAccount" (AccountManager.KEY_ACCOUNT_NAME) names the chosen Google account; no extra
// means the user backed out. The account's id and token are "google-<account>", which the local
// API server takes as a Google login.
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    /**
     * Remembers the account signed in last, for silent sign-in, until sign-out.
     */
    private static final class SignInApi implements GoogleSignInApi {
        private GoogleSignInAccount signedIn;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public synchronized GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName == null) {
                return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
            }
            signedIn = new GoogleSignInAccount(accountName);
            return new GoogleSignInResult(signedIn, new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public synchronized OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new OptionalPendingResult<>(signedIn == null
                    ? new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED))
                    : new GoogleSignInResult(signedIn, new Status(CommonStatusCodes.SUCCESS)));
        }

        @Override
        public synchronized PendingResult<Status> signOut(GoogleApiClient client) {
            signedIn = null;
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}

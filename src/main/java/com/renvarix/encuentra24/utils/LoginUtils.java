/*
 * Lazily created singleton that holds the signed-in user and session token in memory, while the
 * login state itself comes from AppPreferences: an email and password pair, a Facebook token or a
 * Google flag. The login methods store these values and start a favorites sync, and logout clears
 * them through removeUserData. fillSaveInstance and restoreFromInstance carry the in-memory user
 * and token through a Bundle, and restoring only happens while the preferences still report a
 * login.
 */
package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.StringUtils;
import com.facebook.login.LoginManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.model.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.norvevik.g.maps.model.LatLng;

public class LoginUtils {
    // The static instance of the session. (Singleton)
    private static LoginUtils _INSTANCE;

    /**
     * Kept only in memory; getCurrentUser drops it whenever the preferences no longer show a
     * login.
     */
    private User currentUser;
    private String sessionToken;

    /**
     * Bundle keys written by fillSaveInstance and read back by restoreFromInstance.
     */
    private static final String KEY_INTENT_SESSION_TOKEN = "SESSION_TOKEN";
    private static final String KEY_INTENT_USER_JSON = "USER_JSON";

    private LoginUtils() { }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static LoginUtils getInstance() {
        // Check if this instance was alive before
        if(_INSTANCE == null) {
            _INSTANCE = new LoginUtils();
        }

        return _INSTANCE;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public User getCurrentUser() {
        // Clearing here stops a cached user from outliving preferences that no longer hold any
        // login.
        if (!isLoged()) {
            sessionToken = null;
            currentUser  = null;

            return null;
        }

        return currentUser;
    }

    /**
     * Stores the credentials without checking them and always returns true; isAppLogin later reads
     * this stored pair.
     */
    public boolean loginWithUser(final String email, final String password) {
        AppPreferences.getInstance().setUserEmail(email);
        AppPreferences.getInstance().setUserPassword(password);

        AppPreferences.getInstance().syncFavoritesFromServer();

        return true;
    }

    public void setNewPassword(final String password) {
        AppPreferences.getInstance().setUserPassword(password);
    }

    /**
     * Stores the access token, which makes isFacebookLogin true, and always returns true.
     */
    public boolean loginWithUserFacebook(final String accesstoken) {
        AppPreferences.getInstance().setUserFacebookLogin(accesstoken);

        AppPreferences.getInstance().syncFavoritesFromServer();

        return true;
    }

    /**
     * Sets only the Google flag; no token is stored here.
     */
    public boolean loginWithUserGoogle() {
        AppPreferences.getInstance().setUserGoogleLogin(true);

        AppPreferences.getInstance().syncFavoritesFromServer();

        return true;
    }

    /**
     * Google sign-out is asynchronous: user data is cleared and the app restarted only after the
     * client connects. For the other login types, data is cleared at once and there is no restart,
     * so the caller handles what the screen shows next.
     */
    public void logout(final Activity activity) {
        if(isGoogleLogin()) {
            logoutGoogle(activity);
        } else {
            if (isFacebookLogin()) {
                facebookLogout(activity);
            }

            removeUserData();
        }
    }

    /**
     * Builds and connects a sign-in client; the sign-out request is sent from onConnected, once
     * the connection exists.
     */
    private void logoutGoogle(final Activity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.server_client_id))
                .requestEmail()
                .build();

        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle paramAnonymousBundle) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // The client is disconnected only after the sign-out result arrives.
                        mGoogleApiClient.disconnect();
                    }
                });
                // Runs right after the sign-out request is sent, without waiting for its result.
                removeUserData();
                restartApp(activity, false);
            }

            @Override
            public void onConnectionSuspended(int paramAnonymousInt) {
                // On suspension or connection failure, local data is kept and an error dialog is
                // shown, so the user stays logged in.
                DialogUtils.showErrorDialog(activity,
                        null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), true, null);
            }
        });
        mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                DialogUtils.showErrorDialog(activity,
                        null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), true, null);
            }
        });
        mGoogleApiClient.connect();
    }

    private void facebookLogout(Context context) {
        // The SDK is initialized before LoginManager is used.
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();
    }

    /**
     * Clears credentials, tokens, favorites, draft ad data, cached responses and the
     * favorites-sync flag. Afterwards isLoged returns false, because the email, password, Facebook
     * token and Google flag are all reset.
     */
    private void removeUserData() {
        AppPreferences.getInstance().clearAdAddDraft();
        AppPreferences.getInstance().clearAdFavorites();

        AppPreferences.getInstance().setUserEmail(null);
        AppPreferences.getInstance().setUserPassword(null);
        AppPreferences.getInstance().setUserFacebookLogin(null);
        AppPreferences.getInstance().setUserGoogleLogin(false);

        AppPreferences.getInstance().clearResponseCache();

        AppPreferences.getInstance().setJwtToken(null);
        AppPreferences.getInstance().setJwtTimestamp(0L);

        AppPreferences.getInstance().setUserBackgroundLogo(null);
        AppPreferences.getInstance().setAdAddAddress(null);
        AppPreferences.getInstance().setAdAddRegion((Region)null);
        AppPreferences.getInstance().setAdAddLocation((LatLng) null);

        AppPreferences.getInstance().setCheckSyncFavorites(false);

        currentUser = null;
        sessionToken = null;
    }

    /**
     * Schedules SplashActivity through AlarmManager one second from now. The intent's flags start
     * it in a new task and clear the existing one, so the app begins again from the splash screen.
     * finishActivity decides whether the calling activity is also finished right away.
     */
    public static void restartApp(final Activity activity, boolean finishActivity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AlarmManager mAlarmManager = (AlarmManager)activity.getSystemService(Context
                .ALARM_SERVICE);
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0, intent, Intent
                .FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.set(1, System.currentTimeMillis() + 1000, mPendingIntent);

        if(finishActivity) {
            activity.finish();
        }
    }

    public String getUserEmail() {
        return AppPreferences.getInstance().getUserEmail();
    }

    public String getUserPassword() {
        return AppPreferences.getInstance().getUserPassword();
    }

    public String getUserFacebook() {
        return AppPreferences.getInstance().getUserFacebookLogin();
    }

    public boolean isFacebookLogin() {
        return !StringUtils.isEmpty(AppPreferences.getInstance().getUserFacebookLogin());
    }

    public boolean isGoogleLogin() {
        return AppPreferences.getInstance().isUserGoogleLogin();
    }

    public boolean isAppLogin() {
        // Both the email and the password must be non-empty.
        return !StringUtils.isEmpty(getUserEmail()) && !StringUtils.isEmpty(getUserPassword());
    }

    public boolean isLoged() {
        // Any one of the three login types counts as logged in.
        return isFacebookLogin() || isAppLogin() || isGoogleLogin();
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isFeatureLoginMobileEnabled() {
        return AppPreferences.getInstance().isFeatureMobileLogin();
    }

    public void fillSaveInstance(Bundle outState) {
        // An empty token and a user without original JSON are left out of the bundle.
        if(!StringUtils.isEmpty(sessionToken)){
            outState.putString(KEY_INTENT_SESSION_TOKEN, sessionToken);
        }

        if(currentUser != null && currentUser.getOriginalJSON() != null) {
            outState.putString(KEY_INTENT_USER_JSON, currentUser.getOriginalJSON().toString());
        }
    }

    public void restoreFromInstance(Bundle savedInstanceState){
        // Nothing is restored when the preferences show no login, so a saved user cannot return
        // after logout.
        if(savedInstanceState != null && isLoged()) {
                if(savedInstanceState.containsKey(KEY_INTENT_SESSION_TOKEN)){
                    AppLogger.debug("User token restored from bundle!");
                    sessionToken = savedInstanceState.getString(KEY_INTENT_SESSION_TOKEN);
                }

                if(savedInstanceState.containsKey(KEY_INTENT_USER_JSON)){
                    String userJson = savedInstanceState.getString(KEY_INTENT_USER_JSON);

                    if(userJson != null) {
                        try {
                            // If the JSON fails to parse, the current in-memory user stays
                            // unchanged.
                            currentUser = new User(new JSONObject(userJson));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        }
    }
}

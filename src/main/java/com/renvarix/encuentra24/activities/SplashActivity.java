/*
 * Launch screen that restores the user's session and then opens the application's launch intent.
 * If AuthManager and LoginUtils both already hold a user, it navigates right away. Otherwise it
 * loads content features, and on that response checkSession replays the stored login method
 * (Google silent sign-in, email and password, or Facebook) against the server. After a successful
 * user login, if AuthManager is not logged in, a JWT is requested, stored and used to sign in.
 * AuthManager then reports through onUserChanged, which schedules navigation. The authFailed flag
 * marks paths where no session can be restored, letting onUserChanged navigate without a user.
 */
package com.renvarix.encuentra24.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.auth.FirebaseUser;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.content.features.FeaturesParser;
import com.renvarix.encuentra24.api.content.features.FeaturesRequest;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.facebooklogin.FacebookLoginRequest;
import com.renvarix.encuentra24.api.googlelogin.GoogleLoginRequest;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.firebase.AuthManager;
import com.renvarix.encuentra24.firebase.E24FirebaseMessagingService;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class SplashActivity extends DeepLinkActivity
        implements GoogleApiClient.OnConnectionFailedListener, CallListener, AuthManager.AuthChangeListener {
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread. It
     * is used for navigation and to move service callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set whenever restoring a session is impossible or failed; onUserChanged then navigates
     * regardless of user state.
     */
    private boolean authFailed;
    private AuthManager authManager;
    private E24FirebaseMessagingService messagingService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        savedInstanceStateDone = false;
        messagingService = new E24FirebaseMessagingService();
        authManager = new AuthManager(this);

        // Both the auth layer and the app's stored user must be present to skip every network
        // step.
        if (authManager.isLoggedIn() && LoginUtils.getInstance().getCurrentUser() != null) {
            scheduleMainNavigation();
        } else {
            FeaturesRequest featuresRequest = new FeaturesRequest();
            // The features response comes back in onCallObtained, which calls checkSession.
            callService(featuresRequest, new FeaturesParser());
        }
    }

    private void checkSession() {
        // With no stored login, authFailed is set before listening starts, so any onUserChanged
        // callback navigates. Sign-out is skipped when the auth manager is already logged out.
        if (!LoginUtils.getInstance().isLoged()) {
            authFailed = true;
            authManager.startListening();

            if (!authManager.isLoggedIn()) {
                authManager.signOut();
            }
        } else if (LoginUtils.getInstance().isGoogleLogin()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client to this activity's lifecycle and reports connection
            // failures to onConnectionFailed, which does nothing.
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            OptionalPendingResult<GoogleSignInResult> pendingResult =
                    Auth.GoogleSignInApi.silentSignIn(googleApiClient);

            // Silent sign-in may already have a result; otherwise the same handler runs when it
            // completes.
            if (pendingResult.isDone()) {
                GoogleSignInResult googleSignInResult = (GoogleSignInResult) pendingResult.get();
                handleGoogleSignInResult(googleSignInResult);
            } else {
                pendingResult.setResultCallback((ResultCallback<GoogleSignInResult>) this::handleGoogleSignInResult);
            }
        } else if (LoginUtils.getInstance().isAppLogin()) {
            // Replays the stored email and password against the login service.
            LoginRequest loginRequest =
                    new LoginRequest(LoginUtils.getInstance().getUserEmail(),
                            LoginUtils.getInstance().getUserPassword());
            callService(loginRequest, new UserParser());
        } else if (LoginUtils.getInstance().isFacebookLogin()) {
            FacebookLoginRequest facebookLoginRequest =
                    new FacebookLoginRequest(LoginUtils.getInstance().getUserFacebook());
            callService(facebookLoginRequest, new UserParser());
        }
    }

    private void scheduleMainNavigation() {
        // A zero delay still defers navigation to a later pass of the main loop, after the current
        // callback returns.
        handler.postDelayed(this::openMainActivity, 0L);
    }

    private void openMainActivity() {
        // Several paths can schedule navigation. Once finish has been called, later posts return
        // here, so only the first one starts the next activity.
        if (isFinishing()) {
            return;
        }
        // When no app user is set but a country is stored, the messaging token is refreshed before
        // leaving.
        if (LoginUtils.getInstance().getCurrentUser() == null &&
                AppPreferences.getInstance().getCountry() != null) {
            messagingService.refreshToken(this);
        }

        Intent i = Encuentra24Application.getInstance().getLaunchIntent();
        if (AppPreferences.getInstance().getCountry() != null) {
            // CLEAR_TOP is added only when a country is already stored.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Forwards the incoming data and extras together with the original action, so the launch
        // target receives what opened this screen.
        if (getIntent().getData() != null) {
            i.setAction(getIntent().getAction());
            i.setData(getIntent().getData());
        }

        if (getIntent().getExtras() != null) {
            i.setAction(getIntent().getAction());
            i.putExtras(getIntent().getExtras());
        }

        startActivity(i);
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // A failed silent sign-in clears the Google login preference and takes the same authFailed
        // path as having no login.
        if (result.isSuccess()) {
            String googleToken = result.getSignInAccount().getIdToken();
            GoogleLoginRequest loginRequest = new GoogleLoginRequest(googleToken);
            callService(loginRequest, new UserParser());
        } else {
            AppPreferences.getInstance().setUserGoogleLogin(false);
            authFailed = true;
            authManager.startListening();
            authManager.signOut();
        }
    }

    private void callService(ApiRequest request, ResponseParser parser) {

        if (NetworkUtils.isNetworkAvailable(this)) {
            // Clears any session token before each request sent from here.
            LoginUtils.getInstance().setSessionToken(null);
            CachedCallService service = new CachedCallService(parser);
            // The 72 hour cache age applies to the features request and the login requests alike.
            service.setCacheMaxAge(StaticResources.SERVICE_TTL_72H);
            service.executeAsync(request, this);

        } else {

            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(
                            R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(
                            R.string.TR_INTENTAR_DE_NUEVO));
            // Retry dismisses the dialog and calls callService again with the same request and
            // parser, looping until the network returns.
            dialog.setOnClickListener(
                    view -> retryServiceCall(dialog, request, parser, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryServiceCall(NetworkConnectionDialog dialog, ApiRequest request,
                                  ResponseParser parser, View view) {
        dialog.dismiss();
        callService(request, parser);
    }

    private void fetchCurrentUser() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            JwtRequest req = new JwtRequest();
            // Unlike callService, this request gets no cache age and leaves the session token as
            // is.
            CachedCallService service = new CachedCallService<>(new JwtParser());
            service.executeAsync(req, this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(
                            R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(
                            R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryUserFetch(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryUserFetch(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        fetchCurrentUser();
    }

    @Override
    public void onCallObtained(String serviceCode, ServiceResponse serviceResponse) {
        // Login and JWT responses are posted to the handler. The features response calls
        // checkSession directly, on whatever thread delivered it. Other service codes are ignored.
        if ("SERVICE_LOGIN".equals(serviceCode) ||
                "SERVICE_FACEBOOK_LOGIN".equals(serviceCode) ||
                "SERVICE_GOOGLE_LOGIN".equals(serviceCode)) {
            handler.post(() -> SplashActivity.this.handleUserResponse(serviceResponse));
        } else if ("CONTENT_FEATURES".equals(serviceCode)) {
            checkSession();
        } else if ("SERVICE_GET_JWT".equals(serviceCode)) {
            handler.post(() -> SplashActivity.this.handleJwtResponse(serviceResponse));
        }
    }

    private void handleUserResponse(ServiceResponse serviceResponse) {
        // Listening starts before the outcome is checked, so onUserChanged can react on both the
        // success and the error path.
        dismissProgressDialog();
        authManager.startListening();
        if (serviceResponse.isSuccess()) {
            User user = ((UserResult) serviceResponse).getUser();

            // With a user but no auth-layer login, a JWT is fetched; with a user and an existing
            // login, navigation is left to onUserChanged. A successful response without a user
            // goes straight to navigation.
            if (user != null) {
                LoginUtils.getInstance().setCurrentUser(user);

                if (!authManager.isLoggedIn()) {
                    fetchCurrentUser();
                }
            } else {
                scheduleMainNavigation();
            }
        } else {
            if (!isFinishing()) {
                // The dialog's callback logs out and navigates, so a rejected stored login still
                // reaches the main screen, signed out.
                DialogUtils.showErrorDialog(SplashActivity.this, null,
                        serviceResponse.getErrorMessage(), false, (materialDialog, dialogAction) ->
                                SplashActivity.this.logoutAfterUserError(materialDialog,
                                        dialogAction));
            }
        }
    }

    private void logoutAfterUserError(com.afollestad.materialdialogs.MaterialDialog materialDialog,
                                      com.afollestad.materialdialogs.DialogAction dialogAction) {
        // Local logout comes first, then navigation is posted; the posted runnable runs only after
        // authFailed is set and sign-out is called.
        LoginUtils.getInstance().logout(this);
        scheduleMainNavigation();
        authFailed = true;
        authManager.signOut();
    }

    private void handleJwtResponse(ServiceResponse serviceResponse) {
        if (serviceResponse.isSuccess()) {
            // Stores the returned token, then asks the auth manager to sign in with the stored
            // token.
            authManager.saveToken(((JwtResult) serviceResponse).getToken());
            authManager.signInWithStoredToken();
        } else {
            if (!isFinishing()) {
                DialogUtils.showErrorDialog(SplashActivity.this, null,
                        serviceResponse.getErrorMessage(), false, (materialDialog, dialogAction) ->
                                SplashActivity.this.logoutAfterJwtError(materialDialog,
                                        dialogAction));
            }
        }
    }

    private void logoutAfterJwtError(com.afollestad.materialdialogs.MaterialDialog materialDialog,
                                     com.afollestad.materialdialogs.DialogAction dialogAction) {
        // Same recovery as after a failed user login.
        LoginUtils.getInstance().logout(this);
        scheduleMainNavigation();
        authFailed = true;
        authManager.signOut();
    }

    @Override
    public void onError(ServiceError error) {
        // A failure of any request here ends the splash screen through a finishing error dialog,
        // unless the activity is already finishing.
        runOnUiThread(() -> SplashActivity.this.showServiceError(error));
    }

    private void showServiceError(ServiceError error) {
        if (!isFinishing()) {
            if (error == null || StringUtils.isEmpty(error.getMessage())) {
                DialogUtils.showErrorDialogWithActivityToFinish(this,
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            } else {
                DialogUtils.showErrorDialogWithActivityToFinish(this,
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        error.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        // Pairs with the startListening calls made during session restore.
        authManager.stopListening();
        super.onStop();
    }

    @Override
    public void onUserChanged(FirebaseUser firebaseUser) {
        // Navigation happens once a user exists and an app user is set, or at once when authFailed
        // is true (no app login: nobody to sign in).
        if (firebaseUser != null || authFailed) {
            // With an auth user but no app user yet, nothing happens; navigation waits for a later
            // callback.
            if (LoginUtils.getInstance().getCurrentUser() != null || authFailed) {
                scheduleMainNavigation();
            }
        }
    }
}

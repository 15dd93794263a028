/*
 * Runs the login tab: email or phone plus password login, password recovery by two routes, and
 * Facebook and Google sign-in, all answered through one CallListener. Every login request is
 * parsed by UserParser; on success onCallObtained stores the user, saves the login method that
 * matched the call id, and then asks for a JWT that is handed to the host activity through
 * LoginCallback. The host activity must implement LoginCallback and the parent fragment must
 * implement GoogleLoginCallback. The fields accessTokenFacebook, userLoginCredentials,
 * userLoginPassword, user and emailOrMobileForgot keep request data until the matching
 * asynchronous response arrives.
 */
package com.renvarix.encuentra24.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.facebooklogin.FacebookLoginRequest;
import com.renvarix.encuentra24.api.googlelogin.GoogleLoginRequest;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.password.ForgotPasswordRequest;
import com.renvarix.encuentra24.api.password.OlxForgotPasswordParser;
import com.renvarix.encuentra24.api.password.OlxForgotPasswordRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Arrays;

/**
 * Results from the login, Facebook, Google, recovery and JWT services all arrive through this
 * class's CallListener methods and are told apart by call id.
 */
public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener, CallListener {

    /**
     * Host activity callback, set in onAttach; it shows and hides the progress dialog and receives
     * the JWT.
     */
    private LoginCallback callback;
    /**
     * Parent fragment callback, set in onCreate; it starts Google sign-in and signs out after a
     * failed Google login.
     */
    private GoogleLoginCallback callbackGoogleLogin;

    /**
     * Facebook SDK callback manager; it must exist before onCreateView registers the login
     * callback on it and before onActivityResult forwards results to it.
     */
    private CallbackManager callbackManager;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private Button btnLogin;
    /**
     * Facebook token string kept from onSuccess until SERVICE_FACEBOOK_LOGIN succeeds, when it is
     * passed to loginWithUserFacebook.
     */
    private String accessTokenFacebook;
    /**
     * User from the last successful login response; the JWT handler reads it to decide whether to
     * prompt for missing basic info.
     */
    private User user;
    /**
     * Email or phone and password from the last form login, saved so a successful SERVICE_LOGIN
     * can store them with loginWithUser.
     */
    private String userLoginCredentials;
    private String userLoginPassword;
    /**
     * Last input from either recovery dialog; the recovery success message depends on whether it
     * is a valid phone.
     */
    private String emailOrMobileForgot;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is no parent fragment, casting null does not throw, so callbackGoogleLogin
        // stays null.
        onAttachToParentFragment(getParentFragment());
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        editTextEmail = (EditText) root.findViewById(R.id.edittext_login_email);
        editTextEmail.setHint(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? ResourceUtils.getString(R.string.TR_EMAIL_OR_MOBILE) : ResourceUtils.getString(R.string.TR_EMAIL));
        editTextPassword = (EditText) root.findViewById(R.id.edittext_login_password);
        editTextPassword.setHint(ResourceUtils.getString(R.string.TR_PASSWORD));
        btnLogin = (Button) root.findViewById(R.id.btn_login_login);
        btnLogin.setText(ResourceUtils.getString(R.string.TR_INICIAR_SESION));
        // Validation collects every problem before showing anything, one message per line. For
        // example, an empty email and an empty password give a single dialog with two lines.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editTextEmail.getText().toString();
                String password = editTextPassword.getText().toString();

                StringBuilder errors = new StringBuilder();
                if (StringUtils.isEmpty(email)) {
                    // With the mobile-login feature on, the identifier may be an email or a phone,
                    // and the error messages name both.
                    if (LoginUtils.getInstance().isFeatureLoginMobileEnabled()) {
                        errors.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL_O_TELEFONO));
                    } else {
                        errors.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
                    }
                    errors.append('\n');
                } else {
                    if (LoginUtils.getInstance().isFeatureLoginMobileEnabled()) {
                        if (!StringUtils.isValidEmail(email) && !StringUtils.isValidPhone(email)) {
                            errors.append(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
                            errors.append('\n');
                        }
                    } else {
                        if (!StringUtils.isValidEmail(email)) {
                            errors.append(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
                            errors.append('\n');
                        }
                    }
                }

                if (StringUtils.isEmpty(password)) {
                    errors.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA));
                    errors.append('\n');
                }

                if (errors.length() == 0) {
                    // The phone number's country code is adjusted here, after validation, so the
                    // raw text is the one validated and the adjusted text is the one sent.
                    email = Country.fixCountryCodePhoneIfNeeded(email);
                    launchLoginService(email, password);
                } else {
                    DialogUtils.showErrorDialog(getActivity(), null, errors.toString());
                }
            }
        });


        // One watcher is shared by both fields, so each edit rechecks both. The button is enabled
        // only while both fields are non-empty; full validation waits until the click.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String email = editTextEmail.getText().toString();
                String password = editTextPassword.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Dont-care
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dont-care
            }
        };
        editTextEmail.addTextChangedListener(textWatcher);
        editTextPassword.addTextChangedListener(textWatcher);

        TextView tvForgotPassword = (TextView) root.findViewById(R.id.tv_login_forgot_password);
        tvForgotPassword.setText(ResourceUtils.getString(R.string.TR_OLVIDASTE_TU_CONTRASENA));
        tvForgotPassword.setClickable(true);

        // The recovery dialog always accepts a valid email and accepts a phone only when mobile
        // login is enabled. Other input shows the email-required error and sends no request.
        tvForgotPassword.setOnClickListener(v -> new MaterialDialog.Builder(v.getContext())
                .title(ResourceUtils.getString(R.string.TR_RESTABLECER_CONTRASEÑA))
                .content(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? ResourceUtils.getString(R.string.TR_RECOVER_PASSWORD_EMAIL_OR_MOBILE_MESSAGE) : ResourceUtils.getString(R.string.TR_RECOVER_PASSWORD_MESSAGE))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .positiveText(ResourceUtils.getString(R.string.TR_ACEPTAR))
                .input(LoginUtils.getInstance().isFeatureLoginMobileEnabled() ? ResourceUtils.getString(R.string.TR_EMAIL_OR_MOBILE) : ResourceUtils.getString(R.string.TR_EMAIL), "", (dialog, input) -> {
                    emailOrMobileForgot = input.toString();
                    if (StringUtils.isValidEmail(emailOrMobileForgot)) {
                        launchRecoverPasswordService(emailOrMobileForgot, false);
                    } else if (LoginUtils.getInstance().isFeatureLoginMobileEnabled() && StringUtils.isValidPhone(emailOrMobileForgot)) {
                        launchRecoverPasswordService(emailOrMobileForgot, false);
                    } else {
                        DialogUtils.showErrorDialog(getActivity(), null, ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
                    }
                }).show()
        );

        TextView tvForgotPasswordOlx = (TextView) root.findViewById(R.id.tv_login_forgot_password_olx);

        // The second recovery link appears only when the feature text is non-empty, and that text
        // is used as its label.
        if (!AppPreferences.getInstance().getFeatureOlxText().isEmpty()) {
            tvForgotPasswordOlx.setText(AppPreferences.getInstance().getFeatureOlxText());
            tvForgotPasswordOlx.setClickable(true);

            // Unlike the regular recovery dialog, this one accepts a phone whether or not mobile
            // login is enabled.
            tvForgotPasswordOlx.setOnClickListener(v -> new MaterialDialog.Builder(v.getContext())
                    .title(ResourceUtils.getString(R.string.TR_RECUPERAR_CUENTA_OLX))
                    .content(ResourceUtils.getString(R.string.TR_RECUPERAR_CUENTA_OLX_CONTENT))
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .positiveText(ResourceUtils.getString(R.string.TR_ACEPTAR))
                    .input(ResourceUtils.getString(R.string.TR_EMAIL_OR_MOBILE), "", (dialog, input) -> {
                        emailOrMobileForgot = input.toString();
                        if (StringUtils.isValidEmail(emailOrMobileForgot)) {
                            launchRecoverPasswordService(emailOrMobileForgot, true);

                        } else if (StringUtils.isValidPhone(emailOrMobileForgot)) {
                            launchRecoverPasswordService(emailOrMobileForgot, true);

                        } else {
                            DialogUtils.showErrorDialog(getActivity(), null, ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
                        }
                    }).show()
            );
        } else {
            tvForgotPasswordOlx.setVisibility(View.GONE);
        }

        Button btnFacebookLogin = (Button) root.findViewById(R.id.btn_facebook_login);
        btnFacebookLogin.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
        btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the email and public_profile read permissions; the result comes back
                // through onActivityResult into callbackManager and then to the callback
                // registered below.
                LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Arrays.asList("email", "public_profile"));
            }
        });
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The SDK's current token is set and the token string is kept for saving after the
                // backend login succeeds.
                accessTokenFacebook = loginResult.getAccessToken().getToken();
                AppLogger.debug("Access Token received");
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                callback.showProgressDialog(false);
                UserParser parser = new UserParser();
                // The Facebook token is sent to the backend, and the reply arrives in
                // onCallObtained under SERVICE_FACEBOOK_LOGIN.
                new CachedCallService<>(parser).executeAsync(new FacebookLoginRequest(accessTokenFacebook), LoginFragment.this);
            }

            @Override
            public void onCancel() {
                AppLogger.debug("FACEBOOK: Cancel login");
            }

            @Override
            public void onError(FacebookException error) {
                AppLogger.debug("FACEBOOK: Error login");
                DialogUtils.showErrorDialog(getActivity(), null, error.getMessage());
            }
        });

        // Without Google services the Google login is hidden and a second Facebook button is shown
        if (org.norvevik.g.utils.GlobalEnvSetting.isHms()) {
            ((LinearLayout) root.findViewById(R.id.ll_gms_login)).setVisibility(View.GONE);
            // This button only triggers the main Facebook button's click, so both buttons share
            // one login flow and one registered callback.
            Button btnHmsFacebookLogin = (Button) root.findViewById(R.id.btn_facebook_login_hms);
            btnHmsFacebookLogin.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
            btnHmsFacebookLogin.setOnClickListener(v -> btnFacebookLogin.callOnClick());
            btnHmsFacebookLogin.setVisibility(View.VISIBLE);
        } else {
            Button btnGoogleLogin = (Button) root.findViewById(R.id.btn_google_login);
            btnGoogleLogin.setText(ResourceUtils.getString(R.string.TR_GOOGLE_LOGIN));
            // The 1 is the pager position of this login page in LoginRegisterFragment, so the
            // sign-in activity is started from this fragment and its result comes back here.
            btnGoogleLogin.setOnClickListener(v -> callbackGoogleLogin.loginGoogle(1));
        }

        TextView tvConnectWith = (TextView) root.findViewById(R.id.tv_connect_with);
        tvConnectWith.setText(ResourceUtils.getString(R.string.TR_CONECTAR_CON));
        return root;
    }

    /**
     * Throws ClassCastException with a readable message when the parent fragment does not
     * implement GoogleLoginCallback.
     */
    private void onAttachToParentFragment(Fragment fragment) {
        try {
            callbackGoogleLogin = (GoogleLoginCallback)fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement callbackGoogleLogin");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement LoginCallback fails here at attach time, not later at
            // the first callback.
            callback = (LoginCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    /**
     * Both recovery routes use the same parser; only the request differs, and the response arrives
     * under SERVICE_FORGOT_PASSWD or SERVICE_FORGOT_PASSWD_OLX.
     */
    private void launchRecoverPasswordService(String emailOrMobile, boolean isOlx) {
        callback.showProgressDialog(true);
        new CachedCallService<>(new OlxForgotPasswordParser())
                .executeAsync(isOlx ? new OlxForgotPasswordRequest(emailOrMobile) : new ForgotPasswordRequest(emailOrMobile), this);
    }

    private void launchLoginService(String email, String password) {
        // The credentials are stored only when a request is actually sent. Without a network, the
        // retry button calls this method again with the same values and repeats the network check.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            userLoginCredentials = email;
            userLoginPassword = password;
            callback.showProgressDialog(false);
            LoginRequest request = new LoginRequest(email, password);
            UserParser parser = new UserParser();
            new CachedCallService<>(parser).executeAsync(request, this);
        } else {
            final NetworkConnectionDialog networkConnectionDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            networkConnectionDialog.setOnClickListener(
                    view -> {
                        networkConnectionDialog.dismiss();
                        launchLoginService(email, password);
                    }
            );
            networkConnectionDialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_GOOGLE_SIGN_IN is the one LoginRegisterFragment uses to start Google sign-in from
        // this fragment. REQUEST_REGISTER goes only to super, not to the Facebook manager. Every
        // other code is passed to the Facebook CallbackManager first.
        if (requestCode == StaticResources.REQUEST_REGISTER) {
            // A registration result is handled by the default implementation only and never
            // reaches the Facebook callback manager.
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == StaticResources.REQUEST_GOOGLE_SIGN_IN) {
            // Google sign-in result
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null result is ignored and shows nothing. On success the account's ID token is sent to the
     * backend, and the reply arrives under SERVICE_GOOGLE_LOGIN.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                String googleToken = account.getIdToken();

                callback.showProgressDialog(false);
                UserParser parser = new UserParser();
                new CachedCallService<>(parser).executeAsync(new GoogleLoginRequest(googleToken), LoginFragment.this);
            } else {
                int errorCode = result.getStatus().getStatusCode();
                // 12501: sign-in cancelled by the user
                if (errorCode != 12501) {
                    DialogUtils.showErrorDialog(getActivity(), null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), false, null);
                }
            }
        }
    }

    @Override
    public void onCallObtained(final String callId, final ServiceResponse response) {
        // A response that arrives after the fragment has left its activity is dropped, because the
        // dialogs and callbacks below need the activity.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Service results may arrive off the main thread, so all UI work is posted to the
        // activity's UI thread.
        activity.runOnUiThread(() -> {
            if (response.isSuccess()) {
                if ("SERVICE_LOGIN".equals(callId) || "SERVICE_FACEBOOK_LOGIN".equals(callId) || "SERVICE_GOOGLE_LOGIN".equals(callId)) {
                    // All three login services share UserParser, so each successful response is a
                    // UserResult.
                    user = ((UserResult) response).getUser();

                    if (user != null) {
                        AppLogger.debug("LOGIN SUCCESS");

                        // The current user is set first, then the credentials matching the call id
                        // are stored, then a JWT is requested. The progress dialog stays open
                        // until the JWT response or an error.
                        LoginUtils.getInstance().setCurrentUser(user);

                        if ("SERVICE_LOGIN".equals(callId)) {
                            LoginUtils.getInstance().loginWithUser(userLoginCredentials, userLoginPassword);
                        } else if ("SERVICE_FACEBOOK_LOGIN".equals(callId)) {
                            LoginUtils.getInstance().loginWithUserFacebook(accessTokenFacebook);
                        } else if ("SERVICE_GOOGLE_LOGIN".equals(callId)) {
                            LoginUtils.getInstance().loginWithUserGoogle();
                        }

                        JwtRequest jwtRequest = new JwtRequest();
                        new CachedCallService<>(new JwtParser()).executeAsync(jwtRequest, this);

                        com.zenmeren.commons.analytics.AnalyticsTracker.getInstance().trackEvent("USER", "USER_LOGIN_FROM_PROFILE", StringUtils.valueOf(user.getId()));
                    } else {
                        callback.dismissProgressDialog();
                        DialogUtils.showErrorDialog(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }

                } else if ("SERVICE_FORGOT_PASSWD".equals(callId) || "SERVICE_FORGOT_PASSWD_OLX".equals(callId)) {

                    callback.dismissProgressDialog();
                    // The same id that chose the request is checked again here: a valid phone gets
                    // the mobile message, anything else the email message.
                    DialogUtils.showErrorDialog(getActivity(), null, (StringUtils.isValidPhone(emailOrMobileForgot)) ?
                            ResourceUtils.getString(R.string.TR_RECOVER_PASSWORD_MOBILE_OK) :
                            ResourceUtils.getString(R.string.TR_RECOVER_PASSWORD_OK));
                } else if ("SERVICE_GET_JWT".equals(callId)) {
                    if (response.isSuccess()) {
                        JwtResult jwtResult = (JwtResult) response;
                        // Handing the token to the host completes a successful login.
                        callback.onJwtReceived(jwtResult.getToken());
                        if (user != null && user.isLacksBasicInfo()) {
                            // The basic-info dialog is shown 3000 ms after the token is handed to
                            // the host, on the host: by then the profile has replaced this tab.
                            Context host = getContext();
                            new Handler().postDelayed(() -> DialogUtils.showLacksBasicInfoDialog(host), 3000);
                        }
                    } else {
                        callback.dismissProgressDialog();
                        DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }
                }
            } else {
                // On a failed response the provider session for that call is ended, Facebook
                // through LoginManager and Google through the parent, so the next attempt starts
                // fresh.
                callback.dismissProgressDialog();
                if ("SERVICE_FACEBOOK_LOGIN".equals(callId)) {
                    LoginManager.getInstance().logOut();
                } else if ("SERVICE_GOOGLE_LOGIN".equals(callId)) {
                    callbackGoogleLogin.signOut();
                }
                DialogUtils.showErrorDialog(getActivity(), null, response.getErrorMessage());
            }
        });
    }

    @Override
    public void onError(final ServiceError error) {
        // Facebook logout runs on every service error, even before the activity check, so it also
        // happens while the fragment is detached.
        LoginManager.getInstance().logOut();
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            callback.dismissProgressDialog();
            // The service's message is shown when it is non-empty, otherwise a generic message;
            // either dialog finishes the activity when dismissed.
            if (error != null && !StringUtils.isEmpty(error.getMessage()))
                DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
            else
                DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));

        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Implemented by the host activity. Every login path calls showProgressDialog with false and
     * recovery with true; dismissProgressDialog follows each failure, and onJwtReceived follows a
     * successful login.
     */
    public interface LoginCallback {

        void showProgressDialog(boolean isLoggedWithFacebook);

        void dismissProgressDialog();

        void onJwtReceived(String jwt);
    }

    /**
     * Implemented by the parent fragment; loginGoogle takes the pager position of the fragment
     * that should receive the sign-in result.
     */
    public interface GoogleLoginCallback {
        void loginGoogle(int typeEvent);
        void signOut();

    }

}

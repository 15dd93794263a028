/*
 * Runs the registration screen, which offers three ways in: a form that posts email, password,
 * name and phone, a Facebook SDK login, and a Google sign-in that the parent fragment starts. Each
 * route shows a progress dialog through the host activity's RegisterCallback and then starts an
 * async CachedCallService call with this fragment as the listener. onCallObtained dispatches on
 * the service id. A user response stores the user through LoginUtils, logs in with the matching
 * credentials, and then requests a JWT, whose token goes to the host through onJwtReceived.
 * onAttach requires the host activity to be a RegisterCallback, and onCreate casts the parent
 * fragment to GoogleLoginCallback.
 */
package com.renvarix.encuentra24.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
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
import com.renvarix.encuentra24.net.api.usersignup.PostUserRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.Arrays;

/**
 * Fragment displayed to register into the app.
 */
public class RegisterFragment extends Fragment implements CallListener, org.norvevik.g.common.api.ExtensionApiClient.OnConnectionFailedListener {

    /**
     * Form inputs are read when the form is checked and sent, and read again in onCallObtained
     * after the async reply arrives, so the login uses whatever the fields hold at that later
     * moment.
     */
    private EditText editTextEmail;
    private EditText editTextPassword;
    private EditText editTextName;
    private EditText editTextPhone;
    private EditText editTextCountryCode;
    private Button btnRegistry;

    /**
     * Host activity, cast in onAttach; it shows and dismisses the progress dialog and receives the
     * JWT.
     */
    private RegisterCallback callback;
    /**
     * Parent fragment, cast in onCreate. A null parent leaves this null, because casting null to
     * an interface does not throw.
     */
    private GoogleLoginCallback callbackGoogleLogin;

    /**
     * Facebook results reach the FacebookCallback registered in onCreateView only when
     * onActivityResult forwards them here.
     */
    private CallbackManager callbackManager;
    /**
     * Token from the last successful Facebook login, kept so onCallObtained can pass it to
     * loginWithUserFacebook once the server accepts it.
     */
    private String accessTokenFacebook;

    /**
     * Creates a new instance of the fragment.
     *
     * @return new instance
     */
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onAttachToParentFragment(getParentFragment());

        // Created here so that it exists before onCreateView registers it with LoginManager.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // Edittexts for data login
        editTextEmail = rootView.findViewById(R.id.edittext_registry_email);
        editTextEmail.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
        editTextPassword = rootView.findViewById(R.id.edittext_registry_password);
        editTextPassword.setHint(ResourceUtils.getString(R.string.TR_PASSWORD));
        editTextName = rootView.findViewById(R.id.edittext_registry_username);
        editTextName.setHint(ResourceUtils.getString(R.string.TR_NOMBRE_DE_USUARIO));
        editTextCountryCode = rootView.findViewById(R.id.edittext_registry_countrycode);

        // We pre-fill the country code with the prefix of the selected country.
        // The user should review the information and change it if it's not correct.
        editTextCountryCode.setHint("00xxx");
        // The prefix is set only when a country is stored, and nullToEmpty turns a null prefix
        // into empty text. An empty field skips the "00" check in checkData.
        final Country selectedCountry = AppPreferences.getInstance().getCountry();
        if (selectedCountry != null) {
            editTextCountryCode.setText(StringUtils.nullToEmpty(selectedCountry.getPrefix()));
        }
        editTextPhone = rootView.findViewById(R.id.edittext_registry_phone);
        editTextPhone.setHint(ResourceUtils.getString(R.string.TR_TELEFONO));

        // Legal links
        TextView tvLegal = rootView.findViewById(R.id.tv_registry_legal);
        inflateLegalTextView(tvLegal);

        // Btn for call registry service
        btnRegistry = rootView.findViewById(R.id.btn_login_login);
        btnRegistry.setText(ResourceUtils.getString(R.string.TR_CREAR_CUENTA));
        // checkData shows its own error dialog and returns false, so no request is sent until
        // every rule passes.
        btnRegistry.setOnClickListener(v -> {
            if (checkData()) {
                launchRegistryService();
            }
        });

        // Btn for call Facebook registry service
        final Button btnFacebookRegister = rootView.findViewById(R.id.btn_facebook_login);
        btnFacebookRegister.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
        btnFacebookRegister.setOnClickListener(v -> {
            // The login outcome arrives through onActivityResult, which falls into its last branch
            // and hands the result to callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(RegisterFragment.this, Arrays.asList("user_photos", "email", "user_birthday", "public_profile"));
        });

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Also installed as the SDK's current token, so a failed server login can clear it
                // with logOut in onCallObtained.
                accessTokenFacebook = loginResult.getAccessToken().getToken();
                com.facebook.AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                // The dialog is dismissed in onCallObtained or onError, whichever receives the
                // FacebookLoginRequest outcome (id SERVICE_FACEBOOK_LOGIN).
                callback.showProgressDialog(false);
                final UserParser parser = new UserParser();
                new CachedCallService<>(parser).executeAsync(new FacebookLoginRequest(accessTokenFacebook), RegisterFragment.this);
            }

            @Override
            public void onCancel() {
                AppLogger.debug("FACEBOOK: Cancel login");
            }

            @Override
            public void onError(FacebookException error) {
                AppLogger.debug("FACEBOOK: Error login");
                // A cancel only logs, but an SDK error shows the exception message.
                DialogUtils.showErrorDialog(getActivity(), null, error.getMessage());
            }
        });

        // Assigned on both branches, so it can be final, and it ends up as a different view on
        // each.
        final Button btnGoogleRegister;
        // If we are in a device without GMS we display the Facebook button also for the Google one.
        if (org.norvevik.g.utils.GlobalEnvSetting.isHms()) {
            final LinearLayout llGmsLogin = rootView.findViewById(R.id.ll_gms_login);
            llGmsLogin.setVisibility(View.GONE);

            btnGoogleRegister = rootView.findViewById(R.id.btn_facebook_login_hms);
            btnGoogleRegister.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
            // Delegates to the first button's listener, so both buttons run the same Facebook
            // login.
            btnGoogleRegister.setOnClickListener(v -> btnFacebookRegister.callOnClick());
            btnGoogleRegister.setVisibility(View.VISIBLE);
        } else {
            // Btn for call Google registry service
            btnGoogleRegister = rootView.findViewById(R.id.btn_google_login);
            btnGoogleRegister.setText(ResourceUtils.getString(R.string.TR_GOOGLE_LOGIN));
            // The parent fragment runs the Google flow. Its result comes back through
            // onActivityResult with REQUEST_GOOGLE_SIGN_IN.
            btnGoogleRegister.setOnClickListener(v -> callbackGoogleLogin.loginGoogle(0));
        }

        // TextWatcher for enabled the button
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Email is watched but not required, so typing in it only re-runs this check. For
                // example, password "a", name "b", phone "1" and an empty email enable the button.
                String password = editTextPassword.getText().toString();
                String name = editTextName.getText().toString();
                String phone = editTextPhone.getText().toString();

                // Clearing any one of the three fields disables the button again.
                if (password.isEmpty() || name.isEmpty() || phone.isEmpty()) {
                    btnRegistry.setEnabled(false);
                } else {
                    btnRegistry.setEnabled(true);
                }
            }
        };

        // Messages
        TextView tvConnectWith = rootView.findViewById(R.id.tv_connect_with);
        tvConnectWith.setText(ResourceUtils.getString(R.string.TR_CONECTAR_CON));

        // Add text watchers
        editTextEmail.addTextChangedListener(textWatcher);
        editTextPassword.addTextChangedListener(textWatcher);
        editTextName.addTextChangedListener(textWatcher);
        editTextPhone.addTextChangedListener(textWatcher);
        return rootView;
    }

    // Inner Callback

    public interface RegisterCallback {
        /**
         * Called with false on every path in this fragment; each call is paired with
         * dismissProgressDialog in onCallObtained or onError.
         */
        void showProgressDialog(boolean horizontal);

        void dismissProgressDialog();

        /**
         * Receives the token from the SERVICE_GET_JWT reply, the last step after any successful
         * registration or social login.
         */
        void onJwtReceived(String token);
    }

    private void handleSignInResult(org.norvevik.g.auth.api.signin.ExtensionSignInResult result) {
        // getSignInResultFromIntent can yield null, and then nothing is shown and no request is
        // made.
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            // The account's ID token is sent to the server. Its reply comes back to onCallObtained
            // as SERVICE_GOOGLE_LOGIN.
            String idTokenString = result.getSignInAccount().getIdToken();
            callback.showProgressDialog(false);
            final UserParser parser = new UserParser();
            new CachedCallService<>(parser).executeAsync(new GoogleLoginRequest(idTokenString), this);
        } else {
            // 12501: sign-in cancelled by the user, no error is shown
            if (result.getStatus().getStatusCode() != 12501) {
                DialogUtils.showErrorDialog(getActivity(), null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), false, null);
            }
        }
    }

    // Callbacks

    public interface GoogleLoginCallback {
        /**
         * Only called with 0 in this fragment. The parent runs the sign-in, and its result is
         * expected back through onActivityResult with REQUEST_GOOGLE_SIGN_IN.
         */
        void loginGoogle(int indice);
    }

    private void onAttachToParentFragment(Fragment parentFragment) {
        try {
            // Runs from onCreate rather than onAttach, since getParentFragment is read there.
            callbackGoogleLogin = (GoogleLoginCallback) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement callbackGoogleLogin");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws at attach time if the host activity does not implement RegisterCallback, so
            // the later callback calls cannot fail on a cast.
            callback = (RegisterCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    /**
     * Method to check the data introduces by the user in the EditTexts fields.
     *
     * @return true if the data reads is correct, false otherwise.
     */
    private boolean checkData() {
        String emailString = editTextEmail.getText().toString();
        String passwordString = editTextPassword.getText().toString();
        String userNameString = editTextName.getText().toString();
        String phoneString = editTextPhone.getText().toString();

        // Every failed rule adds its message and a newline, so all problems show together. For
        // example, an empty password and an empty name give a two-line dialog.
        final StringBuilder msgBuilder = new StringBuilder();

        // Both branches run the same check, so a phone number is required whatever
        // isFeatureMobileLogin returns.
        if (AppPreferences.getInstance().isFeatureMobileLogin()) {
            if (StringUtils.isEmpty(phoneString)) {
                msgBuilder.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUR_UN_TELEFONO));
                msgBuilder.append('\n');
            }
        } else {
            if (StringUtils.isEmpty(phoneString)) {
                msgBuilder.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUR_UN_TELEFONO));
                msgBuilder.append('\n');
            }
        }
        // Email is optional and is only checked for format when something is typed.
        if (!StringUtils.isEmpty(emailString) && !StringUtils.isValidEmail(emailString)) {
            msgBuilder.append(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
            msgBuilder.append('\n');
        }
        // An empty code passes. A non-empty one must start with "00": "00507" passes, while "+507"
        // or "507" fail.
        if (editTextCountryCode.getText().length() > 0) {
            if (!editTextCountryCode.getText().toString().startsWith("00")) {
                msgBuilder.append(ResourceUtils.getString(R.string.TR_ERROR_FIELD_BAD_COUNTRY_PHONE));
                msgBuilder.append('\n');
            }
        }
        if (StringUtils.isEmpty(passwordString)) {
            msgBuilder.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA));
            msgBuilder.append('\n');
        }
        if (StringUtils.isEmpty(userNameString)) {
            msgBuilder.append(ResourceUtils.getString(R.string.TR_DEBES_INTRODUR_UN_NOMBRE_DE_USUARIO));
            msgBuilder.append('\n');
        }

        if (msgBuilder.length() > 0) {
            DialogUtils.showErrorDialog(getActivity(), null, msgBuilder.toString());
            return false;
        }
        return true;
    }

    /**
     * Method to configure and inflate the legal text view.
     *
     * @param tvLegal view to set the legal text.
     */
    private void inflateLegalTextView(TextView tvLegal) {
        // Each span's start is the builder's length minus the text just appended, so every setSpan
        // must follow its own append directly.
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(ResourceUtils.getString(R.string.TR_ACEPTO_LAS) + " ");
        spanTxt.append(ResourceUtils.getString(R.string.TR_TERMINOS));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Both links open the same activity with the same argument 0.
                LaunchUtils.launchAcercaActivity(getActivity(), 0);
            }
        }, spanTxt.length() - ResourceUtils.getString(R.string.TR_TERMINOS).length(), spanTxt.length(), 0);
        spanTxt.append(" ").append(ResourceUtils.getString(R.string.TR_Y)).append(" ");
        spanTxt.append(ResourceUtils.getString(R.string.TR_POLITICAS));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LaunchUtils.launchAcercaActivity(getActivity(), 0);
            }
        }, spanTxt.length() - ResourceUtils.getString(R.string.TR_POLITICAS).length(), spanTxt.length(), 0);
        // ClickableSpan only reacts to taps when LinkMovementMethod is installed on the TextView.
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());
        tvLegal.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    /**
     * Method to launch the registry service. First verify if the device has Internet
     * connection and in success return show a progress dialog and call the service.
     */
    private void launchRegistryService() {
        // Connectivity is checked before the progress dialog appears, so an offline tap shows only
        // the retry dialog.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            callback.showProgressDialog(false);
            PostUserRequest request = new PostUserRequest();
            request.setEmail(editTextEmail.getText().toString());
            request.setPassword(editTextPassword.getText().toString());
            request.setFirstName(editTextName.getText().toString());
            // The country code and number are passed separately and joined by setPhoneFromParts.
            request.setPhoneFromParts(editTextCountryCode.getText().toString(), editTextPhone.getText().toString());
            new CachedCallService<>(new UserParser()).executeAsync(request, this);
        } else {
            final NetworkConnectionDialog iNettfragm = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            // Retry closes the dialog and calls this method again, which re-checks the network and
            // re-reads the fields, without running checkData again.
            iNettfragm.setOnClickListener(v -> {
                iNettfragm.dismiss();
                launchRegistryService();
            });
            iNettfragm.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_REGISTER only reaches super. REQUEST_GOOGLE_SIGN_IN is the Google flow. Every
        // other code goes to the Facebook callbackManager before super.
        if (requestCode == StaticResources.REQUEST_REGISTER) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == StaticResources.REQUEST_GOOGLE_SIGN_IN) {
            // Result of the Google sign-in flow
            org.norvevik.g.auth.api.signin.ExtensionSignInResult googleSignInResult = org.norvevik.g.auth.api.Auth.getGoogleSignInApi().getSignInResultFromIntent(data);

            handleSignInResult(googleSignInResult);
        } else {
            // Any code other than the two above is offered to Facebook's callbackManager, which
            // fires the FacebookCallback registered in onCreateView for a Facebook login result.
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCallObtained(String id, ServiceResponse result) {
        // A detached fragment drops the reply, and the progress dialog is not dismissed by this
        // path.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Dialogs and field reads need the main thread, so the whole dispatch is posted there.
        activity.runOnUiThread(() -> {
            if ("SERVICE_POST_USER".equals(id)
                    || "SERVICE_FACEBOOK_LOGIN".equals(id)
                    || "SERVICE_GOOGLE_LOGIN".equals(id)) {

                // Dismissed only for the three user calls. The JWT call below shows no dialog of
                // its own.
                callback.dismissProgressDialog();
                if (result.isSuccess()) {
                    // UserParser backs all three user calls, so a successful reply is cast to
                    // UserResult.
                    User user = ((UserResult) result).getUser();
                    if (user != null) {
                        AppLogger.debug("REGISTER SUCCESS");
                        LoginUtils.getInstance().setCurrentUser(user);
                        if ("SERVICE_POST_USER".equals(id)) {
                            // With mobile login on and no email, the login id is code, space and
                            // number. For example, "0034" and "123456" give "0034 123456".
                            if (LoginUtils.getInstance().isFeatureLoginMobileEnabled()
                                    && StringUtils.isEmpty(editTextEmail.getText().toString())) {
                                LoginUtils.getInstance().loginWithUser(editTextCountryCode.getText() + " " + editTextPhone.getText(), editTextPassword.getText().toString());
                            } else {
                                LoginUtils.getInstance().loginWithUser(editTextEmail.getText().toString(),
                                        editTextPassword.getText().toString());
                            }

                        } else if ("SERVICE_FACEBOOK_LOGIN".equals(id)) {
                            LoginUtils.getInstance().loginWithUserFacebook(accessTokenFacebook);
                        } else if ("SERVICE_GOOGLE_LOGIN".equals(id)) {
                            LoginUtils.getInstance().loginWithUserGoogle();
                        }

                        // Requested after every successful route; its reply comes back here as
                        // SERVICE_GET_JWT.
                        JwtRequest jwtRequest = new JwtRequest();
                        new CachedCallService<>(new JwtParser()).executeAsync(jwtRequest, this);

                        // Tracking
                        AnalyticsTracker.getInstance().trackEvent(
                                "USER",
                                "USER_REGISTER_FROM_PROFILE",
                                StringUtils.valueOf(user.getId()));
                    } else {
                        DialogUtils.showErrorDialog(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                                ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }
                } else {
                    if ("SERVICE_FACEBOOK_LOGIN".equals(id)) {
                        // Clears the SDK session stored in onSuccess when the server rejects the
                        // Facebook login.
                        LoginManager.getInstance().logOut();
                    }
                    DialogUtils.showErrorDialog(getActivity(), null, result.getErrorMessage());
                }
            } else if ("SERVICE_GET_JWT".equals(id)) {
                if (result.isSuccess()) {
                    callback.onJwtReceived(((JwtResult) result).getToken());
                } else {
                    // Unlike a rejected registration, a JWT failure uses
                    // showErrorDialogWithActivityToFinish.
                    DialogUtils.showErrorDialogWithActivityToFinish(getActivity(),
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }
            }
        });
    }

    @Override
    public void onError(final ServiceError error) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Covers failures of every call made here, including the JWT call. Each one dismisses
            // the dialog and shows the error message, or a generic text when the message is null
            // or empty.
            callback.dismissProgressDialog();
            if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
            } else {
                DialogUtils.showErrorDialogWithActivityToFinish(getActivity(), ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        });
    }

    /**
     * Required by OnConnectionFailedListener; a failed connection causes no action here.
     */
    @Override
    public void onConnectionFailed(org.norvevik.g.common.ConnectionResult connectionResult) {
    }
}

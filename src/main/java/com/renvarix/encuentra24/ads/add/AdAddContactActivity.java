/*
 * Collects the contact details for an ad that is being created or edited, and signs the user in or
 * registers them first when there is no session. On create it reads the fieldset type from the
 * intent, then either rebuilds views from contact values passed in or fetches the contact fieldset
 * from the server. Most network calls report to this activity's own onCallObtained and onError,
 * which dispatch by service tag and move UI work onto the main thread. For a guest, a successful
 * password, Facebook, Google or sign-up reply stores the user, requests a JWT and signs in through
 * AuthManager, whose user-change callback reloads the fieldset and posts the ad. In add mode the
 * validated fields go back to the caller as the activity result; in edit mode the ad is saved
 * here, with its plans fetched first when it is a draft.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.errors.ServiceError;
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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseUser;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.description.AdFieldView;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.firebase.AuthManager;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.adcontactfields.AdContactFieldsetRequest;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.network.ad.post.PostAdRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.facebooklogin.FacebookLoginRequest;
import com.renvarix.encuentra24.api.googlelogin.GoogleLoginRequest;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckParser;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckRequest;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckResult;
import com.renvarix.encuentra24.net.api.usersignup.PostUserRequest;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The listener interfaces let the activity pass itself as the callback for the fieldset, post-ad,
 * edit, register-check, login and JWT requests, so their replies share one dispatcher keyed by
 * tag.
 */
public class AdAddContactActivity extends DeepLinkActivity implements GoogleApiClient.OnConnectionFailedListener ,

        AdFieldView.ValidityListener,
        AdFieldView.InputListener,
        CallListener,
        AuthManager.AuthChangeListener {

    /**
     * Holds the token from the last successful Facebook login, so onLoginResult can hand it to
     * LoginUtils after the server accepts it.
     */
    private String facebookToken;
    /**
     * Created only when no user is signed in at creation; onActivityResult forwards every result
     * that is not a Google sign-in to it.
     */
    private CallbackManager callbackManager;
    /**
     * Built only for guests, with an auto-managed lifecycle; onGoogleLoginClicked takes its
     * sign-in intent from it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set only outside edit mode; it supplies the fieldset type in readIntent and the category
     * slug in submitAd.
     */
    private Category category;
    /**
     * Selects which contact fields the server returns; when it is empty, readIntent finishes the
     * activity.
     */
    private String fieldsetType;
    /**
     * Chooses the button labels, whether optional fields get a more-info section, and whether
     * onContactDone saves the ad or returns a result.
     */
    private boolean editMode;
    /**
     * The ad under edit; its stored field values prefill buildFields, and its id and category
     * drive the edit and plan requests.
     */
    private Ad editAd;
    /**
     * Either the values the caller passed in or the list that collectContactFields fills from the
     * views; once it is non-empty, collectContactFields returns it unchanged.
     */
    private ArrayList<AdField> contactFields;
    /**
     * Set true by a guest's tap on next and by Facebook and Google success; while it is true,
     * onAdFieldsetLoaded posts the ad right after rebuilding, and buildFields skips the email
     * alert.
     */
    private boolean socialLogin;
    /**
     * Kept from submitAccount so that onLoginResult can call loginWithUser with the same
     * credentials after a password login or sign-up succeeds.
     */
    private String loginUser;
    private String loginPassword;
    /**
     * Result of the last successful register check; submitAccount sends a login when it is true
     * and a sign-up otherwise. A failed check resets it to false.
     */
    private boolean accountExists;
    /**
     * Taken from the email echoed by the register check, or its mobile when no email comes back;
     * cleared to null when the check fails.
     */
    private String lookupUser;//Guarda el email o el telefono con el que se el usuario se busca, para loguearse luego

    //Login, faceook and register
    private Button loginRegisterButton;
    private ScrollView scrollView;
    private LinearLayout descriptionContainer;
    private FrameLayout saveContainer;
    private CardView moreInfoCard;
    private LinearLayout moreInfoContainer;
    /**
     * Insertion order matters: validateFields stops at the first error in this order, and
     * collectContactFields builds the list in it. submitAccount also checks its keys to choose
     * which inputs go into a sign-up.
     */
    private LinkedHashMap<String, AdFieldView> fieldViews;
    private EditText emailInput, passwordInput, nameInput, phoneInput, countryCodeInput;
    private TextView passwordHint;
    private TextInputLayout passwordContainer;
    private RelativeLayout mainContent;
    /**
     * Debounces the register check: each edit removes the pending lookupRunnable before reposting
     * it, so only a one-second pause triggers a request.
     */
    private final Handler handler = new Handler();
    private AuthManager authManager;
    /**
     * Set when a JWT reply succeeds; onUserChanged waits for it, so a user change reported before
     * this login finishes does not reload the fieldset.
     */
    private boolean jwtReady;
    /**
     * Copy of the field views taken after a successful login, just before the JWT is requested.
     */
    private HashMap<String, AdFieldView> savedFieldViews;
    // Checks whether the typed email or phone already belongs to an account
    private final Runnable lookupRunnable = new Runnable() {
        // The phone is sent only when both the country code and the number are filled in, joined
        // with no separator (code "001" and number "234" give "001234"); otherwise an empty phone
        // goes with the email.
        @Override
        public void run() {

            String phoneNumber = "";
            String countryCode = "";
            if(!StringUtils.isEmpty(countryCodeInput.getText().toString()) && !StringUtils.isEmpty(phoneInput.getText().toString())){
                countryCode = countryCodeInput.getText().toString();
                phoneNumber = countryCode + phoneInput.getText().toString();
            }
            checkRegister(emailInput.getText().toString(), phoneNumber);
        }
    };

    /**
     * readIntent must run first, because setupViews and buildFields read editMode and fieldViews,
     * which it sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_add_contact);
        readIntent();
        setupToolbar();

        setupViews();
        // Initialize Firebase Auth
        authManager = new AuthManager(this);

        // Contact values handed over by the caller are rebuilt without a network call; without
        // them the fieldset is fetched and buildFields runs from onAdFieldsetLoaded.
        if (contactFields != null) {
            buildFields(contactFields);
        } else {
            loadAdFieldset();
        }
    }

    /**
     * In edit mode the fieldset type comes from the ad in the "AD" extra; otherwise it comes from
     * the category extra. A missing ad or category leaves the type empty, and the activity
     * finishes.
     */
    private void readIntent() {
        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("EXTRA_KEY_INTENT_AD_EDIT_MODE", false);
        if (editMode) {
            editAd = intent.getParcelableExtra("AD");
            if (editAd != null) {
                fieldsetType = editAd.getFieldsetType();
            }
        } else {
            category = (Category) intent.getParcelableExtra("EXTRA_KEY_INTENT_ADD_AD_CATEGORY");
            if (category != null) {
                fieldsetType = category.getFieldset();
            }
        }

        if (StringUtils.isEmpty(fieldsetType)) {
            finish();
            return;
        }
        // Unchecked cast of the serializable extra; it is null when the caller passed no values,
        // and onCreate then fetches the fieldset.
        contactFields = (ArrayList) getIntent().getSerializableExtra("EXTRA_KEY_INTENT_ADD_CONTACT_VALUES");
        fieldViews = new LinkedHashMap<>();
    }

    /**
     * The up arrow enabled here is handled in onOptionsItemSelected, which finishes the activity.
     */
    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_INDIQUE_CONTACTO));
    }


    //-----Contact Creation------//
    //------------------------Add Contact configuration and actions after save or login------------------------------//
    private void setupViews() {
        mainContent = (RelativeLayout) findViewById(R.id.main_content);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        Button nextBtn = (Button) findViewById(R.id.ad_add_contact_next_btn);
        nextBtn.setText(ResourceUtils.getString(editMode ? R.string.TR_GUARDAR : R.string.TR_ANYADIR_INFORMACION_CONTACTO));

        // This is the single submit path; for guests, the login button delegates to it.
        nextBtn.setOnClickListener(this::onNextClicked);

        descriptionContainer = (LinearLayout) findViewById(R.id.ad_add_description_section_container);
        moreInfoCard = (CardView) findViewById(R.id.card_view_layout_contact_more_info);
        moreInfoContainer = (LinearLayout) findViewById(R.id.ad_add_description_section_container_more_info);
        saveContainer = (FrameLayout) findViewById(R.id.fl_save_contact);
        // Login setup for users without a session
        if (LoginUtils.getInstance().getCurrentUser() == null) {
            //Facebook integration
            callbackManager = CallbackManager.Factory.create();

            //Google sign in setup
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connection to this activity's lifecycle and sends
            // failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // Only the login/register block is visible to a guest; the contact field views are
            // still built into the hidden containers.
            descriptionContainer.setVisibility(View.GONE);
            moreInfoCard.setVisibility(View.GONE);
            moreInfoContainer.setVisibility(View.GONE);
            saveContainer.setVisibility(View.GONE);
            loginRegisterButton = findViewById(R.id.btn_login_register);
            loginRegisterButton.setText(ResourceUtils.getString(editMode ? R.string.TR_GUARDAR : R.string.TR_ANYADIR_INFORMACION_CONTACTO));
            // Delegating means onNextClicked sees no session and routes to submitAccount.
            loginRegisterButton.setOnClickListener(v -> {
                nextBtn.callOnClick();
            });
            findViewById(R.id.ll_login_register).setVisibility(View.VISIBLE);

            setTermsText((TextView) findViewById(R.id.tv_registry_legal));

            TextView connectWithText = findViewById(R.id.tv_connect_with);
            connectWithText.setText(ResourceUtils.getString(R.string.TR_CONECTAR_CON));
            Button facebookLoginButton = findViewById(R.id.btn_facebook_login);
            facebookLoginButton.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
            Button googleLoginButton = findViewById(R.id.btn_google_login);
            googleLoginButton.setText(ResourceUtils.getString(R.string.TR_GOOGLE_LOGIN));
            emailInput = findViewById(R.id.ad_add_contact_item_email);
            emailInput.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
            setupEmailWatcher();
            passwordInput = findViewById(R.id.ad_add_contact_item_password);
            passwordInput.setHint(ResourceUtils.getString(R.string.TR_PASSWORD));
            passwordHint = findViewById(R.id.tv_enter_password);
            passwordContainer = findViewById(R.id.til_password_container);
            setupPasswordFocus();
            nameInput = findViewById(R.id.ad_add_contact_item_text_person);
            nameInput.setHint(ResourceUtils.getString(R.string.TR_CONTACTAR));
            countryCodeInput = findViewById(R.id.edittext_registry_countrycode);
            countryCodeInput.setHint("00xxx");

            // Prefills the country code from the stored country, using an empty string when it has
            // no prefix.
            Country pais = AppPreferences.getInstance().getCountry();
            if (pais != null) {
                countryCodeInput.setText(StringUtils.nullToEmpty(pais.getPrefix()));
            }
            phoneInput = findViewById(R.id.edittext_registry_phone);
            phoneInput.setHint(ResourceUtils.getString(R.string.TR_TELEFONO));
            setupPhoneFocus();
            facebookLoginButton.setText(ResourceUtils.getString(R.string.TR_FACEBOOK_LOGIN));
            facebookLoginButton.setOnClickListener(this::onFacebookLoginClicked);
            // On success the Facebook token is stored, set as the SDK's current token and sent to
            // the server; the user reply arrives in onCallObtained's login branch. Cancel is only
            // logged.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    socialLogin = true;
                    facebookToken = loginResult.getAccessToken().getToken();
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    showProgressDialog(false);
                    new CachedCallService<>(new UserParser()).executeAsync(new FacebookLoginRequest(facebookToken), AdAddContactActivity.this);
                }

                @Override
                public void onCancel() {
                    AppLogger.debug("FACEBOOK: Cancel login");
                }

                @Override
                public void onError(FacebookException error) {
                    AppLogger.debug("FACEBOOK: Error login");
                    // Shows the SDK's error message in a dialog without a title.
                    DialogUtils.showErrorDialog(AdAddContactActivity.this, null, error.getMessage());
                }
            });
            googleLoginButton.setText(ResourceUtils.getString(R.string.TR_GOOGLE_LOGIN));
            googleLoginButton.setOnClickListener(this::onGoogleLoginClicked);
            // Runs on every layout pass to detect the soft keyboard opening or closing.
            mainContent.getViewTreeObserver().addOnGlobalLayoutListener(AdAddContactActivity.this::onKeyboardChanged);
        }
    }


    /**
     * Guests always go to submitAccount, with socialLogin set so the fieldset reload after login
     * posts the ad straight away. Signed-in users must first pass validateFields.
     */
    private void onNextClicked(View v) {
        if(!LoginUtils.getInstance().isLoged()) {
            socialLogin = true;
            submitAccount();
        } else if (validateFields()) {
            submitAd();
        }
    }

    private void onFacebookLoginClicked(View view) {
        // The login result comes back through onActivityResult to callbackManager and then to the
        // callback registered in setupViews.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos", "email", "user_birthday", "public_profile"));
    }

    /**
     * The result arrives in onActivityResult under REQUEST_GOOGLE_SIGN_IN.
     */
    private void onGoogleLoginClicked(View v) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, StaticResources.REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * The keyboard counts as closed when the area hidden below the visible frame is at most 15% of
     * the root height. With a root 2000 px tall, a visible bottom of 1800 hides 200 px (no more
     * than 300), so it is closed; a bottom of 1200 hides 800, so it is open.
     */
    private void onKeyboardChanged() {
        Rect r = new Rect();
        mainContent.getWindowVisibleDisplayFrame(r);
        int screenHeight = mainContent.getRootView().getHeight();
        if (screenHeight - r.bottom <= screenHeight * 0.15) {
            // Keyboard is closed
            phoneInput.clearFocus();
            countryCodeInput.clearFocus();
            emailInput.clearFocus();
        } else if (passwordInput.hasFocus()) {
            // Posting lets the scroll run after the layout pass that resized the view for the
            // keyboard.
            scrollView.post(AdAddContactActivity.this::scrollToBottom);
        }
    }

    private void scrollToBottom() {
        scrollView.smoothScrollTo(0, scrollView.getBottom());
    }

    /**
     * A null result is ignored. On success the Google ID token is sent to the server. A failure
     * shows a generic error unless the user cancelled, which stays silent.
     */
    private void handleGoogleResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                socialLogin = true;
                GoogleSignInAccount acct = result.getSignInAccount();
                AppLogger.debug("GOOGLE_LOGIN NAME:" + acct.getDisplayName());
                AppLogger.debug("GOOGLE_LOGIN ID:" + acct.getId());
                String googleToken = acct.getIdToken();
                showProgressDialog(false);
                new CachedCallService<>(new UserParser()).executeAsync(new GoogleLoginRequest(googleToken), this);
            } else if (result.getStatus().getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                DialogUtils.showErrorDialog(this, null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO), false, null);
            }
        }
    }

    /**
     * Google sign-in results are handled here without calling super; all other request codes go to
     * the Facebook callback manager and then to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == StaticResources.REQUEST_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An empty password marks the field and stops. A null password input means the login block was
     * never set up, so the method returns without any message. Otherwise it sends a login or a
     * sign-up, depending on the last register check.
     */
    private void submitAccount() {
        if (passwordInput == null || StringUtils.isEmpty(passwordInput.getText().toString())) {
            if (passwordInput != null && StringUtils.isEmpty(passwordInput.getText().toString())) {
                passwordInput.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA));
            }

            return;
        }

        // The login name is the email or mobile echoed by the last successful register check, not
        // the raw input; it is null when no check has succeeded.
        loginUser = lookupUser;
        loginPassword = passwordInput.getText().toString();

        showProgressDialog(false);
        // accountExists starts false, so until a check reports an existing account this branch
        // creates a new one.
        if (!accountExists) {
            PostUserRequest postUserRequest = new PostUserRequest();
            postUserRequest.setPassword(loginPassword);
            // A value is sent only when the fetched fieldset has a field with that key, even
            // though all inputs are visible.
            if (fieldViews.containsKey("f_email")) {
                postUserRequest.setEmail(emailInput.getText().toString());
            }
            if (fieldViews.containsKey("f_phone")) {
                // Country code and number are joined with a single space here.
                postUserRequest.setPhone(countryCodeInput.getText().toString() + " " + phoneInput.getText().toString());
            }
            if (fieldViews.containsKey("f_contact")) {
                postUserRequest.setFirstName(nameInput.getText().toString());
            }

            new CachedCallService<>(new UserParser()).executeAsync(postUserRequest, AdAddContactActivity.this);
        } else {
            LoginRequest loginRequest = new LoginRequest(loginUser, loginPassword);
            new CachedCallService<>(new UserParser()).executeAsync(loginRequest, AdAddContactActivity.this);
        }
    }

    /**
     * Each change cancels the pending lookup. A valid email enables the button and schedules the
     * lookup for one second later. An invalid email keeps the button enabled only when a full
     * phone is present; otherwise it hides the password UI and disables the button.
     */
    private void setupEmailWatcher() {
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(lookupRunnable);
                String email = s.toString().trim();
                if (StringUtils.isValidEmail(email)) {
                    loginRegisterButton.setEnabled(true);
                    handler.postDelayed(lookupRunnable, 1000L);
                } else {
                    if (!StringUtils.isEmpty(countryCodeInput.getText().toString()) && !StringUtils.isEmpty(phoneInput.getText().toString())) {
                        loginRegisterButton.setEnabled(true);
                    } else {
                        passwordContainer.setVisibility(View.GONE);
                        passwordHint.setVisibility(View.GONE);
                        loginRegisterButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * One listener serves both the phone and country code inputs, so leaving either one
     * re-evaluates both.
     */
    private void setupPhoneFocus() {
        View.OnFocusChangeListener phoneFocusChanged = AdAddContactActivity.this::onPhoneFocusChanged;
        phoneInput.setOnFocusChangeListener(phoneFocusChanged);
        countryCodeInput.setOnFocusChangeListener(phoneFocusChanged);
    }

    /**
     * Runs only when focus is lost. The button is enabled by a full phone or by any non-empty
     * email. The lookup is then rescheduled, unless the email is empty and the phone incomplete:
     * for example, an empty email with code "001" and no number disables the button, hides the
     * password UI and schedules no lookup.
     */
    private void onPhoneFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (!StringUtils.isEmpty(countryCodeInput.getText().toString()) && !StringUtils.isEmpty(phoneInput.getText().toString())) {
                loginRegisterButton.setEnabled(true);
            } else if (StringUtils.isEmpty(emailInput.getText().toString())) {
                loginRegisterButton.setEnabled(false);
            } else {
                loginRegisterButton.setEnabled(true);
            }
            handler.removeCallbacks(lookupRunnable);
            if (StringUtils.isEmpty(emailInput.getText().toString()) && (StringUtils.isEmpty(countryCodeInput.getText().toString()) || StringUtils.isEmpty(phoneInput.getText().toString()))) {
                if (!StringUtils.isEmpty(emailInput.getText().toString()) && StringUtils.isValidEmail(emailInput.getText().toString())) {
                    return;
                }
                passwordContainer.setVisibility(View.GONE);
                passwordHint.setVisibility(View.GONE);
                return;
            }
            handler.postDelayed(lookupRunnable, 1000L);
        }
    }

    private void setupPasswordFocus() {
        View.OnFocusChangeListener passwordFocusChanged = AdAddContactActivity.this::onPasswordFocusChanged;
        passwordInput.setOnFocusChangeListener(passwordFocusChanged);
    }

    /**
     * Posting defers the scroll until after the focus change has been laid out.
     */
    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            scrollView.post(AdAddContactActivity.this::scrollPasswordIntoView);
        }
    }

    private void scrollPasswordIntoView() {
        scrollView.smoothScrollTo(0, scrollView.getBottom());
    }

    /**
     * Sends nothing when both values are empty. The reply reaches onCallObtained under
     * SERVICE_CHECK_REGISTER, which sets accountExists and lookupUser.
     */
    private void checkRegister(String email, String phone) {
        if (!StringUtils.isEmpty(email) || !StringUtils.isEmpty(phone)) {
            new CachedCallService<>(new RegisterCheckParser()).executeAsync(new RegisterCheckRequest(email, phone), AdAddContactActivity.this);
        }
    }

    /**
     * Each clickable span covers the text just appended: its start is the current length minus
     * that text's length. With an 11-character prefix and an 8-character terms label, the span
     * runs from 11 to 19. LinkMovementMethod is what lets the spans receive taps.
     */
    private void setTermsText(TextView textView) {
        SpannableStringBuilder registryString = new SpannableStringBuilder(ResourceUtils.getString(R.string.TR_ACEPTO_LAS) + " ");
        registryString.append(ResourceUtils.getString(R.string.TR_TERMINOS));
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // The terms link and the privacy link open the same screen with the same argument.
                LaunchUtils.launchAcercaActivity(AdAddContactActivity.this, 0);
            }
        };
        registryString.setSpan(cs, registryString.length() - ResourceUtils.getString(R.string.TR_TERMINOS).length(), registryString.length(), 0);
        registryString.append(" ").append(ResourceUtils.getString(R.string.TR_Y)).append(" ");
        registryString.append(ResourceUtils.getString(R.string.TR_POLITICAS));
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                LaunchUtils.launchAcercaActivity(AdAddContactActivity.this, 0);
            }
        };
        registryString.setSpan(privacy, registryString.length() - ResourceUtils.getString(R.string.TR_POLITICAS).length(), registryString.length(), 0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(registryString, TextView.BufferType.SPANNABLE);
    }

    //-----------MenuOptions-----------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes without a result, so in add mode the caller gets no contact values.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * When online, it shows progress and requests the fieldset with the default cache lifetime;
     * the reply arrives as SERVICE_GET_AD_CONTACT. When offline, a dialog's retry button dismisses
     * it and calls this method again, as often as needed.
     */
    private void loadAdFieldset() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);

            CachedCallService<AdFieldsetParser> cachedCallService = new CachedCallService<>(new AdFieldsetParser());
            cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            cachedCallService.executeAsync(new AdContactFieldsetRequest(fieldsetType), this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener((v) -> {
                dialog.dismiss();
                loadAdFieldset();
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    /**
     * The method clears fieldViews and the main container first, so the reload after login does
     * not duplicate entries. In edit mode, values stored on the ad prefill the fields. Required
     * fields go into the main container; optional ones get views only in edit mode, in the
     * more-info section.
     */
    private void buildFields(ArrayList<AdField> contactFields) {
        fieldViews.clear();

        descriptionContainer.removeAllViews();

        for (AdField field : contactFields) {
            if (editMode && editAd != null && editAd.hasFieldset(field.getName())) {
                // Checkbox fields take a list of selected values, other fields take a single
                // string.
                if (field.isCheckboxType()) {
                    field.setSelectedChoicesValues(editAd.getFieldsetStringList(field.getName()));
                } else {
                    field.setValue(editAd.getFieldsetString(field.getName()));
                }
            }
            if (field.isRequired()) {
                // User defaults fill a required field only when it is still empty after the edit
                // prefill, so values stored on the ad win.
                if ("f_contact".equals(field.getName()) && StringUtils.isEmpty(field.getValue()) && LoginUtils.getInstance().isLoged()) {
                    User currentUser = LoginUtils.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        field.setValue(currentUser.getFullName());
                    }
                } else if ("f_email".equals(field.getName()) && StringUtils.isEmpty(field.getValue()) && LoginUtils.getInstance().isLoged()) {
                    if (!field.hasChoices() && !socialLogin) {
                        // The alert is shown only when the email field has no choices and the
                        // login was not through Facebook, Google or the guest submit path.
                        DialogUtils.showAlerts(this, true);
                    }
                    User currentUser = LoginUtils.getInstance().getCurrentUser();
                    if (currentUser != null) {
                        field.setValue(currentUser.getEmail());
                    }
                } else if ("f_phone".equals(field.getName()) && StringUtils.isEmpty(field.getValue()) && LoginUtils.getInstance().isLoged()) {
                    User currentUser = LoginUtils.getInstance().getCurrentUser();
                    if (currentUser != null && !currentUser.getPhone().isEmpty()) {
                        // Spaces are stripped from the user's stored phone, so "001 234" becomes
                        // "001234".
                        field.setValue(currentUser.getPhone().replace(" ", ""));
                    }
                }
                AdFieldView adFieldView = new AdFieldView(descriptionContainer, field);
                adFieldView.setValidityListener(this);
                if ("f_email".equals(field.getName()) || "f_phone".equals(field.getName())) {
                    // Only the email and phone views report input events back to this activity.
                    adFieldView.setInputListener(this);
                }
                // Keyed by field name, so a later field with the same name replaces the earlier
                // map entry.
                fieldViews.put(field.getName(), adFieldView);
            } else {
                // On Add mode: More info section doesnt appear
                if (editMode) {
                    AdFieldView adFieldView = new AdFieldView(moreInfoContainer, field);
                    adFieldView.setValidityListener(this);
                    fieldViews.put(field.getName(), adFieldView);
                }
            }
        }

        if (editMode) {
            moreInfoCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks views in insertion order and shows each view's message, where an empty message clears
     * the error. It stops at the first error, so later fields keep their previous error state. It
     * returns true when the last message checked is empty, and also when there are no views.
     */
    private boolean validateFields() {
        String errorMessage = null;
        Set<String> keySet = fieldViews.keySet();
        for (String key : keySet) {
            AdFieldView adFieldView = fieldViews.get(key);
            errorMessage = adFieldView.getCheckedItem();
            adFieldView.showError(errorMessage);
            if (!StringUtils.isEmpty(errorMessage)) {
                break;
            }
        }
        return StringUtils.isEmpty(errorMessage);
    }

    /**
     * Posts the collected fields with setContactTest, under the ad's or the category's slug; the
     * reply arrives as SERVICE_POST_AD. The parser is the one from the post package, not the
     * imported fieldset parser. Offline, a dialog retries the call.
     */
    private void submitAd() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);

            CachedCallService<?> cachedCallService = new CachedCallService<>(new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser());
            cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            PostAdRequest addAdRequest = new PostAdRequest();
            // In edit mode the slug comes from editAd, otherwise from category; readIntent set the
            // matching one.
            addAdRequest.setCategory(editMode ? editAd.getCategorySlug() : category.getSlug());
            addAdRequest.setFields(collectContactFields());
            addAdRequest.setContactTest();
            cachedCallService.executeAsync(addAdRequest, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener((v) -> {
                dialog.dismiss();
                submitAd();
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    /**
     * A draft first fetches its plans and is published with the first one. Any other ad is saved
     * with an edit request whose reply reaches onCallObtained as SERVICE_EDIT_AD. The draft path
     * uses its own listener, so its errors do not reach showServiceError.
     */
    private void saveEditedAd(final ArrayList<AdField> contacFields) {
        AnalyticsTracker.getInstance().trackEvent("EDIT", "EDIT_CONTACT",
                StringUtils.valueOf(editAd.getId()));

        showProgressDialog(false);

        if (editAd.isDraft()) {
            // Si esta en borrador primero debemos obtener sus planes
            CachedCallService<AdPlansParser> cachedCallService = new CachedCallService<>(new AdPlansParser());
            cachedCallService.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            cachedCallService.executeAsync(new AdPlanRequest(editAd.getCategorySlug(), editAd.getId()), new CallListener() {
                @Override
                public void onCallObtained(String tag, ServiceResponse response) {
                    runOnUiThread(() -> handleResponse(response, contacFields));
                }

                @Override
                public void onError(ServiceError error) {
                    runOnUiThread(() -> handleError(error));
                }

                private void handleResponse(ServiceResponse response, ArrayList<AdField> contacFields) {
                    AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_EXTEND_PLAN_FROM_EDIT",
                            StringUtils.valueOf(editAd.getId()));
                    hideProgressDialog();
                    if (response.isSuccess() && response instanceof AdPlanResponse) {
                        ArrayList<AdPlan> planesDisponibles = ((AdPlanResponse) response).getPlans();
                        // Only the first plan is used; an empty list or a null first entry shows
                        // an error, and the activity stays open.
                        if (planesDisponibles != null && !planesDisponibles.isEmpty() && planesDisponibles.get(0) != null) {
                            publishDraft(contacFields, planesDisponibles.get(0));
                        } else {
                            DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                        }
                    } else {
                        DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }
                }

                // A null error or an empty message falls back to the generic text; unlike
                // showServiceError, this dialog leaves the activity open.
                private void handleError(ServiceError error) {
                    hideProgressDialog();
                    if(error == null || StringUtils.isEmpty(error.getMessage())){
                        DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                    }
                    else{
                        DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
                    }

                }

            });
        } else {
            EditAdRequest editAdRequest = new EditAdRequest(editAd);
            editAdRequest.putFields(contacFields);
            editAdRequest.setPositionIds(editAd, null, null, true);
            new CachedCallService<>(new AdParser()).executeAsync(editAdRequest, this);
        }
    }

    /**
     * Publishes the draft using the chosen plan's identifier, with a dedicated listener. On
     * success, a pending ad opens the payment screen first; every success then broadcasts the
     * redraw action with the ad and finishes. The analytics event is sent before success is
     * checked.
     */
    private void publishDraft(final ArrayList<AdField> contacFields, AdPlan plan) {
        showProgressDialog(false);
        EditAdRequest editAdRequest = new EditAdRequest(editAd);
        editAdRequest.setPositionIds(editAd, plan.getPlan(), null, true);
        editAdRequest.putFields(contacFields);
        new CachedCallService<>(new AdParser()).executeAsync(editAdRequest, new CallListener() {
            @Override
            public void onCallObtained(String tag, ServiceResponse response) {
                runOnUiThread(() -> handleResponse(response));
            }

            @Override
            public void onError(ServiceError error) {
                runOnUiThread(()->handleError(error));
            }

            private void handleResponse(ServiceResponse response) {
                AnalyticsTracker.getInstance().trackEvent("USER", "USER_AD_PUBLISH_FROM_DRAFT",
                        StringUtils.valueOf(editAd.getId()));
                hideProgressDialog();
                if (response.isSuccess() && response instanceof AdResult) {
                    Ad ad = ((AdResult) response).getAd();
                    if (ad.isPending()) {
                        LaunchUtils.launchPaymentResumeMethodsActivity(AdAddContactActivity.this, ad.getPendingItems(), ad, false, false, false, editMode);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH");
                    intent.putExtra("AD", ad);
                    sendBroadcast(intent);
                    finish();
                } else {
                    // On failure the server's message is shown, or the update-error text when
                    // there is none.
                    DialogUtils.showErrorDialog(AdAddContactActivity.this, null, response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
                }
            }

            private void handleError(ServiceError error) {
                hideProgressDialog();
                if(error == null || StringUtils.isEmpty(error.getMessage())){
                    DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
                }else{
                    DialogUtils.showErrorDialog(AdAddContactActivity.this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
                }
            }
        });
    }

    /**
     * When the caller supplied values, they are returned as they are. Otherwise the list is filled
     * once from the views in insertion order, and later calls return that same list without
     * reading the views again.
     */
    private ArrayList<AdField> collectContactFields() {
        if (contactFields == null) {
            contactFields = new ArrayList<>();
        }
        if (contactFields.isEmpty()) {
            Set<String> keySet = fieldViews.keySet();
            for (String key : keySet) {
                AdFieldView adFieldView = fieldViews.get(key);
                contactFields.add(adFieldView.getField());
            }
        }
        return contactFields;
    }

    /**
     * In add mode the list goes back under the same extra key that readIntent reads, so opening
     * this screen again with it skips the fieldset fetch.
     */
    private void onContactDone() {
        if (editMode) {
            saveEditedAd(collectContactFields());
        } else {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_KEY_INTENT_ADD_CONTACT_VALUES", collectContactFields());

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    /**
     * These replies may arrive off the main thread, so UI work is posted with runOnUiThread. The
     * register-check state and the JWT sign-in are handled directly on the calling thread.
     */
    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("SERVICE_GET_AD_CONTACT".equals(tag)) {
            runOnUiThread(() -> onAdFieldsetLoaded(response));
        } else if ("SERVICE_EDIT_AD".equals(tag)) {
            runOnUiThread(() -> onAdEdited(response));
        } else if ("SERVICE_POST_AD".equals(tag)) {
            runOnUiThread(() -> onAdPosted(response));
        } else if ("SERVICE_CHECK_REGISTER".equals(tag)) {
            // Replies of another type under this tag are ignored.
            if (response instanceof RegisterCheckResult) {
                RegisterCheckResult registerCheckResult = (RegisterCheckResult) response;
                if (response.isSuccess()) {
                    // True means an account already exists, so submitAccount will log in rather
                    // than sign up.
                    accountExists = ((RegisterCheckResult) response).getResult();
                    if(!StringUtils.isEmpty(registerCheckResult.getEmail())) {
                        lookupUser = registerCheckResult.getEmail();
                    } else if(!StringUtils.isEmpty(registerCheckResult.getMobile())) {
                        lookupUser = registerCheckResult.getMobile();
                    }
                    runOnUiThread(() -> showRegisterCheckResult(registerCheckResult));
                } else {
                    accountExists = false;
                    lookupUser = null;
                    // lookupUser is cleared, so a later submitAccount sends a sign-up with a null
                    // login name.
                    runOnUiThread(() -> showRegisterError(response));
                }
            }
        } else if ("SERVICE_LOGIN".equals(tag)
                || "SERVICE_FACEBOOK_LOGIN".equals(tag)
                || "SERVICE_GOOGLE_LOGIN".equals(tag)
                || "SERVICE_POST_USER".equals(tag)) {
            runOnUiThread(() -> onLoginResult(response, tag));
        } else if ("SERVICE_GET_JWT".equals(tag)) {
            if (response.isSuccess()) {
                jwtReady = true;
                // The cast assumes a successful reply is a JwtResult. The saved token is used to
                // sign in, and onUserChanged then reloads the fieldset.
                authManager.saveToken(((JwtResult) response).getToken());
                authManager.signInWithStoredToken();
            } else {
                // The failure dialog finishes the activity once closed.
                runOnUiThread(() -> DialogUtils.showErrorDialogWithActivityToFinish(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
            }
        }
    }

    /**
     * After a login, socialLogin is true, so the ad is posted right away with the rebuilt,
     * user-prefilled fields, without validateFields. On failure, the dialog finishes the activity.
     */
    private void onAdFieldsetLoaded(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess() && response instanceof AdFieldsetResult) {
            buildFields(((AdFieldsetResult) response).getFields());
            if (socialLogin) {
                submitAd();
            }
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(
                    this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    private void onAdEdited(ServiceResponse response) {
        dismissProgressDialog();

        if (response.isSuccess()) {
            // A successful reply is assumed to be an AdResult.
            Ad ad = ((AdResult) response).getAd();
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_ANUNCIO_EDITADO_CORRECTAMENTE), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction("com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH");
            intent.putExtra("AD", ad);
            // The broadcast carries the updated ad so that other screens can redraw it before this
            // one finishes. On failure the screen stays open.
            sendBroadcast(intent);
            finish();
        } else {
            DialogUtils.showErrorDialog(
                    this,
                    null,
                    response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));
        }
    }

    /**
     * On failure, server errors are mapped to field views by key, and no general message is shown.
     */
    private void onAdPosted(ServiceResponse response) {
        dismissProgressDialog();
        if (response.isSuccess()) {
            onContactDone();
        } else {
            applyFieldValues(response.getErrors());
        }
    }

    /**
     * Clears the password so one typed for another email or phone is not reused. Shows the
     * server's HTML hint as plain text; an empty hint keeps the previous text.
     */
    private void showRegisterCheckResult(RegisterCheckResult r) {
        passwordInput.setText("");
        passwordContainer.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();
        if (!StringUtils.isEmpty(r.getText())) {
            passwordHint.setText(Html.fromHtml(r.getText()).toString().trim());
        }
        passwordHint.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the password input and shows the server's error in the hint line.
     */
    private void showRegisterError(ServiceResponse response) {
        passwordContainer.setVisibility(View.GONE);
        passwordHint.setVisibility(View.VISIBLE);
        passwordHint.setText(response.getErrorMessage());
    }

    /**
     * On success the user is stored even when null. Only a plain login is tracked as a login;
     * Facebook, Google and sign-up are all tracked as registrations. The provider's session is
     * then stored and a JWT requested. On failure, errors for four known keys are set on the
     * inputs, the last one handled takes focus, other keys are not shown, and a missing error map
     * shows the general message instead.
     */
    private void onLoginResult(ServiceResponse response, String tag) {
        dismissProgressDialog();

        if (response.isSuccess() && response instanceof UserResult) {
            User user = ((UserResult) response).getUser();
            LoginUtils.getInstance().setCurrentUser(user);
            if (user != null) {
                AnalyticsTracker.getInstance().trackEvent("USER", "SERVICE_LOGIN".equals(tag) ? "USER_LOGIN_FROM_AD_CONTACT" : "USER_REGISTER_FROM_AD_CONTACT",
                        StringUtils.valueOf(user.getId()));
            }
            if ("SERVICE_FACEBOOK_LOGIN".equals(tag)) {
                LoginUtils.getInstance().loginWithUserFacebook(facebookToken);
            } else if ("SERVICE_GOOGLE_LOGIN".equals(tag)) {
                LoginUtils.getInstance().loginWithUserGoogle();
            } else {
                // Covers both password login and sign-up, using the credentials saved in
                // submitAccount.
                LoginUtils.getInstance().loginWithUser(loginUser, loginPassword);
            }
            savedFieldViews = new HashMap<>();
            savedFieldViews.putAll(fieldViews);
            requestJwt();
        } else {
            Map<String, String> errors = response.getErrors();
            if (errors != null) {
                for (String k : errors.keySet()) {
                    String v = errors.get(k);
                    switch (k) {
                        case "email":
                            emailInput.setError(v);
                            emailInput.requestFocus();
                            break;
                        case "password":
                            passwordInput.setError(v);
                            passwordInput.requestFocus();
                            break;
                        case "uf_fname":
                            nameInput.setError(v);
                            nameInput.requestFocus();
                            break;
                        case "uf_phone":
                            phoneInput.setError(v);
                            phoneInput.requestFocus();
                            break;
                    }
                }
            } else {
                DialogUtils.showErrorDialog(this, null, response.getErrorMessage());
            }
        }
    }

    /**
     * The reply arrives as SERVICE_GET_JWT. Offline, a dialog's retry button calls this method
     * again.
     */
    private void requestJwt() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            JwtRequest jwtRequest = new JwtRequest();
            new CachedCallService<>(new JwtParser()).executeAsync(jwtRequest, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener((v) -> {
                dialog.dismiss();
                requestJwt();
            });
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    /**
     * For each server error, the view with the same key shows its message; errors without a
     * matching view are dropped, and a null map does nothing.
     */
    private void applyFieldValues(HashMap<String, String> fv) {
        if (fv != null) {
            for (Map.Entry<String, String> itemFv : fv.entrySet()) {
                String field_error_key = itemFv.getKey();
                String error_message = itemFv.getValue();
                Set<String> keySet = fieldViews.keySet();
                for (String key : keySet) {
                    if (key.equals(field_error_key)) {
                        AdFieldView adFieldView = fieldViews.get(key);
                        adFieldView.showError(error_message);
                    }
                }
            }
        }
    }

    /**
     * Shared by every request sent with this activity as listener, so a failed fieldset load,
     * post, edit, register check, login or JWT call ends in a dialog that finishes the activity.
     */
    @Override
    public void onError(ServiceError error) {
        runOnUiThread(() -> showServiceError(error));
    }

    private void showServiceError(ServiceError error) {
        dismissProgressDialog();
        // A null error or an empty message falls back to the generic information error.
        if(error == null || StringUtils.isEmpty(error.getMessage())){
        DialogUtils.showErrorDialogWithActivityToFinish(
                this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }else{
            DialogUtils.showErrorDialogWithActivityToFinish(
                    this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onValidityChanged(boolean valid) {
        if (valid && !LoginUtils.getInstance().isLoged()) {
            AdFieldView adFieldView = fieldViews.get("custom_passwd");
        }
    }

    @Override
    public void onLookupText(String text) {
        if (fieldViews.containsKey("custom_passwd")) {
            AdFieldView adFieldView = fieldViews.get("custom_passwd");
        }
    }

    /**
     * Only applies when the fieldset has a "custom_passwd" field. The password group is hidden
     * while the user types, or when that view's register message is empty or not a valid email.
     */
    @Override
    public void onUserTyping(boolean typing) {
        if (fieldViews.containsKey("custom_passwd")) {
            AdFieldView adFieldView = fieldViews.get("custom_passwd");

            if (typing || StringUtils.isEmpty(adFieldView.getRegisterMessage()) || !StringUtils.isValidEmail(adFieldView.getRegisterMessage())) {
                adFieldView.hidePasswordGroup();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    /**
     * AuthManager reports user changes only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        authManager.startListening();
    }

    @Override
    public void onStop() {
        authManager.stopListening();
        super.onStop();
    }

    /**
     * The fieldset reloads only after this session's JWT arrived and a user was stored, both of
     * which the login path sets. onAdFieldsetLoaded then posts the ad, because socialLogin is set.
     */
    @Override
    public void onUserChanged(FirebaseUser user) {
        if (user != null && jwtReady && LoginUtils.getInstance().getCurrentUser() != null) {
            loadAdFieldset();
        }
    }
}

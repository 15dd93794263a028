/*
 * Drives the login, registration, password-recovery, social-login and logout screens through the
 * host helper of AppTestCase. Each test first opens the profile tab from a launcher start, then
 * types into the login or register page and taps its buttons. host.waitFor blocks until
 * asynchronous server or Firebase work shows its result. Results are read from the LoginUtils and
 * AppPreferences singletons, from the texts of the open dialogs, from the Mailbox helper and, for
 * logout, from Firebase and the local server directly. The helpers build on one another, so login
 * and register need openLogin to have run.
 */
package com.renvarix.encuentra24.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.model.ChatPresence;
import com.renvarix.encuentra24.profile.EditProfileActivity;
import com.renvarix.encuentra24.profile.ProfileFragment;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.renvarix.encuentra24.testing.Mailbox;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in, register, recover and reset the password, social logins, log out. */
public class LoginTest extends AppTestCase {

    /** The app from its launcher, Panamá chosen, then the bottom bar's "Profile": log in / register. */
    private void openLogin() {
        // Starts with a launcher intent, as from the home screen, so the country choice comes
        // first.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Panamá");
        // Opens the profile tab by its label. When no one is logged in, the tab shows the login
        // and register pages.
        host.tapText(text(R.string.TR_PERFIL));
    }

    /**
     * Reads strings from the top activity's resources, so the labels and messages follow the app's
     * language rather than fixed text.
     */
    private String text(int id) {
        return host.top().getString(id);
    }

    /** The view of the section's page of this kind (login or register). */
    private View page(Class<? extends Fragment> type) {
        // The login and register pages are children of the fragment tagged "SECTION". The first
        // child of the requested class wins. If there is none, the test fails with its name.
        Fragment section = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("SECTION");
        for (Fragment child : section.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return child.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * settle lets the work posted by the click run before the next step looks at the screen.
     */
    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The SECTION fragment being replaced by ProfileFragment marks a finished login or
     * registration.
     */
    private void waitForProfile() {
        host.waitFor("the profile section", () -> ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("SECTION") instanceof ProfileFragment);
    }

    private void login(String user, String password) {
        View login = page(LoginFragment.class);
        type(login, R.id.edittext_login_email, user);
        type(login, R.id.edittext_login_password, password);
        tap(login, R.id.btn_login_login);
    }

    @Test
    public void logInWithEmailKeepsAndSendsTheSession() {
        openLogin();

        login("ana@example.com", "secreto1");

        waitForProfile();
        // The session keeps the user and the typed password. The chat sign-in happens later, so it
        // is waited for separately.
        assertEquals(501, LoginUtils.getInstance().getCurrentUser().getId());
        assertEquals("secreto1", LoginUtils.getInstance().getUserPassword());
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String session = LoginUtils.getInstance().getSessionToken();
        // The upgrade-account URL of the selected country carries the session token as
        // apploginhash.
        assertTrue(AppPreferences.getInstance().getSelectedCountry().getUpgradeAccountUrl().endsWith("?apploginhash=" + session));
    }

    @Test
    public void logInChecksTheFieldsAndShowsTheServersAnswer() {
        openLogin();
        View login = page(LoginFragment.class);

        // Tapping with both fields empty shows one dialog text that lists both messages, each
        // ending in a newline.
        tap(login, R.id.btn_login_login);
        List<String> dialog = host.windowTexts();
        assertTrue(dialog.toString(), dialog.contains(text(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL_O_TELEFONO) + "\n"
                + text(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA) + "\n"));
        host.tapText(text(R.string.TR_ACEPTAR));

        type(login, R.id.edittext_login_email, "ana@");
        // With only a malformed email typed and the password still empty, the button is disabled.
        // Typing the password enables it, and the malformed email then gets its own message.
        assertFalse(login.findViewById(R.id.btn_login_login).isEnabled());
        type(login, R.id.edittext_login_password, "secreto1");
        tap(login, R.id.btn_login_login);
        assertTrue(host.windowTexts().contains(text(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO) + "\n"));
        host.tapText(text(R.string.TR_ACEPTAR));

        login("ana@example.com", "otra");
        // The server's wrong-password text is shown as is, and no user is stored.
        host.waitFor("the server's answer", () -> host.windowTexts().contains("La contraseña no es correcta"));
        assertNull(LoginUtils.getInstance().getCurrentUser());
    }

    @Test
    public void logInWithTheMobileNumberAddsTheCountryPrefix() {
        openLogin();

        login("61234567", "secreto1");

        waitForProfile();
        // The number 61234567 is stored with the country prefix 00507 as the user's login.
        assertEquals("0050761234567", LoginUtils.getInstance().getUserEmail());
    }

    /**
     * The register page's submit button uses the same id as the login button.
     */
    private void register(String name, String email, String password, String countryCode, String phone) {
        View register = page(RegisterFragment.class);
        type(register, R.id.edittext_registry_username, name);
        type(register, R.id.edittext_registry_email, email);
        type(register, R.id.edittext_registry_password, password);
        type(register, R.id.edittext_registry_countrycode, countryCode);
        type(register, R.id.edittext_registry_phone, phone);
        tap(register, R.id.btn_login_login);
    }

    @Test
    public void registerANewAccount() {
        openLogin();
        host.tapText(text(R.string.TR_NUEVO_USUARIO));

        register("Marta", "marta@example.com", "clave123", "00507", "61112222");

        waitForProfile();
        assertEquals("marta@example.com", LoginUtils.getInstance().getCurrentUser().getEmail());
        assertEquals("marta@example.com", LoginUtils.getInstance().getUserEmail());
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    @Test
    public void registerChecksTheFieldsAndShowsTheServersErrors() {
        openLogin();

        // Every field is invalid. One dialog text lists the five messages in the order phone,
        // email, country code, password, name, which is not the order of the fields, so the
        // assertion depends on that order.
        register("", "marta@", "", "507", "");
        assertTrue(host.windowTexts().contains(text(R.string.TR_DEBES_INTRODUR_UN_TELEFONO) + "\n"
                + text(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO) + "\n" + text(R.string.TR_ERROR_FIELD_BAD_COUNTRY_PHONE) + "\n"
                + text(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA) + "\n" + text(R.string.TR_DEBES_INTRODUR_UN_NOMBRE_DE_USUARIO) + "\n"));
        host.tapText(text(R.string.TR_ACEPTAR));

        // Valid fields but an address that already exists: the server's error is shown and no one
        // is logged in.
        register("Ana", "ana@example.com", "clave123", "00507", "61112222");
        host.waitFor("the server's error", () -> host.windowTexts().contains("Ya existe una cuenta con este e-mail"));
        assertNull(LoginUtils.getInstance().getCurrentUser());
    }

    /** Types into the showing input dialog and accepts it. */
    private void answerDialog(String input) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(input);
        // The latest dialog must be a MaterialDialog with an input field, or the cast fails.
        host.tapText(text(R.string.TR_ACEPTAR));
    }

    @Test
    public void recoverThePasswordOrClaimAnOldAccount() throws Exception {
        openLogin();

        host.tapText(text(R.string.TR_OLVIDASTE_TU_CONTRASENA));
        // Text without an address is refused locally, before any request is sent.
        answerDialog("nadie");
        assertTrue(host.windowTexts().contains(text(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL)));
        host.tapText(text(R.string.TR_ACEPTAR));

        // The recovery link whose text comes from preferences accepts a mobile number. The mail it
        // triggers goes to ana and links to a reset for account 501.
        host.tapText(AppPreferences.getInstance().getFeatureOlxText());
        answerDialog("61234567");
        host.waitFor("the confirmation", () -> host.windowTexts().contains(text(R.string.TR_RECOVER_PASSWORD_MOBILE_OK)));
        assertTrue(Mailbox.newestLink(baseUrl, "ana@example.com", "secreto1").contains("/user/resetpassword?id=501&"));
    }

    @Test
    public void resetThePasswordFromTheMailedLink() throws Exception {
        openLogin();
        host.tapText(text(R.string.TR_OLVIDASTE_TU_CONTRASENA));
        answerDialog("ana@example.com");
        host.waitFor("the confirmation", () -> host.windowTexts().contains(text(R.string.TR_RECOVER_PASSWORD_OK)));
        String link = Mailbox.newestLink(baseUrl, "ana@example.com", "secreto1");

        // The mailed link is opened as a VIEW intent to SplashActivity, which shows the
        // new-password form in a dialog.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        host.waitFor("the new password form", () -> host.windowTexts().contains(text(R.string.TR_RESTABLECER_CONTRASEÑA)));
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        type(form, R.id.et_new_password, "nueva123");
        type(form, R.id.et_new_password_bis, "nueva124");
        host.tapText(text(R.string.TR_ACEPTAR));
        // Mismatched passwords set an error on the first field and keep the form open. Only
        // matching ones are sent.
        assertEquals(text(R.string.TR_CONTRASEÑAS_NO_COINCIDEN), ((EditText) form.findViewById(R.id.et_new_password)).getError());
        type(form, R.id.et_new_password_bis, "nueva123");
        host.tapText(text(R.string.TR_ACEPTAR));
        host.waitFor("the confirmation", () -> host.windowTexts().contains(text(R.string.TR_CONTRASEÑA_RESTABLECIDA)));
        host.tapText(text(R.string.TR_ACEPTAR));

        // The reset password works at the login page, which is still showing.
        login("ana@example.com", "nueva123");
        waitForProfile();
    }

    @Test
    public void resetLinkThatFailsOrIsForAnotherAccount() throws Exception {
        openLogin();
        host.tapText(text(R.string.TR_OLVIDASTE_TU_CONTRASENA));
        answerDialog("ana@example.com");
        String link = Mailbox.newestLink(baseUrl, "ana@example.com", "secreto1");

        // Replacing tk with a wrong value makes the server refuse the reset, shown as an expired
        // link.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.replaceAll("tk=[^&]*", "tk=otro"))));
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        type(form, R.id.et_new_password, "nueva123");
        type(form, R.id.et_new_password_bis, "nueva123");
        host.tapText(text(R.string.TR_ACEPTAR));
        host.waitFor("the failure", () -> host.windowTexts().contains(text(R.string.TR_ENLACE_EXPIRADO)));
        host.tapText(text(R.string.TR_ACEPTAR));

        host.tapText(text(R.string.TR_PERFIL));
        login("lucia@example.com", "secreto1");
        waitForProfile();
        // While another account is logged in, the valid link for ana is not used. A notice about
        // the other session is shown instead.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        host.waitFor("the notice", () -> host.windowTexts().contains(text(R.string.TR_SESION_INICIADA_CON_OTRA_CUENTA)));
    }

    @Test
    public void logInWithGoogle() {
        // Stubs the Google sign-in activity so it returns the chosen account name.
        host.answer("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                request -> new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pedro@example.com"));
        openLogin();

        tap(page(LoginFragment.class), R.id.btn_google_login);

        waitForProfile();
        assertTrue(LoginUtils.getInstance().isGoogleLogin());
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // After a Google login, a prompt to complete the profile leads to EditProfileActivity.
        host.tapText(text(R.string.TR_NOS_GUSTARIA_SABER_MAS));
        host.tapText(text(R.string.TR_ACEPTAR));
        assertTrue(host.top() instanceof EditProfileActivity);
    }

    @Test
    public void registerWithGoogleAndCancelIt() {
        // An empty result is treated as a cancel: no user is stored and no unexpected-error dialog
        // appears.
        host.answer("com.google.android.gms.auth.GOOGLE_SIGN_IN", request -> new Intent());
        openLogin();
        tap(page(RegisterFragment.class), R.id.btn_google_login);
        assertNull(LoginUtils.getInstance().getCurrentUser());
        assertFalse(host.windowTexts().contains(text(R.string.TR_ERROR_INESPERADO)));

        host.answer("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                request -> new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pedro@example.com"));
        tap(page(RegisterFragment.class), R.id.btn_google_login);
        waitForProfile();
    }

    @Test
    public void logInWithFacebook() {
        openLogin();

        // No result is stubbed for Facebook. The login still completes and is flagged as a
        // Facebook login.
        tap(page(LoginFragment.class), R.id.btn_facebook_login);

        waitForProfile();
        assertTrue(LoginUtils.getInstance().isFacebookLogin());
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    @Test
    public void logOutEndsTheSessionEverywhere() throws Exception {
        openLogin();
        login("ana@example.com", "secreto1");
        waitForProfile();
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String session = LoginUtils.getInstance().getSessionToken();
        Activity main = host.top();

        // The settings button is found through the main activity's decor view, because it is not
        // on a section page.
        tap(main.getWindow().getDecorView(), R.id.ibtn_profile_settings);
        host.tapText(text(R.string.TR_CERRAR_SESION));

        // Logout restarts the app, so a new main activity instance must replace the one captured
        // above.
        host.waitFor("the restarted app", () -> host.top() instanceof Encuentra24MainActivity && host.top() != main);
        assertFalse(LoginUtils.getInstance().isLoged());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppPreferences.getInstance().getJwtToken());
        // A one-element array carries the value out of the listener callback, and waitFor polls it
        // until the data arrives.
        DataSnapshot[] presence = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("chat/v1_user/501/presence").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                presence[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        host.waitFor("the presence", () -> presence[0] != null);
        // The chat presence of user 501 is reset to offline (0).
        assertEquals(0, presence[0].getValue(ChatPresence.class).getIsOnline());
        // Calls the server directly with the old session hash. The error status shows that logout
        // ended the session on the server too, not only in the app.
        String user = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + "/api.php/v1/user?apploginhash=" + session)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(user, user.contains("\"status\":\"error\""));
    }
}

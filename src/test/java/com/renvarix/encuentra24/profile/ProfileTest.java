/*
 * Drives the profile screens through Robolectric and the shared host helper, against the local API
 * server and its test accounts. Almost every test starts with openProfile. It launches the app
 * from the launcher and picks a country, stores a login through LoginUtils, and relaunches so the
 * app starts signed in. It then waits for the FirebaseAuth user and opens the profile section.
 * Private helpers find views by id, by row text or by dialog hint, and throw AssertionError when
 * nothing matches. Results are checked through visible texts, the latest toast, the activity on
 * top and the user stored in LoginUtils. Mailbox reads confirmation codes and links from mail kept
 * under baseUrl.
 */
package com.renvarix.encuentra24.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.activities.AcercaActivity;
import com.renvarix.encuentra24.activities.ContactActivity;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SelectCountryActivity;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.renvarix.encuentra24.testing.Mailbox;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile dashboard, editing the profile, password, phones, e-mails, subscriptions, settings. */
public class ProfileTest extends AppTestCase {

    /** Ana's stored login restored at the start (as after an earlier login), then "Profile". */
    private void openProfile() {
        // Uses the default test account, whose password is the same as the other accounts'.
        openProfile("ana@example.com");
    }

    private void openProfile(String email) {
        // The first launch is used only to choose the country.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Panamá");
        // Stores the login directly instead of going through the login screens.
        LoginUtils.getInstance().loginWithUser(email, "secreto1");
        // The second launch starts with the stored login in place.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The profile is opened only after FirebaseAuth has a current user from the chat sign-in.
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        host.tapText(text(R.string.TR_PERFIL));
        // The profile section counts as open once the fragment under the tag "SECTION" is a
        // ProfileFragment.
        host.waitFor("the profile", () -> ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("SECTION") instanceof ProfileFragment);
    }

    private String text(int id) {
        return host.top().getString(id);
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        // settle after the click lets the work posted by the click run before the test goes on.
        host.top().findViewById(id).performClick();
        host.settle();
    }

    private void openEditProfile() {
        openProfile();
        tap(R.id.ibtn_profile_edit);
        // The first name showing means the user's data has loaded into the fields.
        host.waitFor("the fields", () -> AppHost.visibleTexts(host.top()).contains("Ana"));
    }

    /** Taps the overflow button of the phone or e-mail row showing this text. */
    private void openRowMenu(String rowText) {
        View view = host.top().getWindow().getDecorView();
        // getTouchables collects every touchable view in the window. A row is identified by the
        // tv_phone_email label inside the overflow button's parent.
        for (View row : view.getTouchables()) {
            if (row.getId() == R.id.ibtn_phone_email_overflow
                    && ((TextView) ((View) row.getParent()).findViewById(R.id.tv_phone_email)).getText().toString().equals(rowText)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + rowText);
    }

    /** The field of the dialog on top with this hint. */
    private EditText field(String hint) {
        // Searches only the most recently shown dialog; getFocusables collects its focusable
        // views, the EditTexts among them.
        for (View view : ShadowDialog.getLatestDialog().getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            // String.valueOf turns a missing hint into "null", so such a field never matches a
            // real hint.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private void back() {
        // Calls onBackPressed directly on the top activity, then settles like tap does.
        host.top().onBackPressed();
        host.settle();
    }

    /** The switch of the push-notification row with this title. */
    private SwitchCompat notificationSwitch(String title) {
        LinearLayout rows = host.top().findViewById(R.id.ll_notifications_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // contentEquals compares the title with the CharSequence from getText without
            // converting it first.
            if (title.contentEquals(((TextView) row.findViewById(R.id.tv_notification_title)).getText())) {
                return row.findViewById(R.id.switch_notification);
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void profileDashboard() {
        openProfile();

        // The completion percentage loads after the profile opens, so the test waits for it before
        // reading the texts.
        host.waitFor("the completion", () -> AppHost.visibleTexts(host.top()).contains("50%"));
        List<String> texts = AppHost.visibleTexts(host.top());
        // The expected texts cover the name, the ad total for the country and a count for each ad
        // state.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ana Pérez", "22 anuncios en Panamá",
                "Activos (22)", "Expirados (1)", "Pendientes (1)", "Deshabilitados (1)")));
    }

    @Test
    public void editPersonalDataAndPhoto() throws Exception {
        // Registers a picture and makes every ACTION_PICK intent return it, so choosing the
        // gallery needs no real picker.
        Uri picture = host.addPicture("ana", 0x3366cc);
        host.answer(Intent.ACTION_PICK, request -> new Intent().setData(picture));
        // Storage permission is granted up front, so the gallery path runs without a permission
        // prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openEditProfile();

        // On this screen ad_add_contact_item_text is the first-name field.
        type(host.top().getWindow().getDecorView(), R.id.ad_add_contact_item_text, "Anita");
        tap(R.id.civ_edit_profile_user_photo);
        host.tapText(text(R.string.TR_MI_GALERIA));
        tap(R.id.btn_save_edit_profile);

        host.waitFor("the profile again", () -> AppHost.visibleTexts(host.top()).contains("Anita Pérez"));
        // The new photo must have been uploaded and stored under the avatar path.
        assertTrue(LoginUtils.getInstance().getCurrentUser().getPhoto(), LoginUtils.getInstance().getCurrentUser().getPhoto().matches(".*/img/avatar/u\\d+\\.jpg"));
    }

    @Test
    public void editProfileChecksTheFields() {
        openEditProfile();

        type(host.top().getWindow().getDecorView(), R.id.ad_add_contact_item_text, "");
        // Saving with an empty name shows a required-field toast naming the field, and the editor
        // stays open.
        tap(R.id.btn_save_edit_profile);
        assertEquals(host.top().getString(R.string.TR_ERROR_FIELD_REQUIRED_PLACEHOLDER, "Nombre"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EditProfileActivity);

        tap(R.id.ibtn_edit_profile_edit_company);
        // With only a country code in the phone field, saving shows the bad-country-phone toast,
        // and the company editor stays open.
        type(host.top().getWindow().getDecorView(), R.id.ad_add_description_item_phone_country_code, "507");
        tap(R.id.btn_save_company);
        assertEquals(host.top().getString(R.string.TR_ERROR_FIELD_BAD_COUNTRY_PHONE, "Teléfono"), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EditCompanyActivity);
    }

    @Test
    public void editCompanyAndBusinessImages() throws Exception {
        host.addPicture("shop", 0x33cc33);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Uses a second account that already has a company, since this test edits one.
        openProfile("lucia@example.com");
        tap(R.id.ibtn_profile_edit);
        host.waitFor("the company", () -> AppHost.visibleTexts(host.top()).contains("Gómez Bienes Raíces"));

        Shadows.shadowOf(host.top()).clickMenuItem(R.id.menu_action_edit_photo);
        host.settle();
        tap(R.id.btn_add_photos);
        host.tapText(text(R.string.TR_IMAGEN_DE_GALERIA));
        RecyclerView photos = host.top().findViewById(R.id.recycler_photos);
        // The recycler shows one item once the upload has finished.
        host.waitFor("the uploaded image", () -> photos.getAdapter().getItemCount() == 1);
        tap(R.id.btn_next);

        Uri logo = host.addPicture("logo", 0xcc3333);
        // From here on, gallery picks return the logo picture instead.
        host.answer(Intent.ACTION_PICK, request -> new Intent().setData(logo));
        tap(R.id.ibtn_edit_profile_edit_company);
        host.type("Empresa", "Gómez & Hijos");
        tap(R.id.ll_company_logo);
        host.tapText(text(R.string.TR_IMAGEN_DE_GALERIA));
        tap(R.id.btn_save_company);
        host.waitFor("the new company", () -> AppHost.visibleTexts(host.top()).contains("Gómez & Hijos"));

        tap(R.id.btn_save_edit_profile);
        // Saving the profile goes back to the main activity.
        host.waitFor("the profile again", () -> host.top() instanceof Encuentra24MainActivity);
        User lucia = LoginUtils.getInstance().getCurrentUser();
        // The company name is kept in the user's uf_company field.
        assertEquals("Gómez & Hijos", lucia.getField("uf_company"));
        assertTrue(lucia.getLogo(), lucia.getLogo().matches(".*/img/avatar/u\\d+\\.jpg"));
    }

    @Test
    public void changeThePassword() {
        openEditProfile();

        host.tapText(text(R.string.TR_CAMBIAR_CONTRASEÑA));
        host.type(text(R.string.TR_NUEVA_CONTRASEÑA), "nueva123");
        host.tapText(text(R.string.TR_ACEPTAR));
        // With the current password missing, the error appears on that field and the dialog stays
        // open.
        assertEquals(text(R.string.TR_RELLENE_TODOS_CAMPOS), field(text(R.string.TR_CONTRASEÑA_ACTUAL)).getError());
        host.type(text(R.string.TR_CONTRASEÑA_ACTUAL), "otra");
        host.tapText(text(R.string.TR_ACEPTAR));
        // A wrong current password is checked by the server, whose message appears in a window.
        host.waitFor("the server's answer", () -> host.windowTexts().contains("La contraseña actual no es correcta"));
        host.tapText(text(R.string.TR_ACEPTAR));

        host.tapText(text(R.string.TR_CAMBIAR_CONTRASEÑA));
        host.type(text(R.string.TR_CONTRASEÑA_ACTUAL), "secreto1");
        host.type(text(R.string.TR_NUEVA_CONTRASEÑA), "nueva123");
        host.tapText(text(R.string.TR_ACEPTAR));

        host.waitFor("the confirmation", () -> text(R.string.TR_CONTRASEÑA_CAMBIADA).equals(ShadowToast.getTextOfLatestToast()));
        // LoginUtils keeps the new password, so later stored logins use it.
        assertEquals("nueva123", LoginUtils.getInstance().getUserPassword());
    }

    @Test
    public void managePhones() throws Exception {
        openEditProfile();

        tap(R.id.ibtn_edit_profile_edit_phones);
        host.type(text(R.string.TR_TELEFONO), "61112222");
        host.tapText(text(R.string.TR_AGREGAR));
        // The local number is shown with the +507 prefix and a dash.
        host.waitFor("the new phone", () -> AppHost.visibleTexts(host.top()).contains("+507 6111-2222"));
        assertEquals(text(R.string.TR_CONFIRM_NEW_PHONE), ShadowToast.getTextOfLatestToast());

        openRowMenu("+507 6111-2222");
        host.tapText(text(R.string.TR_CONFIRMAR_TELEFONO));
        // The code is taken from the newest mail; (?s) lets '.' match across line breaks.
        String code = Mailbox.newest(baseUrl, "ana@example.com", "secreto1").replaceAll("(?s).*código es (\\d+).*", "$1");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ad_add_description_item_text)).setText(code);
        // Accepting with the mailed code confirms the phone.
        host.tapText(text(R.string.TR_ACEPTAR));
        host.waitFor("the confirmation", () -> text(R.string.TR_TELEFONO_CONFIRMADO).equals(ShadowToast.getTextOfLatestToast()));

        tap(R.id.ibtn_edit_profile_edit_phones);
        host.type(text(R.string.TR_TELEFONO), "2223355");
        host.tapText(text(R.string.TR_AGREGAR));
        host.waitFor("the second phone", () -> AppHost.visibleTexts(host.top()).contains("+507 222-3355"));
        openRowMenu("+507 222-3355");
        host.tapText(text(R.string.TR_ELIMINAR_TELEFONO));
        // The second tap confirms the deletion.
        host.tapText(text(R.string.TR_ELIMINAR));
        host.waitFor("the phone gone", () -> !AppHost.visibleTexts(host.top()).contains("+507 222-3355"));
        assertEquals(text(R.string.TR_TELEFONO_ELIMINADO_MENSAJE), ShadowToast.getTextOfLatestToast());

        // Tapping a confirmed phone selects it, and saving makes it the default.
        host.tapText("+507 6111-2222");
        tap(R.id.btn_save_edit_profile);
        host.waitFor("the new default", () -> text(R.string.TR_TELEFONO_PRINCIPAL_ESTABLECIDO).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manageEmailAddresses() throws Exception {
        openEditProfile();

        tap(R.id.ibtn_edit_profile_edit_emails);
        host.type(text(R.string.TR_EMAIL), "ana.perez@example.com");
        host.tapText(text(R.string.TR_AGREGAR));
        host.waitFor("the new address", () -> AppHost.visibleTexts(host.top()).contains("ana.perez@example.com"));
        assertEquals(text(R.string.TR_CONFIRM_NEW_EMAIL), ShadowToast.getTextOfLatestToast());

        // The confirmation link from the mail is opened through SplashActivity as a VIEW intent.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Mailbox.newestLink(baseUrl, "ana@example.com", "secreto1"))));
        host.tapText(text(R.string.TR_EMAIL_CONFIRMADO));
        host.tapText(text(R.string.TR_ACEPTAR));
        host.waitFor("the profile", () -> host.top().findViewById(R.id.ibtn_profile_edit) != null);
        tap(R.id.ibtn_profile_edit);

        // Choosing the new address as the login asks for the password before accepting.
        host.select("ana.perez@example.com");
        host.type(text(R.string.TR_PASSWORD_CONFIRMACION), "otra");
        host.tapText(text(R.string.TR_ACEPTAR));
        // A wrong password leaves an error on the confirmation field.
        assertEquals(text(R.string.TR_CODA_ERROR_PASS_INVALID), field(text(R.string.TR_PASSWORD_CONFIRMACION)).getError());
        host.type(text(R.string.TR_PASSWORD_CONFIRMACION), "secreto1");
        host.tapText(text(R.string.TR_ACEPTAR));
        host.waitFor("the new login", () -> text(R.string.TR_EMAIL_LOGIN_CAMBIADO).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ana.perez@example.com", LoginUtils.getInstance().getUserEmail());

        // The old address can be removed once the login has moved to the new one.
        openRowMenu("ana@example.com");
        host.tapText(text(R.string.TR_ELIMINAR_EMAIL));
        host.tapText(text(R.string.TR_ELIMINAR));
        host.waitFor("the address gone", () -> text(R.string.TR_EMAIL_ELIMINADO_MENSAJE).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppHost.visibleTexts(host.top()).contains("ana@example.com"));
    }

    @Test
    public void chooseEmailSubscriptions() {
        openEditProfile();

        host.tapText(text(R.string.TR_GESTIONE_SUS_SUSCRIPCIONES));
        host.tapText("ana@example.com");
        // Picks which address the subscriptions are sent to.
        host.select("ana@example.com");
        host.tapText(text(R.string.TR_CONFIRMAR));
        host.waitFor("the editor again", () -> host.top() instanceof EditProfileActivity);

        host.tapText(text(R.string.TR_GESTIONE_SUS_SUSCRIPCIONES));
        host.waitFor("the saved choices", () -> host.top().findViewById(R.id.checkbox_item_user_subscription) != null);
        // On reopening, the choice saved before is shown again.
        assertTrue(((CheckBox) host.top().findViewById(R.id.checkbox_item_user_subscription)).isChecked());
        assertEquals("ana@example.com", ((Spinner) host.top().findViewById(R.id.sp_subscription_emails)).getSelectedItem());
    }

    @Test
    public void settingsScreen() {
        openProfile();
        tap(R.id.ibtn_profile_settings);
        host.waitFor("the notifications", () -> AppHost.visibleTexts(host.top()).contains("Promociones"));
        List<String> texts = AppHost.visibleTexts(host.top());
        // The chat row is listed and the account-notice row is not.
        assertTrue(texts.toString(), texts.contains("Mensajes de chat") && !texts.contains("Avisos de tu cuenta"));

        host.tapText("Promociones");
        // One tap turns the promotions switch off.
        assertFalse(notificationSwitch("Promociones").isChecked());
        back();
        tap(R.id.ibtn_profile_settings);
        host.waitFor("the notifications", () -> AppHost.visibleTexts(host.top()).contains("Promociones"));
        // After leaving and reopening the settings, the switch is still off.
        assertFalse(notificationSwitch("Promociones").isChecked());
        // Rows the test did not touch keep their default, which is on.
        assertTrue(notificationSwitch("Alertas de búsqueda").isChecked());

        host.tapText(text(R.string.TR_INFORMACION_LEGAL));
        assertTrue(host.top() instanceof AcercaActivity);
        back();
        host.tapText(text(R.string.TR_CONTACT));
        assertTrue(host.top() instanceof ContactActivity);
        back();
        // The country row opens the country selector.
        host.tapText("Panamá");
        assertTrue(host.top() instanceof SelectCountryActivity);
        back();

        // Keeps the settings activity so the check below can tell it apart from what replaces it.
        Activity settings = host.top();
        host.select(text(R.string.TR_IDIOMA_ES));
        // Choosing a language restarts the app into a new main activity and saves the language
        // code.
        host.waitFor("the restarted app", () -> host.top() instanceof Encuentra24MainActivity && !settings.equals(host.top()));
        assertEquals("es", AppPreferences.getInstance().getLanguage());
    }
}

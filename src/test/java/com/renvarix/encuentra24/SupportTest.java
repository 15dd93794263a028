/*
 * Launches the app from its splash screen and walks through the support screens by tapping visible
 * texts. It covers the about text, the contact form and its validation, account alerts shown as
 * banners and as dialogs, and the rate-the-app prompt with its feedback form. Helpers open the
 * contact form through the profile tab and settings, type into fields and read a field's error.
 * The rate tests set the start counter kept in AppPreferences before each launch, so what a start
 * shows depends on that stored value and on whether the prompt was already answered.
 */
package com.renvarix.encuentra24;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.renvarix.encuentra24.activities.AcercaActivity;
import com.renvarix.encuentra24.activities.ContactActivity;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Contact support, about, help and legal texts; in-app alerts, rate-the-app and feedback. */
public class SupportTest extends AppTestCase {

    private void startApp() {
        // MAIN with the launcher category starts the splash the way the home screen would.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void openContactForm() {
        startLoggedIn("ana@example.com");
        host.tapText("Perfil");
        // The settings entry is an image button with no text, so it is clicked by id.
        host.top().findViewById(R.id.ibtn_profile_settings).performClick();
        host.tapText("Contact");
        assertTrue(host.top() instanceof ContactActivity);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static CharSequence error(Activity screen, int field) {
        // Returns null when the field has no error; callers wrap the result in String.valueOf,
        // which turns null into the text "null".
        return ((EditText) screen.findViewById(field)).getError();
    }

    @Test
    public void contactSupportAndReadTheAboutText() {
        startApp();
        host.tapText("About Clasificados");
        assertTrue(host.top() instanceof AcercaActivity);
        host.waitFor("the about text", () -> AppHost.visibleTexts(host.top()).toString().contains("Clasificados de Centroamérica y el Caribe."));
        host.top().finish();
        host.settle();

        openContactForm();
        WebView help = host.top().findViewById(R.id.contact_webview);
        // The help text is loaded as data with a base URL, so the test checks the shadow's record
        // of that call, which stays null until the load happens.
        host.waitFor("the help text", () -> Shadows.shadowOf(help).getLastLoadDataWithBaseURL() != null);
        assertTrue(Shadows.shadowOf(help).getLastLoadDataWithBaseURL().data.contains("Para publicar toca Publicar"));
        Activity form = host.top();
        type(form, R.id.et_contact_name, "Ana Pérez");
        type(form, R.id.et_contact_email, "ana@example.com");
        type(form, R.id.et_contact_message, "No puedo subir fotos");
        host.tapText("Contactar");
        // A valid send finishes the form and shows a toast.
        host.waitFor("the form closed", form::isFinishing);
        assertEquals("Su mensaje ha sido enviado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactFormWantsNameEmailAndMessage() {
        openContactForm();
        Activity form = host.top();
        // With every field empty, the test checks only the name's error, the first one it expects
        // to be flagged.
        host.tapText("Contactar");
        assertEquals("Debes introdur un nombre de usuario", String.valueOf(error(form, R.id.et_contact_name)));

        type(form, R.id.et_contact_name, "Ana Pérez");
        host.tapText("Contactar");
        assertEquals("Introduce un email correcto", String.valueOf(error(form, R.id.et_contact_email)));

        // An address with no dot after the @ is still rejected, and the message is filled so that
        // only the email can fail.
        type(form, R.id.et_contact_email, "ana@example");
        type(form, R.id.et_contact_message, "Hola");
        host.tapText("Contactar");
        assertEquals("Introduce un email correcto", String.valueOf(error(form, R.id.et_contact_email)));

        type(form, R.id.et_contact_email, "ana@example.com");
        type(form, R.id.et_contact_message, "");
        host.tapText("Contactar");
        assertEquals("Debes introducir un mensaje", String.valueOf(error(form, R.id.et_contact_message)));
        // No send was valid, so the form stays open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void accountAlertsOneBannerAfterAnotherAndAsDialogs() {
        startLoggedIn("jorge@example.com");
        List<String> titles = new ArrayList<>();
        // Three banners appear one at a time in an order the test does not fix; each pass names
        // the banner shown and dismisses it.
        for (int i = 0; i < 3; i++) {
            List<String> texts = AppHost.visibleTexts(host.top());
            titles.add(texts.contains("Cuenta expirada title") ? "plan" : texts.contains("Confirmar telefono") ? "phone"
                    : texts.contains("Confirmar email") ? "email" : texts.toString());
            // The expired-plan banner has no Entendido button, only a dismiss image button.
            if (texts.contains("Extender membresia")) {
                host.top().findViewById(R.id.ibtn_rate_dismiss).performClick();
                host.settle();
            } else {
                host.tapText("Entendido");
            }
        }
        // The titles are compared as a set, so order does not matter, but each of the three
        // banners must appear.
        assertEquals(Set.of("plan", "phone", "email"), new HashSet<>(titles));
        assertFalse(AppHost.visibleTexts(host.top()).contains("Entendido"));

        host.tapText("Perfil");
        // getShownDialogs holds every dialog shown during the test, so three or more means the
        // profile showed one dialog per alert.
        host.waitFor("the alerts", () -> ShadowDialog.getShownDialogs().size() >= 3);
        List<String> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            alerts.addAll(AppHost.visibleTexts(dialog.getWindow().getDecorView()));
        }
        // The list's text serves as the failure message, so a mismatch prints every text that was
        // found.
        assertTrue(alerts.toString(), alerts.containsAll(List.of("Tu membresía ha vencido", "Confirma tu número de teléfono",
                "Confirma tu e-mail jorge@example.com")));
    }

    /** A start after the country was chosen, the rate counter where the earlier starts left it. */
    private void startAgainAfter(int earlierStarts) {
        // The count is stored before launch, so the splash reads it as the number of earlier
        // starts.
        AppPreferences.getInstance().setRateAppShowDialogAttempts(earlierStarts);
        startApp();
    }

    @Test
    public void rateTheAppOrTellWhatToImprove() {
        startApp();
        // Picks the country on the first start, before the rate counter is set.
        host.tapText("Panamá");
        // Ten earlier starts make this the eleventh start, which shows the prompt.
        startAgainAfter(10);
        host.tapText("No rate");
        Dialog form = ShadowDialog.getLatestDialog();
        host.tapText("Enviar");
        // Sending the empty form flags the name field.
        assertEquals("Debes introducir tu nombre y apellidos", String.valueOf(((EditText) form.findViewById(R.id.et_contact_name)).getError()));
        ((EditText) form.findViewById(R.id.et_contact_name)).setText("Pedro");
        ((EditText) form.findViewById(R.id.et_contact_email)).setText("pedro@example.com");
        ((EditText) form.findViewById(R.id.et_contact_message)).setText("Más filtros, por favor");
        host.tapText("Enviar");
        host.waitFor("the thanks", () -> "Su mensaje ha sido enviado".equals(ShadowToast.getTextOfLatestToast()));
        // Sending feedback turns the prompt off, so later starts do not ask again.
        assertFalse(AppPreferences.getInstance().isRateAppShowDialog());
    }

    @Test
    public void rateBannerOnTheEleventhStartOpensTheStore() {
        startApp();
        host.tapText("Panamá");
        // Nine earlier starts make this the tenth start, so no banner shows yet.
        startAgainAfter(9);
        assertFalse(AppHost.visibleTexts(host.top()).contains("Valorenos"));
        // This start is the eleventh and shows the banner.
        startApp();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Valorenos"));

        host.tapText("Si rate");
        // outsideIntents records intents that leave the app; the first one is the store page for
        // this package.
        assertEquals("market://details?id=com.renvarix.encuentra24", host.outsideIntents().get(0).getDataString());
        // Once the store page has been opened, the banner stays hidden even with the counter back
        // at ten.
        startAgainAfter(10);
        assertFalse(AppHost.visibleTexts(host.top()).contains("Valorenos"));
    }
}

/*
 * Runs the ways of reaching a seller end to end through the test host: the contact form with its
 * field checks, a job application with an attached CV and server-defined extra fields, and the
 * call and chat-app buttons. Form fields and buttons are read from the fragment of the ad pager's
 * current page. The local server is queried directly over HTTP for the ad's call count, and files
 * stored by the upload are read from a temp folder, so effects are checked on the server side as
 * well as on screen.
 */
package com.renvarix.encuentra24;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.detail.AdContactMoreInfoActivity;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.ads.detail.media.AdPagerAdapter;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E-mail the seller, apply to a job with a CV, call and WhatsApp. */
public class ContactSellerTest extends AppTestCase {

    private void startApp() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void startInPanama() {
        startApp();
        host.tapText("Panamá");
    }

    /** The detail page on screen. */
    private View detail() {
        ViewPager pager = host.top().findViewById(R.id.viewpager_ad_detail_list);
        // Asks the pager's adapter for the fragment of the current item and returns that
        // fragment's view, which holds the form and buttons.
        return ((AdPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    private EditText field(int id) {
        return detail().findViewById(id);
    }

    private void tapContact() {
        detail().findViewById(R.id.btn_ad_detail_contact_send_message).performClick();
        host.settle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none;
     * the extra fields are built at runtime, so they have no known ids.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The number of contacts by phone the server counted for the ad. */
    private int callsCounted(long adId) throws Exception {
        // Reads the ad's JSON from the local API at baseUrl and returns statistics.call.count from
        // it.
        try (InputStream in = new URL(baseUrl + "/api.php/v1/list?id=" + adId).openStream()) {
            JSONObject ad = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return ad.getJSONObject("statistics").getJSONObject("call").getInt("count");
        }
    }

    @Test
    public void contactFormChecksItsFieldsThenMailsTheSeller() {
        startInPanama();
        host.tapText("Toyota Corolla");
        EditText name = field(R.id.edittext_ad_detail_contact_name_lastname);
        EditText email = field(R.id.edittext_ad_detail_contact_email);
        EditText phone = field(R.id.edittext_ad_detail_contact_phone);
        EditText message = field(R.id.edittext_ad_detail_contact_message);
        // The message field starts filled with a line that names the ad id.
        assertEquals("Me interesa el anuncio 1001: ", message.getText().toString());

        // Each tap stops at the first invalid field, in the order name, email, phone, message, and
        // sets that field's error, so fixing one field at a time walks through every check.
        tapContact();
        assertEquals("Debes introducir tu nombre y apellidos", String.valueOf(name.getError()));
        name.setText("Pedro Ruiz");
        email.setText("pedro@");
        tapContact();
        assertEquals("Introduce un email correcto", String.valueOf(email.getError()));
        email.setText("pedro@example.com");
        phone.setText("llámame");
        tapContact();
        assertEquals("Debes introducir un telefono valido", String.valueOf(phone.getError()));
        phone.setText("6111-2222");
        message.setText("");
        tapContact();
        assertEquals("Debes introducir un mensaje", String.valueOf(message.getError()));
        message.setText("¿Acepta cambio?");
        tapContact();

        // A sent message hides the contact container, which the test waits for before reading the
        // toast.
        host.waitFor("the message to be sent", () -> detail().findViewById(R.id.container_ad_detail_contact_advertiser).getVisibility() == View.GONE);
        assertEquals("Su mensaje ha sido enviado al anunciante", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jobApplicationUploadsTheCvAndSendsTheExtraFields() throws Exception {
        startInPanama();
        // Logs in through the utility class, then launches the app again so it picks up the stored
        // login at start.
        LoginUtils.getInstance().loginWithUser("ana@example.com", "secreto1");
        startApp();
        host.waitFor("the stored login", () -> LoginUtils.getInstance().getCurrentUser() != null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder the storage layer writes ad 1008's files to under the system temp dir; old
        // files are removed so the file compared at the end comes from this run.
        File uploads = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/ad_files/1008");
        for (File old : uploads.exists() ? uploads.listFiles() : new File[0]) {
            old.delete();
        }
        File cv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cv-ana.pdf");
        Files.write(cv.toPath(), "%PDF-1.4 hoja de vida".getBytes(StandardCharsets.UTF_8));
        host.tapText("Categorias");
        host.tapText("Empleos");
        host.tapText("Ofertas de trabajo");
        host.tapText("Agente inmobiliario");

        host.tapText("Enviar cv");
        // Sending with no CV attached sets an error on the attach label.
        assertEquals("Debes introducir la hoja de vida", String.valueOf(((TextView) detail().findViewById(R.id.tv_attach_file)).getError()));
        host.tapDialogButton("Adjuntar");
        // The attach dialog starts a file picker outside the app, and answerOutside returns the
        // PDF as its result.
        host.answerOutside(new Intent().setDataAndType(Uri.fromFile(cv), "application/pdf"));
        assertTrue(AppHost.visibleTexts(detail()).contains("Hoja de vida adjunta"));
        host.tapText("Enviar cv");

        assertTrue(host.top() instanceof AdContactMoreInfoActivity);
        ViewGroup extra = host.top().findViewById(R.id.ll_more_info_content);
        // The extra fields come from the server and are built at runtime, so the test waits for
        // the first input to appear.
        host.waitFor("the application's own fields", () -> firstEditText(extra) != null);
        EditText lastJob = firstEditText(extra);
        host.tapText("Enviar informacion");
        // Sending with the field empty makes the server answer with a dialog that marks it
        // required.
        host.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Este campo es obligatorio"));
        host.tapDialogButton("Aceptar");
        lastJob.setText("Agente en Inmobiliaria Sol");
        host.tapText("Enviar informacion");

        host.waitFor("the application to be sent", () -> host.top() instanceof AdDetailListActivity);
        assertEquals("Su mensaje ha sido enviado al anunciante", ShadowToast.getTextOfLatestToast());
        File[] stored = uploads.listFiles();
        assertTrue(stored.length > 0);
        // The stored file must hold the CV's exact bytes.
        assertArrayEquals(Files.readAllBytes(cv.toPath()), Files.readAllBytes(stored[stored.length - 1].toPath()));
    }

    @Test
    public void callAndWhatsappOpenTheDevicesAppsAndAreCounted() throws Exception {
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        // Registers an activity for the chat app's package with a filter for https views, so the
        // app finds the chat app installed and its intent resolves.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsapp, links);
        startInPanama();
        // The count is read before contacting so that only the rise caused by this test is
        // checked.
        int calls = callsCounted(1004);
        host.tapText("Categorias");
        host.tapText("Bienes raíces");
        host.tapText("Venta de propiedades");
        host.tapText("Apartamentos");

        host.tapText("Llamar");
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as the app formats it, with its prefix and a space.
        assertEquals("tel:00507 62223344", dial.getDataString());
        host.tapText("WhatsApp");
        Intent chat = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=507 62223344&text=Interesado"));

        // The call and the chat tap are both counted as phone contacts, so the count must rise by
        // exactly two; the lambda cannot throw checked exceptions, so they are wrapped.
        host.waitFor("the contacts to be counted", () -> {
            try {
                return callsCounted(1004) == calls + 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

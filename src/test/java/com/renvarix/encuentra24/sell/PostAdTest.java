/*
 * Walks the ad-posting flow step by step from the publish tab: photo, category, location, price
 * and texts, sizes, contact, plan and highlight payment, then reads the new ad back from the
 * server. describeHouse and sizeHouse fill in the shared steps, and each test starts either logged
 * out with startApp or logged in. The other tests check the steps' rules: required fields, a
 * category needed before going back, server errors shown on the contact fields, and a draft kept
 * after leaving.
 */
package com.renvarix.encuentra24.sell;


import android.widget.EditText;

import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.ads.add.AdAddContactActivity;
import com.renvarix.encuentra24.ads.add.AdAddDescriptionActivity;
import com.renvarix.encuentra24.ads.add.AdAddMainActivity;
import com.renvarix.encuentra24.ads.add.AdAddOptionActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.LoggedInTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Posting an ad, step by step, with the rules its steps check. */
public class PostAdTest extends LoggedInTestCase {

    /**
     * A blank 64 by 48 PNG in a temp file serves as the ad's one photo.
     */
    private static File photo() throws IOException {
        File file = File.createTempFile("house", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * From the publish tab through photos, category (suggested for the title, else from the tree)
     * and description with its location.
     */
    private void describeHouse(boolean suggested) throws IOException {
        // The photo goes into the gallery first, so Imagen de galeria has a picture to take.
        host.addToGallery(photo());
        host.tapText("Publicado");
        host.tapText("Publicar");
        host.tapText("Agregar");
        host.tapText("Imagen de galeria");
        host.tapText("Siguiente");
        if (suggested) {
            // The empty search field is found through the "[hint]" text that the host shows for
            // empty fields.
            host.tapText("[Encontrar categoria]");
            host.type("Encontrar categoria", "Casa con jardín");
            // Suggestions come from the typed title, so the wait is for Casas to appear.
            host.waitFor("suggestions", () -> shows("Casas"));
        } else {
            host.tapText("Bienes raíces");
            host.tapText("Venta de propiedades");
        }
        host.tapText("Casas");
        host.tapText("Selecciona tu ubicacion");
        host.tapText("Chiriquí");
        // Touching the middle of the map sets the location; the latitude checked at the end comes
        // from this touch.
        host.touch(host.top().findViewById(R.id.ad_add_select_map));
        host.top().findViewById(R.id.fab_location_ok).performClick();
        // settle lets the screen that follows the location confirmation come up before its fields
        // are typed into.
        host.settle();
        host.type("Precio", "185000");
        host.type("Título", "Casa con jardín en Boquete");
        host.type("Descripción", "Tres recámaras, jardín grande");
    }

    private void sizeHouse() {
        // Recámaras is required on the description step; the tree-category test shows the error
        // when it is left empty.
        host.type("Recámaras", "3");
        host.type("Área", "240");
    }

    @Test
    public void postsAnAdWithLoginOnTheContactStepPaysItsHighlightAndShowsItInMyAds() throws Exception {
        // The test starts logged out, and the login happens on the contact step.
        startApp();
        describeHouse(true);
        sizeHouse();
        host.tapText("Siguiente");
        host.tapText("Datos del anunciante");
        host.type("Email", "ana@example.com");
        // Typing the email of an existing account makes the step ask for its password.
        host.waitFor("the account check", () -> shows("Ya tienes una cuenta: escribe tu contraseña."));
        host.type("Password", "secreto1");
        host.tapText("Anyadir informacion contacto");
        // Logging in fills the contact from the account and returns to the main step.
        host.waitFor("the filled contact", () -> host.top() instanceof AdAddMainActivity && shows("Ana Pérez"));
        host.tapText("Siguiente");
        host.waitFor("the plans", () -> shows("Gratis"));
        host.tapText("Gratis");
        host.tapText("Siguiente");
        host.tapText("Destacado plata (7 días)");
        host.tapText("Publicar");
        // Both conditions are needed: the option screen gone and the payment methods shown.
        host.waitFor("the payment", () -> !(host.top() instanceof AdAddOptionActivity) && shows("Créditos"));
        host.tapText("Créditos");
        // $ 45.00 is the balance of 50 less 5 for the silver highlight.
        assertTrue(AppHost.visibleTexts(host.top()).toString(), shows("$ 45.00"));
        host.tapText("Pagar");
        host.waitFor("the order", () -> shows("Aceptar"));
        host.tapText("Aceptar");
        host.tapText("Perfil");
        host.waitFor("my ads", () -> shows("Casa con jardín en Boquete"));

        // The new ad's number is the text two places after its title in my ads; substring(1) drops
        // its leading character, the # seen in numbers such as #1012.
        String id = AppHost.visibleTexts(host.top()).get(AppHost.visibleTexts(host.top()).indexOf("Casa con jardín en Boquete") + 2).substring(1);
        JSONObject ad = server("/list?id=" + id);
        assertEquals("ad active", ad.getString("adstatus"));
        assertEquals("true", ad.getString("featured"));
        // The latitude must match within 0.001.
        assertEquals(8.4273, ad.getDouble("lat"), 0.001);
        // The single gallery photo is the ad's only image.
        assertEquals(1, ad.getJSONArray("images").length());
    }

    @Test
    public void aTreeCategoryRequiredFieldsAndTheDraftKeptWhenLeaving() throws Exception {
        startApp();
        describeHouse(false);
        host.tapText("Siguiente");
        assertTrue(host.top() instanceof AdAddDescriptionActivity);
        // Without sizes, Siguiente stays on the description step and marks Recámaras as required.
        assertEquals("Error field required: Recámaras", host.field("Recámaras").getError().toString());

        sizeHouse();
        host.tapText("Siguiente");
        host.top().onBackPressed();
        host.settle();
        // Back from the next step, then Salir, leaves posting; opening Publicar again must show
        // the kept draft.
        host.tapText("Salir");
        host.tapText("Publicado");
        host.tapText("Publicar");

        assertTrue(host.top() instanceof AdAddMainActivity);
        // The main step comes back with the category and title from the draft.
        assertTrue(AppHost.visibleTexts(host.top()).toString(), shows("Casas") && shows("Casa con jardín en Boquete"));

        host.tapText("Anterior");
        host.tapText("Siguiente");
        host.tapText("Anterior");
        // The steps reload from the draft when moving back and forth; the area typed as 240 comes
        // back as 240.0.
        assertEquals("240.0", host.field("Área").getText().toString());
    }

    @Test
    public void anteriorWithNoCategoryAsksForOne() throws Exception {
        startApp();
        host.addToGallery(photo());
        host.tapText("Publicado");
        host.tapText("Publicar");
        host.tapText("Agregar");
        host.tapText("Imagen de galeria");
        host.tapText("Siguiente");
        host.top().onBackPressed();
        host.settle();
        // Posting is left at the category step before any category is chosen.
        host.tapText("Salir");
        assertTrue(host.top() instanceof AdAddMainActivity);

        host.tapText("Anterior");
        assertTrue(host.top() instanceof AdAddMainActivity);
        // Anterior without a category stays on the main step and asks for one with a toast.
        assertEquals("Selecciona tu categoria", AppHost.lastToast());
    }

    @Test
    public void serverFieldErrorsAreShownOnTheContactStep() throws Exception {
        startLoggedIn();
        describeHouse(true);
        sizeHouse();
        host.tapText("Siguiente");
        host.waitFor("the contact from the profile", () -> shows("Ana Pérez"));
        host.tapText("Ana Pérez");
        EditText phone = host.top().findViewById(R.id.ad_add_description_item_phone);
        phone.setText("123");
        // The phone is set to 123 and the contact sent; the server's answer puts its error on that
        // same field.
        host.tapText("Anyadir informacion contacto");

        host.waitFor("the server's answer", () -> phone.getError() != null);
        assertEquals("El teléfono no es válido (código de país 00… y número)", phone.getError().toString());
        // The contact step stays open after the error.
        assertTrue(host.top() instanceof AdAddContactActivity);
    }
}

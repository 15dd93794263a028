/*
 * Drives a logged-in seller's own-ads screens through the host's taps and waits, then checks both
 * what the screen shows and what server(...) reports afterwards. Every test begins with
 * startLoggedIn, so all depend on the same ads: 22 active, one draft (#1036), one pending (#1012),
 * one disabled (#1011), and ad 1034, titled Espejo de pared, which comes first in the active list.
 * The credit checks fit the balance of 50 that the payment tests also start from.
 */
package com.renvarix.encuentra24.sell;

import android.content.Intent;
import android.net.Uri;

import com.github.mikephil.charting.charts.LineChart;
import android.content.Intent;
import android.net.Uri;

import com.github.mikephil.charting.data.Entry;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.reposition.AdRepositionActivity;
import com.renvarix.encuentra24.profile.myads.AdEditMainActivity;
import com.renvarix.encuentra24.profile.myads.MyAdDetailActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.LoggedInTestCase;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My ads by status and what each one offers. */
public class MyAdsTest extends LoggedInTestCase {

    @Test
    public void myAdsAreListedByStatus() {
        startLoggedIn();
        // The tab labels carry their counts, so matching the exact label text also checks each
        // count.
        assertTrue(shows("Activos (22)") && shows("Borradores (1)") && shows("Pendientes (1)") && shows("Deshabilitados (1)"));

        host.tapText("Pendientes (1)");
        // The wait on the ad number lets the tab's list arrive before its buttons are checked.
        host.waitFor("the pending ad", () -> shows("#1012"));
        assertTrue(shows("Pendiente de pago") && shows("Pagar y activar"));

        host.tapText("Deshabilitados (1)");
        host.waitFor("the disabled ad", () -> shows("#1011"));
        assertTrue(shows("Reactivar"));
    }

    @Test
    public void myAdDetailShowsItsCountersAndItsViewsChart() throws Exception {
        server("/list?id=1034");
        startLoggedIn();
        host.tapText("Espejo de pared");

        assertTrue(host.top() instanceof MyAdDetailActivity);
        // The message lists every visible text, so a failure shows what the screen held instead of
        // the counter; counter and label are one text split by a newline.
        assertTrue(AppHost.visibleTexts(host.top()).toString(), shows("1\nVisitas"));
        LineChart chart = host.top().findViewById(R.id.chart_views);
        // Only the first data set of the views chart is read.
        List<Entry> views = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(8, views.size());
        // Eight points, and the eighth (index 7) is 1, the same single visit the counter shows.
        assertEquals(1f, views.get(7).getY(), 0f);
    }

    @Test
    public void pausingAndReactivatingMoveTheAdBetweenLists() throws Exception {
        startLoggedIn();
        // findViewById returns the first pause button, the one of the first ad in the list; the
        // later wait for Espejo de pared in the disabled tab confirms which ad that was.
        host.top().findViewById(R.id.ibtn_pause_my_ad).performClick();
        // The disabled count going from 1 to 2 is the sign that the pause reached the list.
        host.waitFor("the pause", () -> shows("Deshabilitados (2)"));
        assertEquals("Ad disabled success", AppHost.lastToast());
        // The paused ad is the first record the server returns for the disabled filter.
        assertEquals("ad disabled", server("/ad?filter=disabled").getJSONArray("records").getJSONObject(0).getString("adstatus"));

        host.tapText("Deshabilitados (2)");
        host.waitFor("the paused ad", () -> shows("Espejo de pared"));
        host.tapText("Reactivar");
        // The count dropping back to 1 shows the ad left the disabled list.
        host.waitFor("the reactivation", () -> shows("Deshabilitados (1)"));
        assertEquals("Ad enabled success", AppHost.lastToast());
    }

    @Test
    public void highlightingPaysWithCreditsAndPausingAHighlightedAdAsksForItsPrice() throws Exception {
        startLoggedIn();
        host.tapText("Resaltar");
        host.tapText("Destacado plata (7 días)");
        // Publishing the chosen silver highlight leads to the payment methods, which are waited on
        // before one is tapped.
        host.top().findViewById(R.id.btn_publish).performClick();
        host.waitFor("the payment", () -> shows("Créditos"));
        host.tapText("Créditos");
        host.tapText("Pagar");
        host.waitFor("the order", () -> shows("Aceptar"));
        host.tapText("Aceptar");
        // The silver highlight sets featured, not featuredgold, and the server returns it as the
        // string "true".
        assertEquals("true", server("/list?id=1034").getString("featured"));

        host.top().findViewById(R.id.ibtn_pause_my_ad).performClick();
        // Pausing a highlighted ad first shows a confirmation dialog; the wait is for its
        // Desactivar button before its price is read.
        host.waitFor("the price", () -> host.dialogTexts().contains("Desactivar"));
        assertTrue(host.dialogTexts().toString(), host.dialogTexts().contains("$2.0"));
        host.tapText("Desactivar");
        host.waitFor("the pause", () -> shows("Deshabilitados (2)"));
        // 43 = 50, less 5 for the silver highlight (the $ 45.00 the post-ad test sees after
        // choosing it), less the 2 shown for pausing.
        assertEquals(43, server("/user").getInt("credits"));
    }

    @Test
    public void anAdIsExtendedWithAPlanAndADraftPublished() throws Exception {
        startLoggedIn();
        // Four days are left before the extension and 29 after taking the free plan.
        assertTrue(shows("Quedan 4 dias"));
        host.tapText("Extender");
        host.tapText("Gratis");
        host.top().findViewById(R.id.btn_next).performClick();
        host.waitFor("the extension", () -> shows("Quedan 29 dias"));

        host.tapText("Borradores (1)");
        host.waitFor("the draft", () -> shows("#1036"));
        host.tapText("Publicar");
        // Publishing the draft moves it to the active tab: 22 becomes 23, and the draft label no
        // longer reads (1).
        host.waitFor("the draft published", () -> shows("Activos (23)") && !shows("Borradores (1)"));
        assertEquals("ad active", server("/list?id=1036").getString("adstatus"));
    }

    @Test
    public void repositioningShowsItsGuideAndSchedulesTheChosenHours() throws Exception {
        startLoggedIn();
        host.tapText("Reposicionar");
        host.waitFor("the position", () -> shows("Posición actual: 20"));
        host.tapText("¿Cómo funciona el reposicionamiento?");
        // The guide's text is the second visible text of the screen it opens.
        assertTrue(AppHost.visibleTexts(host.top()).get(1).startsWith("Su anuncio vuelve a los primeros puestos"));
        host.top().onBackPressed();
        // Back closes the guide, and settle lets the repositioning screen resume before its
        // buttons are used.
        host.settle();

        host.top().findViewById(R.id.btn_repost_add_hours).performClick();
        host.settle();
        host.tapText("8:00 AM");
        host.tapText("12:00 PM");
        // Two hours are chosen, 8:00 AM and 12:00 PM, and saved as the schedule.
        host.tapText("Guardar Horario de subida");
        // The two chosen hours come to 4.00 in total.
        assertTrue(shows("Coste total: 4.00"));
        host.top().findViewById(R.id.btn_repost_save).performClick();
        host.waitFor("the repositioning", () -> !(host.top() instanceof AdRepositionActivity));

        assertEquals("Anuncio editado correctamente", AppHost.lastToast());
        // 46 = 50 - 4.00, the total shown for the two hours.
        assertEquals(46, server("/user").getInt("credits"));
        assertFalse(host.top() instanceof AdRepositionActivity);
    }

    @Test
    public void anAdIsEditedFromItsEditLink() throws Exception {
        startLoggedIn();
        // A view intent for the ad's edit link, launched at the splash screen, ends on the edit
        // screen of ad 1034.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.classifieds.example/panama-es/edit/1034")));
        host.waitFor("the edit screen", () -> host.top() instanceof AdEditMainActivity);
        host.tapText("Espejo de pared");
        host.type("Espejo de pared", "Espejo redondo");
        host.tapText("Guardar");
        host.waitFor("the edit", () -> host.top() instanceof AdEditMainActivity);

        assertEquals("Anuncio editado correctamente", AppHost.lastToast());
        // The new title reaches the server's f_title as well as the screen.
        assertEquals("Espejo redondo", server("/list?id=1034").getString("f_title"));
        assertTrue(shows("Espejo redondo"));
    }

    @Test
    public void photosAddedInTwoPicksStayWithinThePlansMaximum() throws Exception {
        startLoggedIn();
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.classifieds.example/panama-es/edit/1034")));
        host.waitFor("the edit screen", () -> host.top() instanceof AdEditMainActivity);
        host.tapText("Mi galeria");
        host.addPicture("mirror1", 0x808080);
        host.addPicture("mirror2", 0x808080);
        // First pick: the two pictures already in the gallery are taken.
        host.tapText("Agregar");
        host.tapText("Imagen de galeria");
        for (int i = 3; i <= 6; i++) {
            // Four more pictures for a second pick, six picked in all.
            host.addPicture("mirror" + i, 0x808080);
        }
        host.tapText("Agregar");
        host.tapText("Imagen de galeria");
        host.tapText("Guardar");
        host.waitFor("the edit", () -> host.top() instanceof AdEditMainActivity);

        // Six pictures were picked but only 5 are saved, so the plan's maximum caps the total
        // across both picks.
        assertEquals(5, server("/list?id=1034").getJSONArray("images").length());
    }
}

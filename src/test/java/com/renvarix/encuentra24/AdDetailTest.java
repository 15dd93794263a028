/*
 * Drives the app end to end under Robolectric, starting every test from the splash screen with
 * Panamá chosen as the country. Helpers find the detail page through the pager's current fragment,
 * so assertions read only the ad the user sees. Taps go through the host, which settles pending
 * work. host.waitFor covers content that loads later, such as related ads, charts, forms and
 * server answers. Links that leave the app are checked through the intents the host records as
 * going outside.
 */
package com.renvarix.encuentra24;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.ads.detail.AdCertifyFormActivity;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.ads.detail.ImageViewerActivity;
import com.renvarix.encuentra24.ads.detail.media.AdPagerAdapter;
import com.renvarix.encuentra24.ads.list.adapter.ListAdsAdapter;
import com.renvarix.encuentra24.ads.report.ReportAdActivity;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.profile.PublicProfileActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** An ad's detail, favorites, share, report, the seller's profile, inspection and valuation. */
public class AdDetailTest extends AppTestCase {

    /**
     * These are titles of two listings in the test data; the second also appears among the first
     * one's related ads.
     */
    private static final String SEA_VIEW = "Apartamento con vista al mar";
    private static final String FURNISHED = "Apartamento amueblado en Bella Vista";

    /**
     * Launches the splash screen with the intent the home screen would send, so start-up routing
     * runs as it does on a real start.
     */
    private void startApp() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * On a fresh install the splash leads to the country list, and tapping Panamá opens that
     * country's home feed.
     */
    private void startInPanama() {
        startApp();
        host.tapText("Panamá");
    }

    /** The detail page on screen. */
    private View detail() {
        // The detail activity pages between ads in a ViewPager, and the adapter returns a fragment
        // per position. The view of the current position's fragment is the page on screen.
        ViewPager pager = host.top().findViewById(R.id.viewpager_ad_detail_list);
        return ((AdPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
    }

    /** Scrolls the detail to its contact form, where the related ads and the chart start loading. */
    private void scrollToContact() {
        NestedScrollView scroll = detail().findViewById(R.id.nsv_ad_content);
        // Scrolling to the contact block's top offset brings it into view; settle lets the loads
        // that the scroll starts run.
        scroll.scrollTo(0, detail().findViewById(R.id.container_ad_detail_contact_advertiser).getTop());
        host.settle();
    }

    private List<String> detailTexts() {
        return AppHost.visibleTexts(detail());
    }

    /** The ids of the ads of the list on screen. */
    private List<Long> listedIds() {
        // The ids are read from the adapter's data rather than from the views, so ads scrolled off
        // screen still count.
        RecyclerView list = host.top().findViewById(R.id.recycler_ads);
        List<Long> ids = new ArrayList<>();
        for (Ad ad : ((ListAdsAdapter) list.getAdapter()).getAds()) {
            ids.add(ad.getId());
        }
        return ids;
    }

    /**
     * Searches the view tree depth first and is true if the view itself or any descendant is an
     * instance of type. For example, it finds a panorama view nested inside a gallery page.
     */
    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), type)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adDetailShowsPhotosFieldsSellerAndRelatedAds() {
        startInPanama();
        host.tapText(SEA_VIEW);

        assertTrue(host.top() instanceof AdDetailListActivity);
        // The detail opens on the first of five photos and shows price, rooms, area and the
        // seller's name; the text list is printed if the check fails.
        assertTrue(detailTexts().toString(), detailTexts().containsAll(List.of("1 de 5 fotos", "US$ 245,000", "3 habs", "140 m2", "Lucía Gómez")));
        scrollToContact();
        // Related ads appear only after scrolling to the contact form, hence the wait. Tapping one
        // replaces the page with that ad's detail.
        host.waitFor("the related ads", () -> AppHost.visibleTexts(detail().findViewById(R.id.rv_related_ads)).contains(FURNISHED));
        host.tapText(FURNISHED);
        host.waitFor("the related ad", () -> detailTexts().contains(FURNISHED));
    }

    @Test
    public void rentalShowsItsVideoTourPanoramaYoutubeAndPriceChart() {
        startInPanama();
        // The rental is reached through the category screens rather than the home feed.
        host.tapText("Categorias");
        host.tapText("Bienes raíces");
        host.tapText("Alquiler");
        host.tapText("Apartamentos en alquiler");
        host.tapText("Estudio en alquiler con recorrido virtual");

        ViewPager gallery = detail().findViewById(R.id.viewpager_ad_detail_images);
        // The pages come in this order: video, two photos, 360 photo and a video link. Page 0 is
        // the player and page 1 is the first photo.
        assertEquals("video, 2 photos, 360 photo, YouTube", 5, gallery.getAdapter().getCount());
        // The test relies on the pager's first two children being pages 0 and 1, as they are right
        // after the detail opens on page 0.
        PlayerView video = (PlayerView) gallery.getChildAt(0);
        // The player must be prepared with the tour video, which is matched by the path suffix of
        // its current item.
        assertTrue(video.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/img/video/tour1035.mp4"));
        gallery.getChildAt(1).performClick();
        host.settle();
        assertTrue(host.top() instanceof ImageViewerActivity);
        // Tapping the page after the video opens the image viewer on its first photo, and the
        // viewer's own counter then reads 1 of 4.
        assertEquals("the first photo", "1 de 4 fotos", ((TextView) host.top().findViewById(R.id.tv_ad_number_photos)).getText().toString());
        host.top().onBackPressed();
        host.settle();
        // Page 3 is the 360 photo. Once the pager settles there, a panorama view must exist
        // somewhere in the gallery's tree.
        gallery.setCurrentItem(3);
        host.settle();
        assertTrue(contains(gallery, VrPanoramaView.class));
        host.tapText("Ver video del anuncio");
        // The video link opens outside the app, so it is read from the last intent the host
        // recorded.
        assertEquals("https://www.youtube.com/watch?v=tour1035", host.outsideIntents().get(host.outsideIntents().size() - 1).getDataString());

        scrollToContact();
        LineChart chart = detail().findViewById(R.id.chart);
        // The chart gets its data only after the scroll reaches the contact form. Once the data is
        // set, the chart's frame must be visible.
        host.waitFor("the price chart", () -> chart.getData() != null);
        assertEquals(View.VISIBLE, detail().findViewById(R.id.fl_chart).getVisibility());
    }

    @Test
    public void favoritesAreKeptOnTheDeviceWhenLoggedOutAndSearchedByText() {
        startInPanama();
        for (String title : List.of("Toyota Corolla", "iPhone 13 de 128 GB")) {
            host.tapText(title);
            // Only the phone shows the used condition: the check expects false for the car and
            // true for the phone.
            assertEquals("the phone's condition", title.startsWith("iPhone"), detailTexts().contains("Usado"));
            // No one has logged in during this test, so each favorite goes to the device list;
            // going back returns to the feed before the next title.
            detail().findViewById(R.id.ibtn_add_favorites).performClick();
            host.settle();
            host.top().onBackPressed();
            host.settle();
        }

        host.tapText("Favoritos");
        assertTrue(AppHost.visibleTexts(host.top()).containsAll(List.of("Toyota Corolla", "iPhone 13 de 128 GB")));
        EditText search = host.top().findViewById(R.id.et_main_search);
        // A lower-case query still matches the car's title, so the filter ignores case at least
        // for this text, and the phone drops out.
        search.setText("toyota");
        host.settle();
        assertTrue(AppHost.visibleTexts(host.top()).contains("Toyota Corolla"));
        assertFalse(AppHost.visibleTexts(host.top()).contains("iPhone 13 de 128 GB"));
        // Clearing the search restores the full list. Tapping the car's favorite button a second
        // time removes it, so only the phone remains.
        search.setText("");
        host.settle();
        host.tapText("Toyota Corolla");
        detail().findViewById(R.id.ibtn_add_favorites).performClick();
        host.settle();
        host.top().onBackPressed();
        host.settle();
        host.tapText("Favoritos");
        assertFalse(AppHost.visibleTexts(host.top()).contains("Toyota Corolla"));
        assertTrue(AppHost.visibleTexts(host.top()).contains("iPhone 13 de 128 GB"));
    }

    @Test
    public void favoritesAreKeptOnTheServerWhenLoggedIn() {
        startInPanama();
        // The test logs in and then restarts, so the app must read the stored session; the wait
        // covers that restore finishing.
        LoginUtils.getInstance().loginWithUser("ana@example.com", "secreto1");
        startApp();
        host.waitFor("the stored login", () -> LoginUtils.getInstance().getCurrentUser() != null);
        host.tapText("Toyota Corolla");
        detail().findViewById(R.id.ibtn_add_favorites).performClick();
        host.settle();
        host.top().onBackPressed();
        host.settle();

        // Emptying the device's favorite list means the favorites screen can only show what the
        // server returns. Both ids must be among the listed ads.
        AppPreferences.getInstance().setAdFavorites(new ArrayList<>());
        host.tapText("Favoritos");
        host.waitFor("the user's favorites", () -> listedIds().containsAll(List.of(1001L, 1004L)));
    }

    @Test
    public void shareSendsTheTitleLinkAndPhoto() {
        startInPanama();
        host.tapText(SEA_VIEW);

        host.tapMenu("Compartir");

        // Sharing starts a chooser that wraps an ACTION_SEND intent. Its text is the title, a
        // blank line, then an https link, and its stream extra carries the photo.
        host.waitFor("the share sheet", () -> !host.outsideIntents().isEmpty());
        Intent chooser = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(SEA_VIEW + "\n\nhttps://"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void reportNeedsEmailPhoneAndDescriptionThenIsSent() {
        startInPanama();
        host.tapText(SEA_VIEW);
        host.tapMenu("Reportar anuncio");
        assertTrue(host.top() instanceof ReportAdActivity);
        EditText email = host.top().findViewById(R.id.et_contact_email);
        EditText phone = host.top().findViewById(R.id.et_contact_phone);
        EditText description = host.top().findViewById(R.id.et_contact_message);

        // Each send with fields missing flags the next empty one, in the order email, phone,
        // description, so the fields are filled one at a time.
        host.tapText("Enviar");
        assertEquals("Es obligatorio intorducir un email", String.valueOf(email.getError()));
        email.setText("pedro@example.com");
        host.tapText("Enviar");
        assertEquals("Es obligatorio intorducir un numero de telefono", String.valueOf(phone.getError()));
        phone.setText("61112222");
        host.tapText("Enviar");
        assertEquals("Es obligatorio intorducir una descripcion", String.valueOf(description.getError()));
        description.setText("Ya se vendió");
        ((Spinner) host.top().findViewById(R.id.sp_reason)).setSelection(2);
        host.tapText("Enviar");

        // A successful report closes the form, returns to the detail and shows a confirmation
        // toast.
        host.waitFor("the report to be sent", () -> host.top() instanceof AdDetailListActivity);
        assertEquals("Denuncia enviada correctamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sellerBoxOpensThePublicProfileWithTheSellersAds() {
        startInPanama();
        host.tapText(SEA_VIEW);

        host.tapText("Ver mas anuncios");

        // The public profile lists only the seller's ads, so the sea-view listing must appear and
        // the car listing must not.
        assertTrue(host.top() instanceof PublicProfileActivity);
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.containsAll(List.of("Gómez Bienes Raíces", SEA_VIEW, "Agente inmobiliario")));
        assertFalse(texts.contains("Toyota Corolla"));
    }

    @Test
    public void valuationFormAsksForEveryFieldThenSendsTheRequest() {
        startInPanama();
        host.tapText(SEA_VIEW);
        // For a property the inspection button opens the valuation form. Its price and the name
        // and phone placeholders arrive later, hence the wait.
        detail().findViewById(R.id.iv_ad_detail_inspection_form).performClick();
        host.settle();
        assertTrue(host.top() instanceof AdCertifyFormActivity);
        host.waitFor("the valuation form", () -> AppHost.visibleTexts(host.top()).containsAll(List.of("$75.00", "[Nombre]", "[Teléfono]")));

        host.tapText("Pida su cita ahora");
        // The fields are rows of ll_content, and each row holds an EditText under the same id.
        // Sending with both empty gives each row the same error.
        ViewGroup fields = host.top().findViewById(R.id.ll_content);
        EditText name = fields.getChildAt(0).findViewById(R.id.ad_add_contact_item_text);
        EditText phone = fields.getChildAt(1).findViewById(R.id.ad_add_contact_item_text);
        assertEquals("Rellene todos campos", String.valueOf(name.getError()));
        assertEquals("Rellene todos campos", String.valueOf(phone.getError()));
        name.setText("Pedro Ruiz");
        phone.setText("61112222");
        host.tapText("Pida su cita ahora");

        host.waitFor("the request to be sent", () -> host.top() instanceof AdDetailListActivity);
        assertEquals("Su mensaje ha sido enviado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carInspectionFormSendsTheRequest() {
        startInPanama();
        host.tapText("Toyota Corolla");
        detail().findViewById(R.id.iv_ad_detail_inspection_form).performClick();
        host.settle();
        assertTrue(host.top() instanceof AdCertifyFormActivity);
        // For a car the same form carries a diagnostic title and builds three fields once its
        // definition loads, hence the wait on the child count.
        assertEquals("Diagnostico con asetecnia", String.valueOf(((AdCertifyFormActivity) host.top()).getSupportActionBar().getTitle()));
        ViewGroup fields = host.top().findViewById(R.id.ll_content);
        host.waitFor("the inspection form", () -> fields.getChildCount() == 3);

        // The values go to the rows in order: name, phone, date.
        String[] values = {"Pedro Ruiz", "61112222", "2026-12-20"};
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.ad_add_contact_item_text)).setText(values[i]);
        }
        host.tapText("Pida su cita ahora");

        host.waitFor("the request to be sent", () -> host.top() instanceof AdDetailListActivity);
        assertEquals("Su mensaje ha sido enviado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportTheServerRefusesShowsAnErrorAndCloses() {
        // The email has text but no @ sign. The test then waits for the dialog that the server's
        // answer brings.
        startInPanama();
        host.tapText(SEA_VIEW);
        host.tapMenu("Reportar anuncio");
        ((EditText) host.top().findViewById(R.id.et_contact_email)).setText("pedro(at)example.com");
        ((EditText) host.top().findViewById(R.id.et_contact_phone)).setText("61112222");
        ((EditText) host.top().findViewById(R.id.et_contact_message)).setText("Ya se vendió");

        host.tapText("Enviar");

        host.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Error obteniendo informacion"));
        // Accepting the error dialog closes the report form and returns to the detail.
        host.tapDialogButton("Aceptar");
        assertTrue(host.top() instanceof AdDetailListActivity);
    }
}

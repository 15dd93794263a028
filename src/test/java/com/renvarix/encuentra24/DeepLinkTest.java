/*
 * Opens links of the site in the app and checks the screen each one reaches. A link is handed in
 * the way the system does it, as a VIEW intent to the splash activity, and the test polls until
 * the top activity, or the fragment tagged SECTION in the main activity, has the expected class.
 * Further tests cover a login-only link opened while logged out, a link of another country, a link
 * tapped inside web content, and an unknown path, which is passed on to an outside browser.
 */
package com.renvarix.encuentra24;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.renvarix.encuentra24.activities.SplashActivity;
import androidx.fragment.app.Fragment;

import com.renvarix.encuentra24.activities.ContactActivity;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.activities.SelectCountryActivity;
import com.renvarix.encuentra24.ads.add.AdAddPhotoActivity;
import com.renvarix.encuentra24.ads.detail.AdDetailListActivity;
import com.renvarix.encuentra24.ads.list.ListAdsFragment;
import com.renvarix.encuentra24.ads.list.MapAdFragment;
import com.renvarix.encuentra24.ads.list.SelectCategoryFragment;
import com.renvarix.encuentra24.chat.ChatEmailsMessagesFragment;
import com.renvarix.encuentra24.links.WebActivity;
import com.renvarix.encuentra24.login.LoginRegisterFragment;
import com.renvarix.encuentra24.profile.CreditPlansActivity;
import com.renvarix.encuentra24.profile.EditProfileActivity;
import com.renvarix.encuentra24.profile.MessageDetailActivity;
import com.renvarix.encuentra24.profile.PaymentsHistoryActivity;
import com.renvarix.encuentra24.profile.ProfileFragment;
import com.renvarix.encuentra24.profile.PublicProfileActivity;
import com.renvarix.encuentra24.profile.myads.AdEditMainActivity;
import com.renvarix.encuentra24.search.SearchHistoryActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Links of the site opened in the app, from outside and from inside web content. */
public class DeepLinkTest extends AppTestCase {

    /**
     * Root of the site's links; each test appends a country prefix and a path to it.
     */
    private static final String SITE = "https://www.classifieds.example/";

    private void startIn(String country) {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText(country);
    }

    /** The user opens a link of the site in another app: the system hands it to the app. */
    private void open(String path) {
        // A VIEW intent for the full URL to the splash activity, as the system sends when another
        // app opens a link of the site.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path)));
    }

    private static String uuid(long adId) {
        // Ads in links are named by a name-based UUID of "ad" plus the id, so this builds the link
        // form of a given ad id.
        return UUID.nameUUIDFromBytes(("ad" + adId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void linkToAnAdOpensIt() {
        startIn("Panamá");
        open("panama-es/bienes-raices-venta-de-propiedades-apartamentos/" + uuid(1004));
        host.waitFor("the ad", () -> host.top() instanceof AdDetailListActivity);
        host.waitFor("its title", () -> AppHost.visibleTexts(host.top()).contains("Apartamento con vista al mar"));
    }

    private void opens(String path, Class<?> screen) {
        open("panama-es/" + path);
        // Polls because the route from the splash screen to the target runs asynchronously.
        host.waitFor(path + " opening " + screen.getSimpleName(), () -> screen.isInstance(host.top()));
    }

    /** The main screen shows the section of this fragment. */
    private void opensSection(String path, Class<? extends Fragment> section) {
        open("panama-es/" + path);
        // The main activity shows each section as a fragment tagged SECTION; the link passes once
        // that fragment is an instance of the expected class.
        host.waitFor(path + " opening " + section.getSimpleName(), () -> host.top() instanceof Encuentra24MainActivity
                && section.isInstance(((Encuentra24MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("SECTION")));
    }

    @Test
    public void everyViewOfTheSiteOpensItsScreen() {
        // Logs in first because several of the paths below need a user.
        startLoggedIn("ana@example.com");

        opensSection("categories", SelectCategoryFragment.class);
        opensSection("autos-usados", SelectCategoryFragment.class);
        opensSection("compra-venta-celulares/panama-bella-vista", ListAdsFragment.class);
        opensSection("map/bienes-raices-venta-de-propiedades-apartamentos?q=f_rooms.3", MapAdFragment.class);
        opensSection("user/ads/active", ProfileFragment.class);
        opensSection("user/favorites", ListAdsFragment.class);
        opensSection("user/messages", ChatEmailsMessagesFragment.class);
        opensSection("chat", ChatEmailsMessagesFragment.class);
        opens("user/messages/2002", MessageDetailActivity.class);
        opens("user/payments", PaymentsHistoryActivity.class);
        opens("user/credits/history", PaymentsHistoryActivity.class);
        opens("user/credits", CreditPlansActivity.class);
        opens("user/edit", EditProfileActivity.class);
        // A password reset link with its query parameters lands on the profile editor.
        opens("user/resetpassword?id=501&ts=1&tk=x", EditProfileActivity.class);
        opens("user/profile/id/503", PublicProfileActivity.class);
        opens("recent-searches", SearchHistoryActivity.class);
        opens("contact", ContactActivity.class);
        opens("publish", AdAddPhotoActivity.class);
        opens("edit/1009", AdEditMainActivity.class);
        opens("sell-faster", WebActivity.class);
        opens("content/content_ayuda_app", WebActivity.class);
        opens("countries", SelectCountryActivity.class);
    }

    @Test
    public void loginOnlyLinkOpensOnceLoggedIn() {
        startIn("Panamá");
        // Without a login, the link opens the login section and shows a toast; after the login the
        // credit plans open, so the link is kept until then.
        opensSection("user/credits", LoginRegisterFragment.class);
        assertEquals("Deeplink necesita login", ShadowToast.getTextOfLatestToast());

        logInWithTheForm("ana@example.com");

        host.waitFor("the credit plans", () -> host.top() instanceof CreditPlansActivity);
    }

    @Test
    public void linkOfAnotherCountryOffersToChangeIt() {
        startIn("Panamá");
        open("costa-rica-es/autos-usados/" + uuid(1002));
        // Accepting the change of country opens the ad in the new country, and the stored country
        // id must then be 2.
        host.tapText("Cambiar pais");
        host.waitFor("the ad", () -> host.top() instanceof AdDetailListActivity
                && AppHost.visibleTexts(host.top()).contains("Hyundai Tucson"));
        assertEquals(Long.valueOf(2), AppPreferences.getInstance().getCountryId());
    }

    @Test
    public void linksInsideWebContentAndUnknownLinks() {
        startIn("Panamá");
        opens("sell-faster", WebActivity.class);
        WebView page = host.top().findViewById(R.id.web_activity_browser);
        host.waitFor("the content", () -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The greedy leading .* makes the regex keep the last href in the loaded HTML, which is
        // then passed to the WebViewClient as a tap on that link would be.
        String link = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        host.waitFor("the linked section", () -> host.top() instanceof Encuentra24MainActivity
                && ((Encuentra24MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("SECTION") instanceof SelectCategoryFragment);

        // A path the app does not handle is sent out as an outside intent that carries the full
        // URL.
        open("panama-es/no/such/page");
        host.waitFor("the browser", () -> !host.outsideIntents().isEmpty());
        assertEquals(SITE + "panama-es/no/such/page", host.outsideIntents().get(0).getDataString());
    }
}

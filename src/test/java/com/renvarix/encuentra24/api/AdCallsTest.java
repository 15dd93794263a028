/*
 * Calls the app's own request classes and parsers through ApiCalls.call against the local API
 * server, with no screens involved. A login sets the user for the calls that follow, so the order
 * of the logIn calls decides whose favorites, inbox and ads each step sees. Small builders provide
 * a login, a single-ad fetch, a raw report request, a filled field list and a new-ad post. The two
 * tests chain these builders so that each step checks state left by the step before, such as
 * counters after a job application or an ad's status after a pause.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.adcontactfields.AdContactFieldsetRequest;
import com.renvarix.encuentra24.adcontactjob.AdContactJobParser;
import com.renvarix.encuentra24.adcontactjob.GetAdContactJobRequest;
import com.renvarix.encuentra24.adcontactjob.PostAdContactJobRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.api.adposition.AdPositionParser;
import com.renvarix.encuentra24.api.adposition.AdPositionRequest;
import com.renvarix.encuentra24.api.adposition.AdPositionResponse;
import com.renvarix.encuentra24.api.contact.ContactPostParser;
import com.renvarix.encuentra24.api.contact.ContactPostRequest;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListParser;
import com.renvarix.encuentra24.api.messages.list.MessageListRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListResponse;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.ads.UserAdsIndexRequest;
import com.renvarix.encuentra24.api.user.ads.UserAdsParser;
import com.renvarix.encuentra24.api.user.ads.UserAdsRequest;
import com.renvarix.encuentra24.api.user.ads.UserAdsResult;
import com.renvarix.encuentra24.deletead.DeleteAdParser;
import com.renvarix.encuentra24.deletead.DeleteAdRequest;
import com.renvarix.encuentra24.deletionprice.DeletionPriceParser;
import com.renvarix.encuentra24.deletionprice.DeletionPriceRequest;
import com.renvarix.encuentra24.deletionprice.DeletionPriceResponse;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.favorite.DeleteFavoriteRequest;
import com.renvarix.encuentra24.favorite.GetFavoritesRequest;
import com.renvarix.encuentra24.favorite.PostFavoriteRequest;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.net.ads.track.AdTrackService;
import com.renvarix.encuentra24.net.ads.trackrequest.AdTrackRequest;
import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.post.PostAdRequest;
import com.renvarix.encuentra24.network.ad.repost.AdRepostParser;
import com.renvarix.encuentra24.network.ad.repost.AdRepostRequest;
import com.renvarix.encuentra24.network.ad.repost.AdRepostResult;
import com.renvarix.encuentra24.network.ad.repost.AdRepostStatus;
import com.renvarix.encuentra24.network.ad.repost.AdRepostStatusParser;
import com.renvarix.encuentra24.network.ad.repost.PostAdRepostRequest;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.renvarix.encuentra24.api.AdListCallsTest.chooseCountry;
import static com.renvarix.encuentra24.api.AdListCallsTest.titles;
import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favorites, contact, reports and the owner's ads: the app's requests, client and parsers against the local API server. */
public class AdCallsTest extends AppTestCase {

    @Before
    public void panama() {
        // Runs before each test and chooses the country with the helper shared with
        // AdListCallsTest, because the calls below expect that country's data.
        chooseCountry("934");
    }

    /**
     * Every fixture user has this password; the tests rely on the session lasting for later calls
     * until the next logIn.
     */
    private static void logIn(String email) {
        assertTrue(call(new UserParser(), new LoginRequest(email, "secreto1")).isSuccess());
    }

    /**
     * An ad is fetched with a list request narrowed to one id, and the parsed result is cast to
     * AdResult to reach the ad.
     */
    private static Ad ad(long id) {
        AdListRequest request = new AdListRequest();
        request.setId(String.valueOf(id));
        return ((AdResult) call(new AdParser(), request)).getAd();
    }

    /**
     * Reports go out as a bare ApiRequest with a service name, method and params; only type
     * varies, and an empty type brings back the missing-reason error.
     */
    private static ApiRequest report(long adId, String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("adid", String.valueOf(adId));
        params.put("type", type);
        params.put("email", "");
        params.put("phone", "");
        params.put("descr", "");
        ApiRequest request = new ApiRequest();
        request.setServiceName("FLAG_ADS");
        request.setMethod("POST");
        request.setUrl("https://www.classifieds.example/api.php/v1/ad/flag");
        request.setParams(params);
        return request;
    }

    @Test
    public void favoritesContactAndReports() {
        logIn("ana@example.com");
        // Adding and removing favorites both use the flag parser, which reads only success or an
        // error.
        call(new FlagAdResponseParser(), new PostFavoriteRequest("1006"));
        call(new FlagAdResponseParser(), new DeleteFavoriteRequest("1004"));
        AdListResult favorites = call(new AdListParser(), new GetFavoritesRequest());
        // Adding one favorite and removing another leaves two plain ads and no featured ones.
        assertTrue(favorites.getFeaturedAds().isEmpty());
        assertEquals("[Hyundai Tucson, Apartamento amueblado en Bella Vista]", titles(favorites.getAds()).toString());
        // The favorites counter on the ad itself counts the add.
        assertEquals(1, ad(1006).getAdfavorites());

        // a job application with the offer's own extra field, to the seller's inbox
        AdFieldsetResult form = call(new AdFieldsetParser(), new GetAdContactJobRequest(1008));
        // The offer's own field comes fifth, after the shared ones.
        assertEquals("f_lastjob", form.getFields().get(4).getName());
        PostAdContactJobRequest apply = new PostAdContactJobRequest(1008, "Ana", "ana@example.com", "", "Me interesa", null, null, null);
        // When the extra field is left out, it is the first error key.
        assertEquals("f_lastjob", call(new AdContactJobParser(), apply).getErrors().keySet().iterator().next());
        // Adding the field to the same request object is enough for the retry to pass.
        apply.addParam("f_lastjob", "Agente en Bienes Raíces Istmo");
        assertTrue(call(new AdContactJobParser(), apply).isSuccess());
        // The test expects an application to ad 1011 to fail.
        assertFalse(call(new AdContactJobParser(), new PostAdContactJobRequest(1011, "Ana", "ana@example.com", "", "Hola", null, null, null)).isSuccess());
        // Records a call so that the ad's call counter can be checked below.
        call(new AdTrackService(), new AdTrackRequest(1008, "call"));
        // The seller's login reads the inbox the application was sent to.
        logIn("lucia@example.com");
        MessageListResponse inbox = call(new MessageListParser(), new MessageListRequest());
        assertEquals("Postulación: Agente inmobiliario", inbox.getMessages().get(0).getSubject());
        assertTrue(inbox.getMessages().get(0).getMessage().contains("Último empleo: Agente en Bienes Raíces Istmo"));
        Ad applied = ad(1008);
        // Only the accepted application counts as a message; the rejected first attempt does not.
        assertEquals(1, applied.getAdMessages());
        assertEquals(1, applied.getAdCalls());

        // reports: a reason is needed; the third report takes the ad down
        assertEquals("Elige un motivo", call(new FlagAdResponseParser(), report(1009, "")).getErrorMessage());
        // Two reports with one reason and a third with another each succeed, and after the third
        // the ad can no longer be fetched.
        for (String reason : new String[]{"spam", "spam", "other bad content"}) {
            assertTrue(call(new FlagAdResponseParser(), report(1009, reason)).isSuccess());
        }
        assertFalse(call(new AdParser(), single(1009)).isSuccess());

        // the contact form of the app
        assertTrue(call(new ContactPostParser(), new ContactPostRequest("Ana", "ana@example.com", "", "", "Hola", true)).isSuccess());
        // An address with nothing after the @ is rejected, with the error keyed under fromemail.
        assertEquals("El e-mail no es válido",
                call(new ContactPostParser(), new ContactPostRequest("Ana", "ana@", "", "", "Hola", false)).getErrors().get("fromemail"));
    }

    /**
     * Unlike ad, returns the request itself, so a caller can check isSuccess on a fetch that is
     * expected to fail.
     */
    private static AdListRequest single(long id) {
        AdListRequest request = new AdListRequest();
        request.setId(String.valueOf(id));
        return request;
    }

    /**
     * Values fill the first fields in the order the server lists them; later fields keep what the
     * server sent, and more values than fields throws.
     */
    private static ArrayList<AdField> fields(ApiRequest request, String... values) {
        ArrayList<AdField> fields = ((AdFieldsetResult) call(new AdFieldsetParser(), request)).getFields();
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setValue(values[i]);
        }
        return fields;
    }

    /**
     * Category and region are fixed; setFields is called once for each list, description first.
     */
    private static PostAdRequest newAd(ArrayList<AdField> description, ArrayList<AdField> contact) {
        PostAdRequest post = new PostAdRequest();
        post.setCategory("compra-venta-muebles");
        post.setRegion("panama-bella-vista");
        post.setFields(description);
        post.setFields(contact);
        return post;
    }

    @Test
    public void postEditPauseRepostAndDeleteOwnAds() {
        logIn("ana@example.com");
        // Contact values go to name, email and phone, in that order.
        ArrayList<AdField> contact = fields(new AdContactFieldsetRequest("general"), "Ana", "ana@example.com", "00507 61234567");
        // The title, the first value, is left empty so that the first check fails on it.
        ArrayList<AdField> description = fields(new AdFieldsetRequest("general"), "", "950", "USD", "Nuevo", "Nuevo, de nogal");

        PostAdRequest check = newAd(description, contact);
        // setTest turns the post into a validation check only; posts are parsed by the parser
        // under network.ad.post, not by the imported fieldset parser.
        check.setTest(true);
        assertEquals("Este campo es obligatorio",
                call(new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser(), check).getErrors().get("f_title"));
        description.get(0).setValue("Mesa de nogal");
        check = newAd(description, contact);
        check.setTest(true);
        // With a title set, the rebuilt check passes.
        assertTrue(call(new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser(), check).isSuccess());
        // A three-digit phone fails the contact-only check, with f_phone as the first error key.
        contact.get(2).setValue("123");
        PostAdRequest contactCheck = newAd(description, contact);
        contactCheck.setContactTest();
        assertEquals("f_phone", call(new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser(), contactCheck).getErrors().keySet().iterator().next());
        // The phone is restored so that the publish below sends a valid one.
        contact.get(2).setValue("00507 61234567");

        // published on the free plan with a gold highlight: waits for the highlight's payment
        AdPlanResponse plans = call(new AdPlansParser(), new AdPlanRequest("compra-venta-muebles", null));
        PostAdRequest publish = newAd(description, contact);
        publish.setAdPlan(plans.getPlans().get(0).getPlan());
        // Takes the first plan and adds the gold position to it.
        publish.setPositions(plans.getPlans().get(0), "FEAT_GOLD");
        Ad posted = ((AdResult) call(new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser(), publish)).getAd();
        assertEquals("Mesa de nogal", posted.getTitle());
        // A highlight that is still to be paid leaves the ad pending, with that item listed.
        assertTrue(posted.isPending());
        assertEquals("FEAT_GOLD", posted.getPendingItems().get(0).getId());
        UserAdsResult totals = call(new UserAdsParser(), new UserAdsIndexRequest(0));
        // The new ad is one of the two pending ads.
        assertEquals(2, totals.getTotal("pending"));
        assertEquals(1, totals.getTotal("disabled"));
        assertEquals(1, totals.getTotal("expired"));
        UserAdsRequest pending = new UserAdsRequest();
        pending.setFilter("pending");
        // The pending list starts with the ad just posted.
        assertEquals(posted.getId(), ((UserAdsResult) call(new UserAdsParser(), pending)).getAds().get(0).getId());

        // edit, pause (free for a plain ad), reactivate
        EditAdRequest edit = new EditAdRequest(ad(1015));
        // Only the first two fields get new values; the rest keep what the server sent.
        edit.putFields(fields(new AdFieldsetRequest("general"), "Silla de oficina negra", "40"));
        assertEquals("Silla de oficina negra", ((AdResult) call(new AdParser(), edit)).getAd().getTitle());
        DeletionPriceResponse price = call(new DeletionPriceParser(), new DeletionPriceRequest(1015, "disable"));
        // Pausing this plain ad costs no money, and the credits figure returned is 50.
        assertEquals(0, price.getCost(), 0);
        assertEquals(50, price.getCredits(), 0);
        EditAdRequest pause = new EditAdRequest(ad(1015));
        pause.disapprove();
        assertEquals("disabled", ((AdResult) call(new AdParser(), pause)).getAd().getAdStatus());
        // The request is built from a fresh fetch, so it carries the ad as paused rather than the
        // earlier copy.
        EditAdRequest reactivate = new EditAdRequest(((AdResult) call(new AdParser(), single(1015))).getAd());
        reactivate.approve();
        assertEquals("active", ((AdResult) call(new AdParser(), reactivate)).getAd().getAdStatus());

        // repost: the form and its cost, a highlight ordered, a repost without hours, which costs nothing
        AdRepostResult form = call(new AdRepostParser(), new AdRepostRequest(1015));
        // The repost form quotes a cost of 2 and has two fields.
        assertEquals(2, form.getCost(), 0);
        assertEquals(2, form.getFields().size());
        // Ordering a silver highlight on 1015 leaves that item pending on the ad.
        AdRepostStatus upgrade = call(new AdRepostStatusParser(), new PostAdRepostRequest(1015, null, true, "FEAT_SILVER"));
        assertTrue(upgrade.isSuccess());
        assertEquals("FEAT_SILVER", ((AdResult) call(new AdParser(), single(1015))).getAd().getPendingItems().get(0).getId());
        // With no hours and no highlight, the repost succeeds but reports itself as not active.
        AdRepostStatus reposted = call(new AdRepostStatusParser(), new PostAdRepostRequest(1009, null, false, null));
        assertTrue(reposted.isSuccess());
        assertFalse(reposted.isActive());
        assertEquals(50, ((DeletionPriceResponse) call(new DeletionPriceParser(), new DeletionPriceRequest(1009, "disable"))).getCredits(), 0);
        // After the repost the ad stands in first position.
        assertEquals(1, ((AdPositionResponse) call(new AdPositionParser(), new AdPositionRequest(1009))).getPosition());

        // delete: one's own ad only
        assertFalse(call(new DeleteAdParser(), new DeleteAdRequest(ad(1004))).isSuccess());
        DeleteAdRequest delete = new DeleteAdRequest(ad(1009));
        // The reason travels with the delete, and afterwards the ad can no longer be fetched.
        delete.setReason("vendido");
        assertTrue(call(new DeleteAdParser(), delete).isSuccess());
        assertFalse(call(new AdParser(), single(1009)).isSuccess());
    }
}

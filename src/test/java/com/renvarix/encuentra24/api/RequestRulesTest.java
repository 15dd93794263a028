/*
 * Checks, without any server call, how request objects turn app state into parameters and URLs.
 * List requests read filter values and the SortHolder singleton. Login requests read
 * AppPreferences. Edit, pay and post requests derive position-id arrays from an ad's pending items
 * and the chosen positions. ApiRequest builds its final URL from the static base URL and the HTTP
 * method. SortHolder and AppPreferences are process-wide singletons, so whatever a test sets in
 * them stays set unless it is cleared.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.ads.list.sort.SortHolder;
import com.renvarix.encuentra24.api.adpay.AdPayRequest;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.editad.EditAdRequest;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.network.ad.post.PostAdRequest;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules by which the requests turn the app's state into parameters and URLs. */
public class RequestRulesTest extends AppTestCase {

    /**
     * Clears the singleton sort after each test, so a sort set here does not reach the
     * AdListRequest parameters of another test.
     */
    @After
    public void noSort() {
        SortHolder.getInstance().clear();
    }

    @Test
    public void aFilterGoesOutAsCategoryRegionSortAndSearch() throws Exception {
        Filter filter = new Filter();
        filter.setCategorySlug("autos-usados");
        // The map is filled after it is obtained, so the request sees these values only because
        // getFilterValues hands back the filter's own map.
        Map<String, String> values = filter.getFilterValues();
        values.put("region", "panama");
        values.put("f_currency", "USD");
        values.put("keyword", "corolla");
        values.put("f_fuel", "");
        values.put("f_year", "2015-2020");
        // applyFilter reads the sort from the singleton, so it must be set before that call. Field
        // and direction become sortBy and sortDir.
        SortHolder.getInstance().setSort(new Sort("", "f_price", "desc"));

        AdListRequest request = new AdListRequest();
        request.applyFilter(filter);
        JSONObject params = request.toJson();
        assertEquals("autos-usados", params.get("categoryslug"));
        assertEquals("panama", params.get("regionslug"));
        assertEquals("f_price", params.get("sortBy"));
        assertEquals("desc", params.get("sortDir"));
        // region has its own param; a currency without a price range and empty values are left out
        assertEquals(new HashSet<>(Arrays.asList("keyword.corolla", "f_year.2015-2020")),
                new HashSet<>(Arrays.asList(((String) params.get("search")).split("\\|"))));

        // Once a price range is present, the currency joins the search string. Before this it was
        // dropped.
        values.put("f_price", "1000-5000");
        // A sort field of the literal string "null" produces no sortBy parameter.
        SortHolder.getInstance().setSort(new Sort("", "null", ""));
        AdListRequest withPrice = new AdListRequest();
        withPrice.applyFilter(filter);
        assertTrue(((String) withPrice.toJson().get("search")).contains("f_currency.USD"));
        assertFalse(withPrice.toJson().has("sortBy"));
    }

    @Test
    public void loginNamesItsFieldByTheMobileLoginFeatureAndSendsTheDeviceOnlyWithAPushToken() throws Exception {
        // With the mobile-login feature off and no push token, only the email and password keys
        // are sent.
        assertEquals(Arrays.asList("email", "password"), keys(new LoginRequest("ana@example.com", "x").toJson()));
        AppPreferences.getInstance().setFeatureMobileLogin(true);
        AppPreferences.getInstance().setFcmToken("push-1");
        JSONObject params = new LoginRequest("61234567", "x").toJson();
        // Both the feature flag and a push token are set here. The field is named emailormobile,
        // and the token and countryid travel with it.
        assertEquals("61234567", params.get("emailormobile"));
        assertEquals("push-1", params.get("token"));
        assertTrue(params.has("countryid"));
    }

    @Test
    public void positionsToPayOrOrder() throws Exception {
        // The ad has two pending positions, FEAT_GOLD (fee 10) and AUTO_PLUS (fee 12), which sum
        // to the pending amount of 22.
        Ad ad = new Ad(new JSONObject("{\"id\":7,\"pending\":{\"amount\":22,\"details\":["
                + "{\"id\":\"FEAT_GOLD\",\"descr\":\"Oro\",\"fee\":10},{\"id\":\"AUTO_PLUS\",\"descr\":\"Plus\",\"fee\":12}]}}"));
        EditAdRequest upFree = new EditAdRequest(ad);
        // With the last flag true, an up position keeps the pending AUTO_PLUS and appends UP_FREE,
        // while a feature keeps FEAT_GOLD and appends FEAT_PLAT. With the flag false, only the new
        // position is sent.
        upFree.setPositionIds(ad, null, "UP_FREE", true);
        assertEquals("[\"AUTO_PLUS\",\"UP_FREE\"]", upFree.toJson().get("positionids").toString());
        EditAdRequest feature = new EditAdRequest(ad);
        feature.setPositionIds(ad, "FEAT_PLAT", null, true);
        assertEquals("[\"FEAT_GOLD\",\"FEAT_PLAT\"]", feature.toJson().get("positionids").toString());
        EditAdRequest onlyNew = new EditAdRequest(ad);
        onlyNew.setPositionIds(ad, "FEAT_PLAT", null, false);
        assertEquals("[\"FEAT_PLAT\"]", onlyNew.toJson().get("positionids").toString());

        // The zero-fee FREE item is left out of positionids, so only FEAT_GOLD goes out.
        ArrayList<PayItem> items = new ArrayList<>(Arrays.asList(new PayItem("FREE", "", 0), new PayItem("FEAT_GOLD", "", 10)));
        AdPayRequest byCard = new AdPayRequest("stripe", 7, items, "tok_visa");
        assertEquals("[\"FEAT_GOLD\"]", byCard.toJson().get("positionids").toString());
        assertEquals("tok_visa", byCard.toJson().get("stripeToken"));
        AdPayRequest byCredits = new AdPayRequest("credits", 7, items, "tok_visa");
        // The same token given to a credits payment sends neither a Stripe nor a PayPal token.
        assertFalse(byCredits.toJson().has("stripeToken") || byCredits.toJson().has("paypalToken"));

        PostAdRequest post = new PostAdRequest();
        post.setPositions(new AdPlan(new JSONObject("{\"plan\":\"FREE\",\"enabled\":true}")), "");
        assertEquals("[\"FREE\"]", post.toJson().get("positionids").toString());
        // A second setPositions with no plan replaces the earlier FREE, so the array holds only
        // the feature.
        post.setPositions(null, "FEAT_GOLD");
        assertEquals("[\"FEAT_GOLD\"]", post.toJson().get("positionids").toString());
    }

    /**
     * Collects the keys in the JSONObject's iteration order, for comparison as a list.
     */
    private static java.util.List<String> keys(JSONObject json) {
        java.util.List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void theBaseUrlReplacesOnlySchemeAndHost() {
        ApiRequest request = new ApiRequest();
        request.setUrl("https://www.listings.example/api.php/v1/list/map?search=f_make.Kia|");
        request.addParam("page", 2);
        // With no base URL, the URL keeps its own host. The '|' in the query is encoded as %7C,
        // and added params are appended after the existing query.
        ApiRequest.setBaseUrl(null);
        assertEquals("https://www.listings.example/api.php/v1/list/map?search=f_make.Kia%7C&page=2", request.getRequestUrl());
        // A base URL swaps in only the scheme, host and port. The path and query are kept, and its
        // trailing slash does not double the path's slash.
        ApiRequest.setBaseUrl("http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9/api.php/v1/list/map?search=f_make.Kia%7C&page=2", request.getRequestUrl());
        // For PUT, the added page param no longer appears in the URL, while the query given in
        // setUrl remains.
        request.setMethod("PUT");
        assertEquals("http://127.0.0.1:9/api.php/v1/list/map?search=f_make.Kia%7C", request.getRequestUrl());
    }
}

/*
 * Drives the ad list, search tree, field, suggestion, detail, related-ad and map calls end to end,
 * and checks each parsed result against the data the server holds for country 934 and country 2.
 * Before each test, chooseCountry loads the server's country list and stores the matching country
 * in the AppPreferences singleton, so the country is set before any request is built. The
 * SortHolder singleton is also shared: the list test sets a sort before it builds its request, and
 * noSort clears the sort after every test. Each assertion reads the result that call returns for
 * the parser and request passed to it.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.ads.list.sort.SortHolder;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.api.keywordsuggestion.KeywordSuggestionParser;
import com.renvarix.encuentra24.api.keywordsuggestion.KeywordSuggestionRequest;
import com.renvarix.encuentra24.api.keywordsuggestion.KeywordSuggestionResponse;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.api.map.AdMapParser;
import com.renvarix.encuentra24.api.map.AdMapResult;
import com.renvarix.encuentra24.api.publicprofile.AdsPublicProfileRequest;
import com.renvarix.encuentra24.fieldoption.FieldOptionParser;
import com.renvarix.encuentra24.fieldoption.FieldOptionRequest;
import com.renvarix.encuentra24.fieldoption.FieldOptionResponse;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Filter;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Sort;
import com.renvarix.encuentra24.net.ads.region.RegionResultHandler;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsParser;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsRequest;
import com.renvarix.encuentra24.net.api.relatedads.RelatedAdsResponse;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionParser;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionRequest;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionResponse;
import com.renvarix.encuentra24.net.categories.fields.CategoriesParser;
import com.renvarix.encuentra24.net.categories.fields.CategoriesRequest;
import com.renvarix.encuentra24.net.categories.fields.SearchFieldsResponse;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.countries.CountryParser;
import com.renvarix.encuentra24.net.countries.CountryResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.TreeDropDownParser;
import com.renvarix.encuentra24.network.ad.TreeDropDownResult;
import com.renvarix.encuentra24.network.search.SearchFieldsRequest;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad list, search and detail calls: the app's requests, client and parsers against the local API server. */
public class AdListCallsTest extends AppTestCase {

    /** Picks the country as the country screen does: from the server's list. */
    static void chooseCountry(String id) {
        // A bare ApiRequest carries the service name, method and URL itself, and CountryParser
        // turns the body into a CountryResponse.
        ApiRequest request = new ApiRequest();
        request.setServiceName("SERVICE_GET_COUNTRY");
        request.setMethod("GET");
        request.setUrl("https://www.classifieds.example/api.php/v1/user/country");
        for (Country country : ((CountryResponse) call(new CountryParser(), request)).getCountries()) {
            // Ids are compared as strings, so "934" matches a numeric id of 934. If nothing
            // matches, the stored country stays as it was; if several match, the last one wins.
            if (String.valueOf(country.getId()).equals(id)) {
                AppPreferences.getInstance().setCountry(country);
            }
        }
    }

    /**
     * Runs before each test, so every call in the class is made with 934 as the chosen country.
     */
    @Before
    public void panama() {
        chooseCountry("934");
    }

    /**
     * SortHolder is a shared singleton. Clearing it after each test stops the price sort set in
     * the list test from applying to later requests.
     */
    @After
    public void noSort() {
        SortHolder.getInstance().clear();
    }

    /**
     * Keeps only entries of Ad.TYPE_AD, in list order, so banners and other non-ad entries in a
     * result are left out of the compared string.
     */
    static List<String> titles(List<Ad> ads) {
        List<String> titles = new ArrayList<>();
        for (Ad ad : ads) {
            if (ad.getType() == Ad.TYPE_AD) {
                titles.add(ad.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void treesFieldsAndSuggestions() {
        SearchFieldsRequest categoriesRequest = new SearchFieldsRequest();
        categoriesRequest.build();
        // The parser returns a Node tree of categories. Children are reached by index, so the
        // assertions below depend on the order the server lists them in.
        Node<Category> categories = ((TreeDropDownResult) call(new TreeDropDownParser(0), categoriesRequest)).getTree();
        // Index 1 is the second top-level category. Its ad count is read as the string "4", not as
        // a number.
        Category realEstate = (Category) categories.getChildAt(1).getData();
        assertEquals("bienes-raices", realEstate.getSlug());
        assertEquals("4", realEstate.getCountAds());
        assertEquals("bienes-raices-venta-de-propiedades-apartamentos",
                ((Category) categories.getChildAt(1).getChildAt(0).getChildAt(1).getData()).getSlug());
        // Regions go through the same tree parser, with a RegionResultHandler as the request, and
        // give two top-level regions here.
        Node<?> regions = ((TreeDropDownResult) call(new TreeDropDownParser(1), new RegionResultHandler())).getTree();
        assertEquals(2, regions.countChildren());
        assertEquals("panama-san-francisco", regions.getChildAt(0).getChildAt(1).getData().getSlug());

        // Search fields are keyed by category slug, and 934L matches the country chosen before the
        // test.
        SearchFieldsResponse searchFields = call(new CategoriesParser(), new CategoriesRequest(934L, true));
        assertEquals("f_price", searchFields.getFields().get("auto").get(3).getField());
        // The price field is fourth in the auto list and holds its currencies in a map keyed by
        // currency code.
        assertTrue(searchFields.getFields().get("auto").get(3).getCurrencies().containsKey("USD"));
        AdFieldsetResult fieldset = call(new AdFieldsetParser(), new AdFieldsetRequest("auto"));
        assertFalse(fieldset.getFields().isEmpty());
        FieldOptionResponse models = call(new FieldOptionParser(), new FieldOptionRequest("f_model", "Toyota"));
        assertEquals("Corolla", models.getChoices().get(0).getLabel());

        KeywordSuggestionRequest keywords = new KeywordSuggestionRequest();
        keywords.setTerm("apartamento");
        // Each keyword suggestion has both a label and a value. The third one's value is a
        // category slug rather than free text.
        KeywordSuggestionResponse suggested = call(new KeywordSuggestionParser(), keywords);
        assertEquals("apartamento con vista al mar", suggested.getSuggestions().get(0).getLabel());
        assertEquals("bienes-raices-venta-de-propiedades-apartamentos", suggested.getSuggestions().get(2).getValue());
        SuggestionRequest categoryFor = new SuggestionRequest();
        categoryFor.setQuery("Sofá de cuero");
        SuggestionResponse categoriesFor = call(new SuggestionParser(), categoryFor);
        assertEquals("compra-venta-muebles", categoriesFor.getSuggestions().get(0).getSlug());
        // The percent is compared with a delta of 0, so it must be exactly 100.
        assertEquals(100, categoriesFor.getSuggestions().get(0).getPercent(), 0);
    }

    @Test
    public void listFilteredSortedPagedAndSingleAds() {
        Filter filter = new Filter();
        filter.setCategorySlug("compra-venta-muebles");
        filter.getFilterValues().put("region", "panama-bella-vista");
        filter.getFilterValues().put("f_price", "60-100");
        filter.getFilterValues().put("f_currency", "USD");
        // The sort goes into the shared holder before the request is built. The result's active
        // sort then reports f_price.
        SortHolder.getInstance().setSort(new Sort("", "f_price", "asc"));
        AdListRequest search = new AdListRequest();
        // The filter supplies the category slug plus region, price range and currency values. A
        // price of 60-100 in USD narrows the furniture ads to the four titles below, cheapest
        // first.
        search.applyFilter(filter);
        AdListResult found = call(new AdListParser(), search);
        assertEquals("[Mecedora, Estante para libros, Alfombra grande, Horno eléctrico]", titles(found.getAds()).toString());
        assertEquals("f_price", found.getActiveSort().getSortBy());

        // This is a fresh request with no filter. Asking for page 2 at 10 per page, the response
        // reports page 2 of 3.
        AdListRequest page = new AdListRequest();
        page.setPage(2);
        page.setPerPage(10);
        AdListResult second = call(new AdListParser(), page);
        assertEquals(2, second.getPage());
        assertEquals(3, second.getTotalPages());

        // Costa Rica's Plat+ ad goes to the top block
        AdListRequest costaRica = new AdListRequest();
        // The countryid param of 2 asks for that country's list even though 934 is the stored
        // choice.
        costaRica.addParam("countryid", "2");
        AdListResult featured = call(new AdListParser(), costaRica);
        // Ad 1002 comes back both as the first featured ad and as the first entry of the ads list,
        // typed Plat+.
        assertEquals(1002, featured.getFeaturedAds().get(0).getId());
        assertEquals(Ad.TYPE_PLAT_PLUS, featured.getAds().get(0).getType());

        AdListRequest byUuid = new AdListRequest();
        // Ad 1004 is fetched by numeric id to read its uuid field, then fetched again with setId
        // given that uuid, so setId accepts either form.
        byUuid.setId(((AdResult) call(new AdParser(), single("1004"))).getAd().getFieldsetString("uuid"));
        Ad apartment = ((AdResult) call(new AdParser(), byUuid)).getAd();
        assertEquals("Apartamento con vista al mar", apartment.getTitle());
        // By this line ad 1004 has been fetched twice, once by id and once by uuid.
        assertEquals(2, apartment.getAdviews());
        // Ad 1011 returns an error message instead of an ad.
        assertEquals("El anuncio no existe o ya no está publicado", call(new AdParser(), single("1011")).getErrorMessage());

        AdsPublicProfileRequest ofSeller = new AdsPublicProfileRequest();
        ofSeller.setUserId(503);
        // The public profile request lists the five ads of user 503 through the same AdListParser.
        assertEquals(5, ((AdListResult) call(new AdListParser(), ofSeller)).getAds().size());

        RelatedAdsResponse related = call(new RelatedAdsParser(), new RelatedAdsRequest("1006"));
        assertEquals(1004, related.getRelatedAds().get(0).getId());
        AdListRequest relatedList = new AdListRequest();
        // Pairs the related ad 1004 with 1011. Only the title of 1004 comes back.
        relatedList.setIds(new ArrayList<>(java.util.Arrays.asList(related.getRelatedAds().get(0).getId(), 1011L)));
        assertEquals("[Apartamento con vista al mar]", titles(((AdListResult) call(new AdListParser(), relatedList)).getAds()).toString());

        // the map's own query: the bounds around Panama City leave out the house in David
        ApiRequest map = new ApiRequest();
        // A bare ApiRequest with the whole map query in the URL: country 934, real estate, price
        // 0-220000, and the box corners given as llat/llng and ulat/ulng.
        map.setServiceName("SERVICE_GET_MAP_ADS");
        map.setUrl("https://www.listings.example/api.php/v1/list/map?countryid=934&categoryslug=bienes-raices&search=f_price.0-220000|"
                + "&llat=9.1&llng=-79.4&ulat=8.9&ulng=-79.6");
        AdMapResult pins = call(new AdMapParser(), map);
        assertEquals(2, pins.getCount());
        // Pin ids are sorted before the comparison, so the assertion does not depend on the order
        // the server returns them in.
        assertEquals("[1006, 1035]", pins.getMaps().stream().map(pin -> pin.getId()).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Builds a list request that carries only an id, which is the form AdParser receives for a
     * single ad.
     */
    private static AdListRequest single(String id) {
        AdListRequest request = new AdListRequest();
        request.setId(id);
        return request;
    }
}

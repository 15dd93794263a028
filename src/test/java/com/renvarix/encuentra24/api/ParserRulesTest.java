/*
 * Feeds hand-written JSON bodies straight to parsers, with no server involved, and checks the
 * results they build. The ad list checks cover the superfeatfirst switch, banner and infocard
 * placement, and bodies that are null or carry an empty sort. The other checks cover bodies that
 * are a bare JSON string and the different shapes the errors field takes. One check depends on the
 * AppPreferences singleton: the forgot-password parser rejects a phone number, then accepts one
 * once mobile login is switched on.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.adcontactjob.AdContactJobParser;
import com.renvarix.encuentra24.api.list.AdListParser;
import com.renvarix.encuentra24.api.list.AdListResult;
import com.renvarix.encuentra24.api.password.OlxForgotPasswordParser;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.useremail.delete.UserEmailDeleteParser;
import com.renvarix.encuentra24.deletead.DeleteAdParser;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.net.api.userphone.add.UserPhoneListParser;
import com.renvarix.encuentra24.net.api.userphone.delete.DeleteUserPhoneParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the parsers apply to the bodies they read, beyond the shapes the local server answers. */
public class ParserRulesTest extends AppTestCase {

    /**
     * Three records in the order 1, 2, 3. Only record 2 is flagged featuredsuper, and the flag is
     * the string "true".
     */
    private static final String RECORDS = "\"records\":[{\"id\":1},{\"id\":2,\"featuredsuper\":\"true\"},{\"id\":3}]";

    /**
     * Shows each ad as its id and every other entry as type:content, so placements can be compared
     * in one string.
     */
    private static List<String> items(List<Ad> ads) {
        List<String> items = new ArrayList<>();
        for (Ad ad : ads) {
            items.add(ad.getType() == Ad.TYPE_AD ? String.valueOf(ad.getId()) : ad.getType() + ":" + ad.getContent());
        }
        return items;
    }

    @Test
    public void adListPullsPlatPlusAdsToTheTopOnlyWhenAskedAndPlacesBannersByPosition() {
        AdListResult split = new AdListParser().parse("{\"superfeatfirst\":true," + RECORDS
                + ",\"banners\":[{\"position\":1,\"content\":\"b\"}],\"infocards\":[{\"position\":9,\"content\":\"box\"}]}");
        // With superfeatfirst true, record 2 leaves the ad run and is listed as featured. The list
        // opens with an entry that has no content, the position 1 banner lands at index 1, ads 1
        // and 3 follow, and the infocard asking for position 9, past the end, comes last.
        assertEquals("[1:, 2:b, 1, 3, 3:box]", items(split.getAds()).toString());
        assertEquals(2, split.getFeaturedAds().get(0).getId());

        AdListResult inOrder = new AdListParser().parse("{\"superfeatfirst\":false," + RECORDS + "}");
        // With the switch false, the records keep their order, none is typed apart, and no
        // featured ads are collected.
        assertEquals("[1, 2, 3]", items(inOrder.getAds()).toString());
        assertTrue(inOrder.getFeaturedAds().isEmpty());

        assertTrue(new AdListParser().parse("{" + RECORDS + ",\"sort\":{\"fields\":[]}}").isSuccess());
        // A null body is not an error: the result succeeds with an empty ad list.
        AdListResult none = new AdListParser().parse(null);
        assertTrue(none.isSuccess() && none.getAds().isEmpty());
    }

    @Test
    public void bareSuccessBodiesAndTheirErrorForms() {
        OlxForgotPasswordParser claim = new OlxForgotPasswordParser();
        // The body is a bare JSON string. An email is accepted, and a phone number is not while
        // mobile login is off.
        assertTrue(claim.parseOlxForgotPassword("\"ana@example.com\"").isSuccess());
        assertFalse(claim.parseOlxForgotPassword("\"61234567\"").isSuccess());
        // Turning the flag on in the shared preferences lets a spaced phone number through. Text
        // that is neither an email nor a phone number still fails.
        AppPreferences.getInstance().setFeatureMobileLogin(true);
        assertTrue(claim.parseOlxForgotPassword("\"6123 4567\"").isSuccess());
        ServiceResponse unknown = claim.parseOlxForgotPassword("{\"status\":\"error\",\"errors\":{\"email\":\"No existe\"}}");
        assertFalse(unknown.isSuccess());
        assertEquals("No existe", unknown.getErrors().get("email"));
        assertFalse(claim.parseOlxForgotPassword("\"no es nada\"").isSuccess());

        // AdContactJobParser accepts only the bare string ok, and an object with status ok fails.
        // The delete parsers treat an empty string body as success and an errors list as failure.
        assertTrue(new AdContactJobParser().parse("\"ok\"").isSuccess());
        assertFalse(new AdContactJobParser().parse("{\"status\":\"ok\"}").isSuccess());
        assertTrue(new DeleteAdParser().parse("\"\"").isSuccess());
        assertTrue(new UserEmailDeleteParser().parse("\"\"").isSuccess());
        assertTrue(((ServiceResponse) new DeleteUserPhoneParser().parse("\"\"")).isSuccess());
        assertFalse(new DeleteAdParser().parse("{\"status\":\"error\",\"errors\":[\"No es tuyo\"]}").isSuccess());

        // the phone list needs its maxcount, as a number in a string
        String phone = "{\"numberlocal\":\"1234567\",\"numberarea\":\"6\",\"numberformatted\":\"+507 6123-4567\",\"numbercountry\":\"507\"}";
        assertEquals(5, new UserPhoneListParser().parseUserPhoneList("{\"data\":{\"phones\":[" + phone + "],\"maxcount\":\"5\"}}").getLimit());
        assertFalse(new UserPhoneListParser().parseUserPhoneList("{\"data\":{\"phones\":[" + phone + "]}}").isSuccess());
    }

    @Test
    public void errorsReadByFieldFromEachFormTheServerUses() {
        UserParser parser = new UserParser();
        // When a field's errors are a list, the first message is kept for that field. Errors given
        // as one string become the error message. With no errors at all the map is null, and
        // getErrorMessageOr returns the default.
        ServiceResponse lists = parser.parseUser("{\"status\":\"error\",\"errors\":{\"pwd\":[\"Muy corta\",\"Sin números\"]}}");
        assertEquals("Muy corta", lists.getErrors().get("pwd"));
        ServiceResponse text = parser.parseUser("{\"status\":\"error\",\"errors\":\"Servicio no disponible\"}");
        assertEquals("Servicio no disponible", text.getErrorMessage());
        ServiceResponse bare = parser.parseUser("{\"status\":\"error\"}");
        assertNull(bare.getErrors());
        assertEquals("Error", bare.getErrorMessageOr("Error"));
    }
}

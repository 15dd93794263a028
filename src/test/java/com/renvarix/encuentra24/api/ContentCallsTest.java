/*
 * Logs in, reads and marks messages, posts statistics forms, fetches content, links and features,
 * submits inspections and writes in chat rooms, and checks what each parser returns. Each test
 * first picks 934 through AdListCallsTest.chooseCountry. Calls that need a user come after logIn,
 * which asserts that the login succeeds. Several steps build on earlier ones in the same test: the
 * message marked read is the one the first page returned, the statistics views are built from
 * fields fetched just before, and the chat token comes from the logged-in session. Form input is
 * passed as EditText and StatFieldView objects created on the Robolectric application.
 */
package com.renvarix.encuentra24.api;

import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.fields.StatFieldView;
import com.renvarix.encuentra24.api.content.features.FeaturesParser;
import com.renvarix.encuentra24.api.content.features.FeaturesRequest;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.messages.detail.MessageDetailParser;
import com.renvarix.encuentra24.api.messages.list.MessageListParser;
import com.renvarix.encuentra24.api.messages.list.MessageListRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListResponse;
import com.renvarix.encuentra24.api.messages.list.MessageStatusParser;
import com.renvarix.encuentra24.api.stat.category.CategoryMenuParser;
import com.renvarix.encuentra24.api.stat.category.CategoryMenuRequest;
import com.renvarix.encuentra24.api.stat.category.CategoryMenuResult;
import com.renvarix.encuentra24.api.stat.graph.StatFieldsParser;
import com.renvarix.encuentra24.api.stat.graph.StatFieldsResult;
import com.renvarix.encuentra24.api.stat.graph.StatGraphParser;
import com.renvarix.encuentra24.api.stat.graph.StatGraphPostRequest;
import com.renvarix.encuentra24.api.stat.graph.StatGraphRequest;
import com.renvarix.encuentra24.api.stat.graph.StatGraphResult;
import com.renvarix.encuentra24.api.stat.model.StatModelParser;
import com.renvarix.encuentra24.api.stat.model.StatModelRequest;
import com.renvarix.encuentra24.api.stat.model.StatModelResult;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.chat.api.ChatResponseParser;
import com.renvarix.encuentra24.chat.api.DeleteChatMessageRequest;
import com.renvarix.encuentra24.chat.api.PostChatMessageRequest;
import com.renvarix.encuentra24.chat.api.PutChatMessageRequest;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.net.ad.inspection.InspectionParser;
import com.renvarix.encuentra24.net.ad.inspection.InspectionRequest;
import com.renvarix.encuentra24.net.ad.inspection.InspectionResponse;
import com.renvarix.encuentra24.net.ad.inspection.InspectionSubmitParser;
import com.renvarix.encuentra24.net.ad.inspection.InspectionSubmitRequest;
import com.renvarix.encuentra24.net.ad.valuation.ValuationParser;
import com.renvarix.encuentra24.net.ad.valuation.ValuationRequest;
import com.renvarix.encuentra24.net.ad.valuation.ValuationResponse;
import com.renvarix.encuentra24.net.api.stats.StatsParser;
import com.renvarix.encuentra24.net.api.stats.StatsRequest;
import com.renvarix.encuentra24.net.api.stats.StatsResponse;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkParser;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkRequest;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkResponse;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renvarix.encuentra24.api.AdListCallsTest.chooseCountry;
import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages, statistics, content, links, features, inspections and chat rooms through the app's requests against the local API server. */
public class ContentCallsTest extends AppTestCase {

    @Before
    public void panama() {
        chooseCountry("934");
    }

    /**
     * Every test user shares the password secreto1. The assertion stops the test here if the login
     * fails, before any call that needs the session.
     */
    private static void logIn(String email) {
        assertTrue(call(new UserParser(), new LoginRequest(email, "secreto1")).isSuccess());
    }

    /**
     * The tag holds the field name and the text holds its value. InspectionSubmitRequest is given
     * a list of these views.
     */
    private static EditText field(String name, String value) {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setTag(name);
        text.setText(value);
        return text;
    }

    @Test
    public void messagesPagedOneByIdAndMarkedRead() {
        logIn("ana@example.com");
        MessageListRequest first = new MessageListRequest();
        // With one message per page, a total of more than one page shows the user has at least two
        // messages.
        first.setPerPage(1);
        first.setPage(1);
        MessageListResponse page = call(new MessageListParser(), first);
        assertEquals(1, page.getMessages().size());
        assertTrue(page.getState().getTotalPages() > 1);
        Message newest = page.getMessages().get(0);

        MessageListRequest byId = new MessageListRequest();
        // The newest message is looked up by id through MessageStatusParser, and its subject must
        // match the one from the list.
        byId.setId(newest.getId());
        assertEquals(newest.getSubject(), ((MessageListResponse) call(new MessageStatusParser(), byId)).getMessages().get(0).getSubject());
        MessageListRequest unknown = new MessageListRequest();
        // Id 1 returns the server's error text instead of a message.
        unknown.setId("1");
        assertEquals("El mensaje no existe", call(new MessageStatusParser(), unknown).getErrorMessage());

        // Marking a message read uses a bare PUT ApiRequest with the message id and isread true.
        // The same byId request is then sent again to see the change.
        ApiRequest read = new ApiRequest();
        read.setServiceName("USER_MESSAGE");
        read.setMethod("PUT");
        read.setUrl("https://www.listings.example/api.php/v1/user/message");
        read.addParam("id", newest.getId());
        read.addParam("isread", true);
        call(new MessageDetailParser(), read);
        assertTrue(((MessageListResponse) call(new MessageStatusParser(), byId)).getMessages().get(0).isRead());
    }

    @Test
    public void marketStatisticsFromTheStoredAds() {
        logIn("ana@example.com");
        // The first car statistics field is f_make, and its possible values are keyed, with Honda
        // in third place.
        StatFieldsResult fields = call(new StatFieldsParser(), new StatGraphRequest("car"));
        assertEquals("f_make", fields.getFields().get(0).getField());
        assertEquals("Honda", fields.getFields().get(0).getPossibleValues().get(2).getKey());
        List<StatFieldView> views = new ArrayList<>();
        // The views need a parent, which is given the app theme on top of the Robolectric
        // application context.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (StatField field : fields.getFields()) {
            views.add(new StatFieldView(parent, field));
        }
        // Posting with no make chosen returns an error map whose first key is f_make.
        assertEquals("f_make", call(new StatGraphParser(), new StatGraphPostRequest("car", views, null)).getErrors().keySet().iterator().next());
        // The value is set on the StatField object the first view was built from, and the same
        // views list is posted again. This time the answer is a single value of 14500.
        fields.getFields().get(0).setValue("Toyota");
        StatGraphResult toyotas = call(new StatGraphParser(), new StatGraphPostRequest("car", views, null));
        assertEquals(1, toyotas.getValues().size());
        assertEquals(14500, toyotas.getValues().get(0).getValue());

        // The menu for panama starts with a group label, followed by category slugs. The menu for
        // managua is empty.
        CategoryMenuResult propertyTypes = call(new CategoryMenuParser(), new CategoryMenuRequest("panama"));
        assertEquals("Venta de propiedades", propertyTypes.getValues().get(0).getKey());
        assertEquals("bienes-raices-venta-de-propiedades-apartamentos", propertyTypes.getValues().get(1).getKey());
        assertTrue(((CategoryMenuResult) call(new CategoryMenuParser(), new CategoryMenuRequest("managua"))).getValues().isEmpty());
        StatModelResult models = call(new StatModelParser(), new StatModelRequest("Hyundai"));
        assertEquals("Tucson", models.getValues().get(0).getValue());

        // Prices for ad 1006 come back as two maps, and the build prices hold a single value,
        // 199000.
        StatsResponse prices = call(new StatsParser(), new StatsRequest("1006"));
        assertEquals("[199000]", prices.getBuildPrices().values().toString());
        assertFalse(prices.getCurrentPrices().isEmpty());
    }

    @Test
    public void contentLinksFeaturesInspectionsAndChatRooms() {
        // The about box comes back as markup that starts with a tag. An unknown box name gives a
        // failed response.
        ContentBoxResponse about = call(new ContentBoxParser(), new ContentBoxRequest("content_acerca_app"));
        assertTrue(about.getContent().startsWith("<"));
        assertFalse(call(new ContentBoxParser(), new ContentBoxRequest("content_nada")).isSuccess());
        // A deep link URL resolves to a country id: the costa-rica-es path gives 2, and an unknown
        // path fails.
        DeepLinkResponse link = call(new DeepLinkParser(), new DeepLinkRequest("https://www.classifieds.example/costa-rica-es/user/messages/7"));
        assertEquals(2, link.getDeepLink().getCountryId());
        assertFalse(call(new DeepLinkParser(), new DeepLinkRequest("https://www.classifieds.example/panama-es/no/such/page")).isSuccess());
        // Parsing the features response stores its flags in AppPreferences, and the next two
        // assertions read them back.
        assertTrue(call(new FeaturesParser(), new FeaturesRequest()).isSuccess());
        assertTrue(AppPreferences.getInstance().isFeatureMobileLogin());
        assertTrue(AppPreferences.getInstance().getAutoCertification().containsKey("Asetecnia"));

        // inspection of a car that offers it, valuation of a property
        InspectionResponse form = call(new InspectionParser(), new InspectionRequest(1001, "asetecnia"));
        assertEquals(4, form.getFields().size());
        assertFalse(call(new InspectionParser(), new InspectionRequest(1003, "asetecnia")).isSuccess());
        // The valuation price is compared with a delta of 0, so it must be exactly 75.
        assertEquals(75, ((ValuationResponse) call(new ValuationParser(), new ValuationRequest(1004, "avaluos"))).getPrice(), 0);
        // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
        // would throw on the add further down.
        List<EditText> filled = new ArrayList<>(Arrays.asList(field("name", "Ana"), field("phone", "61234567")));
        // Without a date field the submission is refused, and the error is keyed by date.
        assertEquals("Este campo es obligatorio",
                call(new InspectionSubmitParser(), new InspectionSubmitRequest(1001, filled, "asetecnia")).getErrors().get("date"));
        // Adding the date field to the same list makes the second submission succeed.
        filled.add(field("date", "2030-01-15"));
        assertTrue(call(new InspectionSubmitParser(), new InspectionSubmitRequest(1001, filled, "asetecnia")).isSuccess());

        // chat rooms: opened with the JWT of the session, written in, left
        logIn("ana@example.com");
        // The JWT is fetched after logIn, so it belongs to the logged-in session. The chat
        // requests take it as their last argument.
        String jwt = ((JwtResult) call(new JwtParser(), new JwtRequest())).getToken();
        // A token that is not a JWT gets a response with status error.
        assertEquals("error", ((com.renvarix.encuentra24.chat.api.ChatResponse) call(new ChatResponseParser(),
                new PostChatMessageRequest(1004, 1, "Hola", "not-a-token"))).getStatus());
        // Ad 1009 refuses the post even with a valid token, while ad 1004 accepts it.
        assertFalse(call(new ChatResponseParser(), new PostChatMessageRequest(1009, 1, "Hola", jwt)).isSuccess());
        assertTrue(call(new ChatResponseParser(), new PostChatMessageRequest(1004, 1, "¿Sigue disponible?", jwt)).isSuccess());
        // The PUT writes into the room opened by the post, addressed by the string id 1004_501.
        assertTrue(call(new ChatResponseParser(), new PutChatMessageRequest("1004_501", 1, "¿Y el precio?", jwt)).isSuccess());
        assertTrue(call(new ChatResponseParser(), new DeleteChatMessageRequest("501", "1004_501")).isSuccess());
        // The delete for 501 has already gone through; the same room asked for by 502 afterwards
        // answers El chat no existe.
        ServiceResponse stranger = call(new ChatResponseParser(), new DeleteChatMessageRequest("502", "1004_501"));
        assertEquals("El chat no existe", stranger.getErrorMessage());
    }
}

/*
 * Tests the app's HTTP client against an in-process HttpServer bound to a free loopback port.
 * Setup points the static ApiRequest base URL at that server, so every request in a test reaches
 * it, including requests built with another host in their own URL. The handler logs each call into
 * received and answers with whatever reply holds at that moment. A test therefore sets reply
 * before a call and inspects received afterwards. The server is created fresh before each test and
 * stopped after it.
 */
package com.renvarix.encuentra24.net.client;

import android.os.Looper;

import com.renvarix.encuentra24.api.keywordsuggestion.KeywordSuggestionRequest;
import com.renvarix.encuentra24.api.password.ForgotPasswordParser;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.net.api.usersignup.PostUserRequest;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.AppTestCase;
import com.sun.net.httpserver.HttpServer;
import com.zenmeren.commons.errors.ServiceError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.renvarix.encuentra24.testing.ApiCalls.answer;
import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's HTTP client (ApiRequest, CachedCallService, ServiceResponse) against a server of the test's own. */
public class ApiClientTest extends AppTestCase {

    /**
     * Created in startOwnServer and stopped in stopOwnServer, so no server or port outlives a
     * single test.
     */
    private HttpServer server;
    /** What the server received: "METHOD path?query", the content type and the body, per call. */
    private final List<String[]> received = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between calls. The default "{}" is an empty JSON object.
     */
    private volatile String reply = "{}";

    @Before
    public void startOwnServer() throws Exception {
        // Port 0 lets the system choose any free port, and a backlog of 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context "/" matches every path, so whatever endpoint the client calls ends up
        // in this handler.
        server.createContext("/", exchange -> {
            // The raw query is kept encoded here and decoded with URLDecoder below, so assertions
            // compare readable text; URLDecoder also turns '+' into a space.
            String query = exchange.getRequestURI().getRawQuery();
            // Locked because the handler runs on the server's threads while the tests read the
            // same list.
            synchronized (received) {
                received.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8")),
                        exchange.getRequestHeaders().getFirst("Content-Type"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            }
            // The Content-Length sent is the UTF-8 byte count, not the character count, which
            // matters for replies with accented text.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since port 0 above gives a different port on every
        // run.
        ApiRequest.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopOwnServer() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void getSendsTheQueryAndPostAJsonBodyToTheBaseUrlAndAnswersOnTheMainThread() throws Exception {
        KeywordSuggestionRequest get = new KeywordSuggestionRequest();
        // The term mixes '|', '&', spaces and accented letters, which must be percent-encoded to
        // survive in a query; the assertion on the received line sees them decoded back.
        get.setTerm("sofá de 3|plazas & más");
        PostUserRequest post = new PostUserRequest();
        post.setEmail("ana@example.com");
        post.setPhone("00507 61234567");
        // Slot 0 is for the GET and slot 1 for the POST. A slot is true only if its callback ran
        // on the main looper with the request's service name as the tag.
        boolean[] onMain = new boolean[2];

        for (ApiRequest request : new ApiRequest[]{get, post}) {
            // A one-element array so the anonymous listener can set it.
            boolean[] done = new boolean[1];
            new CachedCallService<>(new ForgotPasswordParser()).executeAsync(request, new CallListener() {
                @Override
                public void onCallObtained(String tag, ServiceResponse response) {
                    onMain[request == get ? 0 : 1] = Looper.myLooper() == Looper.getMainLooper() && tag.equals(request.getServiceName());
                    done[0] = true;
                }

                @Override
                public void onError(ServiceError serviceError) {
                    // An error also ends the wait, but it leaves onMain false, so the final
                    // assertion fails.
                    done[0] = true;
                }
            });
            // Waiting after each request keeps received in loop order: index 0 is the GET and
            // index 1 the POST.
            new AppHost().waitFor("the answer", () -> done[0]);
        }

        assertTrue(onMain[0] && onMain[1]);
        // countryid is sent even though its value is empty.
        assertEquals("GET /api.php/v1/ad/keywordsuggestion?countryid=&term=sofá de 3|plazas & más", received.get(0)[0]);
        assertEquals("", received.get(0)[2]);
        assertEquals("POST /api.php/v1/user", received.get(1)[0]);
        // startsWith allows a charset suffix after the media type.
        assertTrue(received.get(1)[1].startsWith("application/json"));
        JSONObject body = new JSONObject(received.get(1)[2]);
        // tac is true even though the test never set it.
        assertEquals(Boolean.TRUE, body.get("tac"));
        assertEquals("ana@example.com", body.getString("email_repeat"));
        assertEquals("00507 61234567", body.getString("uf_phone"));
    }

    @Test
    public void errorBodiesGiveTheFieldErrorsAndTheirMessage() {
        // Here the errors come as an object keyed by field name.
        reply = "{\"status\":\"error\",\"errors\":{\"email\":\"Ya existe una cuenta con este e-mail\"}}";
        ServiceResponse byField = call(new UserParser(), new PostUserRequest());
        // Here the errors come as a plain array with no field names.
        reply = "{\"status\":\"error\",\"errors\":[\"Debes iniciar sesión\"]}";
        ServiceResponse asList = call(new UserParser(), new PostUserRequest());

        assertFalse(byField.isSuccess());
        assertEquals("Ya existe una cuenta con este e-mail", byField.getErrors().get("email"));
        // With a single field error, the overall error message is that field's message.
        assertEquals("Ya existe una cuenta con este e-mail", byField.getErrorMessage());
        assertEquals("Debes iniciar sesión", asList.getErrorMessage());
        // The service name is taken from the request even when the answer is an error.
        assertEquals("SERVICE_POST_USER", asList.getServiceName());
    }

    @Test
    public void aServerThatCannotBeReachedGivesOnError() throws Exception {
        int closedPort;
        // Binds a free port and releases it when the try block ends, so nothing listens there and
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiRequest.setBaseUrl("http://127.0.0.1:" + closedPort);

        Object answer = answer(new CachedCallService<>(new UserParser()), new PostUserRequest());

        // The answer's text is the failure message, so an unexpected ServiceResponse shows its
        // content.
        assertTrue(String.valueOf(answer), answer instanceof ServiceError);
    }

    @Test
    public void aCachedAnswerIsReusedWithinItsMaxAgeOnly() throws Exception {
        CachedCallService<ServiceResponse> cached = new CachedCallService<>(new ForgotPasswordParser());
        // The age is in milliseconds: shortLived below, with an age of 1, has expired after a 5 ms
        // sleep.
        cached.setCacheMaxAge(60000);
        reply = "{\"status\":\"ok\"}";
        assertTrue(((ServiceResponse) answer(cached, countries(1))).isSuccess());
        reply = "{\"status\":\"error\",\"errors\":[\"changed\"]}";
        // This answer comes from the cache, so it is still a success despite the error reply, and
        // the server saw only one call.
        assertTrue(((ServiceResponse) answer(cached, countries(1))).isSuccess());
        assertEquals(1, received.size());

        ApiRequest uncached = countries(1);
        uncached.setCacheEnabled(false);
        // With caching off, the server is asked again and the error reply comes through.
        assertFalse(((ServiceResponse) answer(cached, uncached)).isSuccess());
        // A new service instance does not share the first one's cached answers.
        assertFalse(((ServiceResponse) answer(new CachedCallService<>(new ForgotPasswordParser()), countries(1))).isSuccess());
        CachedCallService<ServiceResponse> shortLived = new CachedCallService<>(new ForgotPasswordParser());
        shortLived.setCacheMaxAge(1);
        Thread.sleep(5);
        assertFalse(((ServiceResponse) answer(shortLived, countries(1))).isSuccess());
        // 1 cached call, plus the uncached one, the new instance and the expired entry, gives 4.
        assertEquals(4, received.size());

        // an error answer is not kept; other params are another entry
        answer(cached, countries(2));
        // Both page-2 calls reach the server, because reply is still an error and error answers
        // are not stored: 4 + 2 = 6.
        answer(cached, countries(2));
        assertEquals(6, received.size());
    }

    /**
     * Only the page parameter varies, so the page number alone decides which cache entry a request
     * maps to.
     */
    private static ApiRequest countries(int page) {
        ApiRequest request = new ApiRequest();
        request.setServiceName("SERVICE_GET_COUNTRY");
        request.setUrl("https://www.classifieds.example/api.php/v1/user/country");
        request.addParam("page", page);
        return request;
    }
}

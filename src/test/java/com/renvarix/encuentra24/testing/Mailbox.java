package com.renvarix.encuentra24.testing;

import org.json.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The user's mail and SMS, read as the user would on another device: the local server sends them
 * as inbox messages of the account. Its own HTTP client (no cookies shared with the app).
 */
public final class Mailbox {

    private Mailbox() {
    }

    /** The newest message (its HTML) of the account that logs in with these credentials. */
    public static String newest(String baseUrl, String login, String password) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String body = new JSONObject().put("email", login).put("password", password).toString();
        HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api.php/v1/user/login"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        String session = answer.headers().firstValue("Set-Cookie").orElseThrow().replaceAll("^session=([^;]*).*", "$1");
        String inbox = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api.php/v1/user/message?apploginhash=" + session)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(inbox).getJSONArray("records").getJSONObject(0).getString("message");
    }

    /** The first link of the newest message. */
    public static String newestLink(String baseUrl, String login, String password) throws Exception {
        return newest(baseUrl, login, password).replaceAll("(?s).*?href=\"([^\"]*)\".*", "$1");
    }
}

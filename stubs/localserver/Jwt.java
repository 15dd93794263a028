/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): the chat token that
 * GET /user/jwt answers. The app signs in to chat with it (Firebase Auth stand-in,
 * signInWithCustomToken) and sends it with the /chat calls, which check it here.
 *
 * Format: a JWT signed with HMAC-SHA256, base64url parts without padding:
 *   base64url({"alg":"HS256","typ":"JWT"}) "." base64url({"uid":"<user id>","iat":<s>,"exp":<iat+3600>})
 *   "." base64url(HMAC-SHA256(KEY, header "." payload)),  KEY = UTF-8 bytes of "local-chat-key".
 * uid(token) gives the user id of a well-signed, unexpired token, else null.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Jwt {
    public static final String KEY = "local-chat-key";

    private Jwt() {
    }

    public static String sign(String uid) {
        long now = Store.now();
        JsonObject payload = new JsonObject();
        payload.addProperty("uid", uid);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + 3600);
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(mac(body));
    }

    public static String uid(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(mac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
                return null;
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.get("exp").getAsLong() < Store.now() ? null : payload.get("uid").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

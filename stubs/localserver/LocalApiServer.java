/*
 * Stand-in for the app's backend (the classifieds API under /api.php/v1), which can't be had here.
 * A small local HTTP server on the JDK's com.sun.net.httpserver, in-memory, seeded at start from
 * localserver/data.json on the class path. It answers on every host: it routes on the path after
 * "/api.php/v1", whatever host the request names. Endpoints live in UserApi, AdApi, PayApi and
 * ContentApi; the data and its rules in Store. It also serves the placeholder images it refers to
 * (GET /img/...): a solid-colour PNG per name, or the bytes of an uploaded data URI.
 *
 * Run alone: java -cp target/classes:<gson jar> localserver.LocalApiServer [port]   (default 8080)
 * In-process: String baseUrl = LocalApiServer.start(0); ... LocalApiServer.stop();
 *
 * Params are read from the query string for every method and from a JSON object body or a
 * form-urlencoded body. Answers are always HTTP 200 with a JSON body; errors have the shape
 * {"status":"error","errors":{field: message}}.
 *
 * Session: login, register and the social logins answer with "Set-Cookie: session=<token>; Path=/"
 * (token: 32 hex digits). Later calls send it back as the cookie "session" or as the query param
 * "apploginhash=<token>". Logout drops it.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LocalApiServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** An endpoint: reads the request, answers a JSON element (object, array or string). */
    interface Handler {
        JsonElement handle(Req r);
    }

    /** Thrown by a handler to answer an error body at once. */
    static class Fail extends RuntimeException {
        final JsonElement body;

        Fail(JsonElement body) {
            super(null, null, false, false);
            this.body = body;
        }
    }

    private static LocalApiServer running;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Store store;
    private final HttpServer http;

    private LocalApiServer(int port) throws IOException {
        store = new Store();
        UserApi.register(this);
        AdApi.register(this);
        PayApi.register(this);
        ContentApi.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-api");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        synchronized (store) {
            ContentApi.seedChats(store, "http://127.0.0.1:" + http.getAddress().getPort());
        }
    }

    /**
     * Starts a fresh server (new seed data) on the port, 0 for any free one, and stops the one
     * started before. Returns the base URL, e.g. "http://127.0.0.1:41234".
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new LocalApiServer(port);
        return "http://127.0.0.1:" + running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local API server at " + url + "/api.php/v1/");
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            stop();
        }
    }

    /** Registers an endpoint; method "*" answers any method. */
    void on(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                image(ex, path);
                return;
            }
            Req r = new Req(store, ex);
            int api = path.indexOf("/api.php/v1");
            String route = api < 0 ? path : path.substring(api + "/api.php/v1".length());
            if (route.length() > 1 && route.endsWith("/"))
                route = route.substring(0, route.length() - 1);
            Handler handler = routes.get(r.method + " " + route);
            if (handler == null)
                handler = routes.get("* " + route);
            JsonElement body;
            synchronized (store) {
                store.refresh();
                try {
                    body = handler == null ? Store.error("path", "Unknown endpoint: " + r.method + " " + route) : handler.handle(r);
                } catch (Fail fail) {
                    body = fail.body;
                }
                body = outward(body, "http://" + r.host);
            }
            for (String cookie : r.setCookies)
                ex.getResponseHeaders().add("Set-Cookie", cookie);
            send(ex, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8", GSON.toJson(Store.error("server", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A copy of an answer as it goes out: keys starting with "_" (the server's own bookkeeping)
     * dropped, and the server's own image paths ("/img/...") made absolute with the request's host.
     */
    private static JsonElement outward(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                if (!entry.getKey().startsWith("_"))
                    copy.add(entry.getKey(), outward(entry.getValue(), base));
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray())
                copy.add(outward(item, base));
            return copy;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/img/"))
            return new JsonPrimitive(base + e.getAsString());
        return e;
    }

    /** GET /img/[normal|large|avatar|logo]/<name>: an uploaded file, else a generated PNG. */
    private void image(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Store.Upload upload;
        synchronized (store) {
            upload = store.uploads.get(name);
        }
        if (upload != null) {
            send(ex, upload.mime, upload.bytes);
            return;
        }
        int w = path.contains("/large/") ? 640 : path.contains("/normal/") ? 320 : 96;
        int h = w == 96 ? 96 : w * 3 / 4;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: method, host, merged params, session. */
    static class Req {
        final Store db;
        final String method;
        final String host;
        final JsonObject p = new JsonObject();
        final List<String> setCookies = new ArrayList<>();
        String session;

        Req(Store db, HttpExchange ex) throws IOException {
            this.db = db;
            // the app's client tunnels PATCH through POST with this header
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = (override != null ? override : ex.getRequestMethod()).toUpperCase();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
            form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    p.add(e.getKey(), e.getValue());
            } else if (!body.isEmpty()) {
                form(body);
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies != null)
                for (String c : cookies.split(";"))
                    if (c.trim().startsWith("session="))
                        session = c.trim().substring("session=".length());
            if (has("apploginhash"))
                session = s("apploginhash");
        }

        private void form(String text) {
            if (text == null)
                return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                p.addProperty(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        /** The param as text: "" when absent or null, JSON text for arrays and objects. */
        String s(String k) {
            JsonElement e = p.get(k);
            if (e == null || e.isJsonNull())
                return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        /** The param as JSON: arrays and objects sent as JSON text are parsed. */
        JsonElement j(String k) {
            JsonElement e = p.get(k);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String t = e.getAsString().trim();
                if (t.startsWith("[") || t.startsWith("{")) {
                    try {
                        return JsonParser.parseString(t);
                    } catch (RuntimeException ignored) {
                        return e;
                    }
                }
            }
            return e;
        }

        /** The param as a list of strings: a JSON array, or one non-empty value. */
        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            JsonElement e = j(k);
            if (e != null && e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray())
                    out.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
            } else if (has(k)) {
                out.add(s(k));
            }
            return out;
        }

        long l(String k) {
            return (long) d(k);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k, int def) {
            return has(k) ? (int) d(k) : def;
        }

        boolean yes(String k) {
            String v = s(k);
            return v.equals("true") || v.equals("1") || v.equals("on");
        }

        /** The logged-in user, or null. */
        JsonObject user() {
            Long id = session == null ? null : db.sessions.get(session);
            return id == null ? null : db.user(id);
        }

        /** The logged-in user, or the error answer for a call that needs one. */
        JsonObject needUser() {
            JsonObject u = user();
            if (u == null)
                throw new Fail(Store.error("login", "Debes iniciar sesión"));
            return u;
        }

        /** Opens a session for the user: the cookie goes out with this answer. */
        void login(JsonObject u) {
            session = db.newSession(u.get("id").getAsLong());
            setCookies.add("session=" + session + "; Path=/");
        }
    }
}

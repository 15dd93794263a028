/*
 * Runs each request on a shared pool thread: call reads a fresh cache entry or fetches over HTTP,
 * then parses the text, and executeAsync posts the response or a ServiceError to the main thread.
 * Cache entries live in AppPreferences, shared by every instance.
 */
package com.renvarix.encuentra24.net.client;

import android.os.Handler;
import android.os.Looper;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.zenmeren.commons.errors.ServiceError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes an ApiRequest over HTTP off the main thread, parses the body with the parser and hands the
 * result to the listener on the main thread. With a cache max age set and the request's cache
 * enabled, a successful answer to a GET is kept (AppPreferences' response cache) and reused until
 * it is older than that age; a successful call of another method (a change) drops what is kept.
 * The session travels as a cookie; LoginUtils keeps its token.
 */
public class CachedCallService<E> {

    /**
     * One unbounded pool for all instances: calls run concurrently, so answers may reach listeners
     * in another order than they were started.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int TIMEOUT_MS = 30000;

    static {
        // Runs once at class load: installs a process-wide CookieManager unless a handler exists,
        // so cookies from one answer go out on later calls.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    private final ResponseParser<E> parser;
    private long cacheMaxAge;

    public CachedCallService(ResponseParser<E> parser) {
        this.parser = parser;
    }

    /**
     * In milliseconds; 0 (the default) keeps nothing.
     */
    public void setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    public void executeAsync(final ApiRequest request, final CallListener listener) {
        EXECUTOR.execute(() -> {
            ServiceResponse response = null;
            String failure = null;
            try {
                response = call(request);
            } catch (Exception e) {
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final ServiceResponse result = response;
            final String message = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                // With no listener the call still runs, cache writes and clears included; only
                // delivery is skipped.
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    listener.onCallObtained(request.getServiceName(), result);
                } else {
                    listener.onError(new ServiceError(message));
                }
            });
        });
    }

    private ServiceResponse call(ApiRequest request) throws Exception {
        String url = request.getRequestUrl();
        String body = request.hasBody() ? request.toJson().toString() : null;
        // Method, full URL with query, and body form the key, so GET ...region?countryid=5 and
        // ?countryid=6 are separate entries.
        String cacheKey = request.getMethod() + " " + url + (body == null ? "" : " " + body);
        boolean read = "GET".equalsIgnoreCase(request.getMethod());
        // Only GET answers are kept; cacheMaxAge 0 or a disabled request cache sends every GET to
        // the network.
        boolean useCache = cacheMaxAge > 0 && request.isCacheEnabled() && read;

        String text = useCache ? cached(cacheKey) : null;
        boolean fromCache = text != null;
        if (!fromCache) {
            text = fetch(request.getMethod(), url, body);
        }
        // The default parseResponse calls the subclass's parse; a result that is not a
        // ServiceResponse fails through onError.
        Object parsed = parser.parseResponse(text);
        if (!(parsed instanceof ServiceResponse)) {
            throw new IOException("Unreadable answer of " + request.getServiceName());
        }
        ServiceResponse response = (ServiceResponse) parsed;
        // These overwrite what the parser set; a cached body is parsed anew on each use.
        response.setRequestId(request.getUniqueId());
        response.setServiceName(request.getServiceName());
        // Stored as save time, newline, body, and only for a fresh successful answer, so failures
        // are fetched again next time. Any successful non-GET, such as a tracking POST, empties
        // the whole cache even with cacheMaxAge 0.
        if (useCache && !fromCache && response.isSuccess()) {
            AppPreferences.getInstance().putResponseCache(cacheKey, System.currentTimeMillis() + "\n" + text);
        } else if (!read && response.isSuccess()) {
            // the server's data changed: answers kept before may no longer hold
            AppPreferences.getInstance().clearResponseCache();
        }
        return response;
    }

    private String cached(String cacheKey) {
        String entry = AppPreferences.getInstance().getResponseCache(cacheKey);
        if (entry == null || entry.indexOf('\n') < 0) {
            return null;
        }
        // The stamp ends at the first newline; the body may hold more. With stamp 1000 and
        // cacheMaxAge 60000 the body is returned through time 61000 and null after, so call
        // fetches and overwrites it.
        long time = Long.parseLong(entry.substring(0, entry.indexOf('\n')));
        return System.currentTimeMillis() - time <= cacheMaxAge ? entry.substring(entry.indexOf('\n') + 1) : null;
    }

    private static String fetch(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if ("PATCH".equalsIgnoreCase(method)) {
                // HttpURLConnection knows no PATCH: tunnel it through POST
                connection.setRequestMethod("POST");
                // setRequestMethod rejects PATCH, so the server has to honor this header.
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method.toUpperCase());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // the session the server opens (its cookie), kept for links that carry it (apploginhash)
            String cookie = connection.getHeaderField("Set-Cookie");
            // getHeaderField returns only the last Set-Cookie value; for session=abc; Path=/ the
            // token stored is abc.
            if (cookie != null && cookie.startsWith("session=")) {
                LoginUtils.getInstance().setSessionToken(HttpCookie.parse(cookie).get(0).getValue());
            }
            // Below 400 the normal stream is read; for 4xx and 5xx the error body still goes to
            // the parser, which decides success. No error body leaves null and the call fails as
            // HTTP with the code.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Bytes are collected until read returns -1 and decoded only at the end, so a
                // UTF-8 character split across two reads stays whole.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Signs an account in by turning a posted email form into a random hex access token, which goes
 * into sessions, is set as a cookie and ends in a 303 redirect; the CSRF check runs only when the
 * request carries a csrf_token cookie. signedIn wraps both JSON endpoints, resolving the Bearer
 * header through sessions and parsing the body before fcmToken or verifyPurchase records data
 * under that email. fcmTokensOf and purchasesOf hand out copies, and every use of the three maps
 * holds the server's lock. Sessions are never removed; they last until the server stops.
 */
package com.garnodex.trial.stubs;

import com.garnodex.trial.NolloraBillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which is not in this repository. It serves only what the app
 * calls of it, in memory: /health, the native Google sign-in form (which opens a session), the
 * push-token upload and the Play purchase verification. It cannot ask Google whether a purchase
 * is real: it checks the session, the product and the token that it is given, and records them.
 */
public final class BackendServer {

    private final HttpServer http;
    /** access_token -> account email. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> fcmTokens = new HashMap<>();
    private final Map<String, List<JSONObject>> purchases = new HashMap<>();

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    public static BackendServer start(String host, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        BackendServer server = new BackendServer(http);
        http.createContext("/health", ex -> server.answer(ex, 200, "{\"status\":\"ok\"}"));
        http.createContext("/ui/oauth/google/native", server::googleNative);
        http.createContext("/api/devices/fcm-token", server.signedIn(server::fcmToken));
        http.createContext("/api/billing/play/verify", server.signedIn(server::verifyPurchase));
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Set<String> fcmTokensOf(String email) {
        return new LinkedHashSet<>(fcmTokens.getOrDefault(email, new LinkedHashSet<>()));
    }

    public synchronized List<JSONObject> purchasesOf(String email) {
        return new ArrayList<>(purchases.getOrDefault(email, new ArrayList<>()));
    }

    private void googleNative(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"detail\":\"method_not_allowed\"}");
            return;
        }
        Map<String, String> form = parseForm(readBody(ex));
        String email = form.getOrDefault("email", "").trim();
        if (email.isEmpty()) {
            answer(ex, 400, "{\"detail\":\"email_required\"}");
            return;
        }
        String csrfCookie = cookie(ex, "csrf_token");
        if (csrfCookie != null && !csrfCookie.equals(form.get("csrf_token"))) {
            answer(ex, 403, "{\"detail\":\"csrf_mismatch\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            sessions.put(accessToken, email);
        }
        ex.getResponseHeaders().add("Set-Cookie", "access_token=" + accessToken + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Location", "/ui/g/discover");
        ex.sendResponseHeaders(303, -1);
        ex.close();
    }

    /** A JSON endpoint that needs a session: its account and its JSON body. */
    private interface AccountHandler {
        void handle(HttpExchange ex, String email, JSONObject body) throws IOException;
    }

    /** Refuses a request without a known Bearer session or with a body that is not JSON. */
    private HttpHandler signedIn(AccountHandler handler) {
        return ex -> {
            String email = account(ex);
            if (email == null) {
                answer(ex, 401, "{\"detail\":\"Not authenticated\"}");
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(readBody(ex));
            } catch (JSONException e) {
                answer(ex, 400, "{\"detail\":\"invalid_json\"}");
                return;
            }
            handler.handle(ex, email, body);
        };
    }

    private void fcmToken(HttpExchange ex, String email, JSONObject body) throws IOException {
        String token = body.optString("token", "");
        if (token.isEmpty()) {
            answer(ex, 422, "{\"detail\":\"token_required\"}");
            return;
        }
        synchronized (this) {
            fcmTokens.computeIfAbsent(email, k -> new LinkedHashSet<>()).add(token);
        }
        answer(ex, 200, "{\"ok\":true}");
    }

    private void verifyPurchase(HttpExchange ex, String email, JSONObject purchase) throws IOException {
        String productId = purchase.optString("product_id", "");
        if (!NolloraBillingClient.SUBS_IDS.contains(productId)) {
            answer(ex, 400, "{\"detail\":\"unknown_product\"}");
            return;
        }
        if (purchase.optString("purchase_token", "").isEmpty()) {
            answer(ex, 400, "{\"detail\":\"purchase_token_required\"}");
            return;
        }
        synchronized (this) {
            purchases.computeIfAbsent(email, k -> new ArrayList<>()).add(purchase);
        }
        answer(ex, 200, "{\"status\":\"verified\",\"product_id\":" + JSONObject.quote(productId) + "}");
    }

    /** The account of the request's Bearer token, or null when it names no session. */
    private synchronized String account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return sessions.get(auth.substring("Bearer ".length()).trim());
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

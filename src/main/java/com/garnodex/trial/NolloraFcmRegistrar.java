/*
 * Uploads the device's FCM token to the backend once the WebView holds a non-empty access_token
 * cookie, sending that cookie both as the Cookie header and as a bearer token. Login triggers
 * registerAfterLogin, which throttles and queues fetchAndUpload. Token rotation goes through
 * onTokenRefresh, which either uploads at once or parks the token as pending_token in preferences.
 * All network work runs on one shared single-thread executor, and uploadToken skips a token equal
 * to the last one stored after a 2xx reply.
 */
package com.garnodex.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Envoie le token FCM au backend après connexion (cookie partagé via WebView).
 *
 * Endpoint: POST /api/devices/fcm-token
 * Body: { "token": "...", "platform": "android", "app_id": "com.example.app" }
 */
public final class NolloraFcmRegistrar {

    private static final String TAG = "NolloraFcm";
    private static final String PREFS = "nollora_fcm";
    private static final String KEY_LAST_TOKEN = "last_uploaded_token";
    /**
     * Minimum gap between accepted registerAfterLogin calls; a call 30 s after the previous
     * accepted one returns without doing anything.
     */
    private static final long REGISTER_THROTTLE_MS = 60_000L;

    /**
     * One worker thread serializes token fetches and uploads, so the preference reads and writes
     * in uploadToken never run concurrently with each other.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Set while a getToken request is outstanding, so a second fetchAndUpload returns immediately
     * instead of starting another.
     */
    private static final AtomicBoolean FETCH_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Time of the last accepted registerAfterLogin call; it starts at 0, so the first call always
     * passes the throttle.
     */
    private static volatile long lastRegisterAttemptMs = 0L;

    private NolloraFcmRegistrar() {}

    /** FCM actif. */
    public static boolean isEnabled() {
        return BuildConfig.FCM_ENABLED;
    }

    private static String apiBase() {
        return BuildConfig.API_BASE;
    }

    /** Vrai si le WebView a déjà un cookie access_token (session). */
    public static boolean hasSessionCookie() {
        try {
            CookieManager cm = CookieManager.getInstance();
            // The cookie lookup is keyed on the API base URL, the same URL uploadToken reads from
            // and writes rotated cookies back to.
            String cookies = cm.getCookie(apiBase() + "/");
            if (cookies == null || cookies.isEmpty()) return false;
            for (String part : cookies.split(";")) {
                part = part.trim();
                // A bare "access_token=" with no value does not count as a session, matching
                // extractAccessToken, which returns null for it.
                if (part.startsWith("access_token=") && part.length() > "access_token=".length()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "hasSessionCookie: " + e.getMessage());
        }
        return false;
    }

    /**
     * À appeler après login backend réussi / chargement shell authentifié.
     */
    public static void registerAfterLogin(Context context) {
        if (!isEnabled()) return;
        if (!hasSessionCookie()) {
            Log.d(TAG, "skip register: no access_token cookie yet");
            return;
        }
        long now = System.currentTimeMillis();
        // The timestamp is recorded only after the cookie check passes, so calls made before login
        // do not start the throttle window.
        if (now - lastRegisterAttemptMs < REGISTER_THROTTLE_MS) return;
        lastRegisterAttemptMs = now;

        // The application context is captured so the queued task does not keep the caller's
        // context.
        Context app = context.getApplicationContext();
        EXEC.execute(() -> fetchAndUpload(app));
    }

    /** Callback onNewToken (rotation). */
    public static void onTokenRefresh(Context context, String token) {
        if (!isEnabled() || token == null || token.isEmpty()) return;
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            // The session check runs on the worker, not at call time; without a cookie the token
            // is stored as pending_token for a later fetchAndUpload to fall back on.
            if (!hasSessionCookie()) {
                prefs(app).edit().putString("pending_token", token).apply();
                Log.d(TAG, "token refresh saved pending (not logged in)");
                return;
            }
            uploadToken(app, token);
        });
    }

    private static void fetchAndUpload(Context context) {
        if (!FETCH_IN_FLIGHT.compareAndSet(false, true)) return;
        try {
            SharedPreferences p = prefs(context);
            // Read before the fetch, so the pending rotated token is uploaded instead if getToken
            // fails or returns null.
            final String pending = p.getString("pending_token", null);

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> EXEC.execute(() -> {
                        try {
                            String token = pending;
                            if (task.isSuccessful() && task.getResult() != null) {
                                token = task.getResult();
                            }
                            if (token != null && !token.isEmpty()) {
                                uploadToken(context, token);
                            } else {
                                Log.w(TAG, "no FCM token yet: "
                                        + (task.getException() != null ? task.getException().getMessage() : "empty"));
                            }
                        } finally {
                            // The flag is cleared only once the callback has finished, so a new
                            // fetch can start after this upload attempt ends, whatever its
                            // outcome.
                            FETCH_IN_FLIGHT.set(false);
                        }
                    }));
        } catch (Throwable t) {
            // getToken threw before any listener was attached, so the flag must be cleared here or
            // no later fetch could run.
            FETCH_IN_FLIGHT.set(false);
            // Firebase pas initialisé
            Log.w(TAG, "FirebaseMessaging.getToken failed (google-services missing?): " + t.getMessage());
        }
    }

    private static void uploadToken(Context context, String token) {
        SharedPreferences p = prefs(context);
        String lastUploaded = p.getString(KEY_LAST_TOKEN, null);
        // An unchanged token is not posted again; the stored value changes only after a 2xx
        // response.
        if (token.equals(lastUploaded)) {
            Log.d(TAG, "token already uploaded");
            return;
        }

        HttpURLConnection conn = null;
        try {
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(apiBase() + "/");
            String accessToken = extractAccessToken(cookies);
            // The cookie is checked again because it may have disappeared between queuing and
            // running.
            if (accessToken == null) {
                Log.d(TAG, "upload skipped: no access_token");
                return;
            }

            String json = "{"
                    + "\"token\":\"" + jsonEscape(token) + "\","
                    + "\"platform\":\"android\","
                    + "\"app_id\":\"com.example.app\""
                    + "}";

            URL url = new URL(apiBase() + "/api/devices/fcm-token");
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply lands in the failure branch and the token
            // is not recorded as uploaded.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            if (cookies != null) {
                conn.setRequestProperty("Cookie", cookies);
            }
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            int code = conn.getResponseCode();
            // Récupère Set-Cookie (session rotation)
            Map<String, List<String>> headers = conn.getHeaderFields();
            // Each Set-Cookie value is written back into the WebView store under the API base and
            // flushed, so the WebView sees a rotated session.
            if (headers != null) {
                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String v : e.getValue()) {
                            cm.setCookie(apiBase() + "/", v);
                        }
                    }
                }
                cm.flush();
            }

            // Only a 2xx stores the token as last uploaded and clears pending_token. Any other
            // code or an exception leaves both as they were, so a later call retries.
            if (code >= 200 && code < 300) {
                p.edit()
                        .putString(KEY_LAST_TOKEN, token)
                        .remove("pending_token")
                        .apply();
                Log.i(TAG, "FCM token uploaded OK code=" + code);
            } else {
                Log.w(TAG, "FCM token upload failed code=" + code);
            }
        } catch (Exception e) {
            Log.e(TAG, "FCM token upload error", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the value of the first access_token pair, or null when the header is null, lacks the
     * pair or has an empty value; "a=1; access_token=xyz" gives "xyz".
     */
    private static String extractAccessToken(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            part = part.trim();
            if (part.startsWith("access_token=")) {
                String v = part.substring("access_token=".length());
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    private static String jsonEscape(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

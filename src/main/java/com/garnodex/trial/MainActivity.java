/*
 * Hosts one WebView that shows the app's web UI, loaded either straight from a remote API base or
 * from an embedded Python server that a background thread starts while a second thread polls its
 * health. Pages reach native code through three JavaScript bridges for Google sign-in, billing and
 * keyboard keep-alive, and native code answers them through evaluateJavascript calls. System back
 * asks the page's own JS decider first, then walks WebView history past login, auth and API
 * entries, and falls back to a press-twice-to-exit toast. Boot, poll, resume and sign-in threads
 * share state through volatile flags such as destroyed, webViewOpened and the IME timestamps, and
 * post UI work to mainHandler. Notification deep-link extras wait in pendingDeepPath until the UI
 * is open and a page has finished loading.
 */
package com.garnodex.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lifecycle methods own the embedded server: onCreate boots it, onResume boots it again when the
 * health check fails, and onDestroy stops it.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "RencontreTrial";
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    private WebView webView;
    private TextView status;
    private Button retryButton;
    /**
     * Disabled in finishAffinitySafe so that a back press during finishing is not routed into
     * handleSystemBack again.
     */
    private OnBackPressedCallback backCallback;
    private NolloraBillingClient billing;
    /**
     * At most one pending chooser answer is held here; every path either delivers Uri results or
     * null and then clears it, so the same callback is never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private GoogleSignInClient googleSignInClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the boot, poll and resume threads, so it is volatile; set first in onDestroy so that
     * late posted tasks and threads return early.
     */
    private volatile boolean destroyed = false;
    /**
     * Ensures that only the first of the server result or the health poll loads the UI. It is
     * cleared on a main-frame load error, on retry and on an unhealthy resume so that a new boot
     * can open the page again.
     */
    private volatile boolean webViewOpened = false;
    /**
     * Used by navigateBack when webView.getUrl() is null or empty; onPageFinished and openWebView
     * keep it current.
     */
    private volatile String lastUrl = uiUrl();

    private static String apiBase() {
        return BuildConfig.API_BASE;
    }

    private static String uiUrl() {
        return apiBase() + "/ui/";
    }

    private static boolean useEmbeddedServer() {
        String base = apiBase();
        return base.startsWith("http://127.0.0.1") || base.startsWith("http://localhost");
    }

    /**
     * A persistable grant only works for URIs that offer one; failures are logged at debug level
     * and the URI is still passed to the page.
     */
    private void tryGrantUriRead(Uri uri) {
        if (uri == null) return;
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            Log.d(TAG, "persistable uri grant skipped: " + e.getMessage());
        }
    }
    /**
     * Multi-select pickers return ClipData and single picks return getData; results stays null on
     * cancel or an empty result, which tells the WebView that nothing was chosen.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Uri[] results = null;
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                            tryGrantUriRead(results[i]);
                        }
                    } else if (data.getData() != null) {
                        Uri uri = data.getData();
                        tryGrantUriRead(uri);
                        results = new Uri[]{uri};
                    }
                }
                // Cleared after delivery so that onShowFileChooser and onDestroy do not answer a
                // callback that has already been answered.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            });

    /**
     * Result data is passed through even on cancel; a failed or cancelled sign-in surfaces as an
     * exception from the task and is reported in handleGoogleSignInResult.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.getData()));
            });

    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // The grant result is only logged; startup does not depend on it.
                Log.i(TAG, "POST_NOTIFICATIONS granted=" + granted);
            });

    /**
     * Order matters here: settings, clients, bridges and the keyboard receiver are set up before
     * beginBoot loads any page, and the deep-link extra is read before boot so it can wait in
     * pendingDeepPath for the first finished page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        status = findViewById(R.id.status);
        retryButton = findViewById(R.id.retry);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs are blocked while content URIs stay allowed; third-party cookies are refused
        // but first-party session cookies for the API origin are accepted.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            /** The bridges are for the API origin's pages: a page elsewhere opens outside the WebView. */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes and API-origin pages stay in the WebView (false lets it load them);
                // any other main-frame URL goes to an ACTION_VIEW intent, and true is returned
                // even when no app can handle it, so the foreign page never loads inside.
                if (!request.isForMainFrame() || isApiOrigin(request.getUrl().toString())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception e) {
                    Log.w(TAG, "open outside: " + e.getMessage());
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures switch to the error screen; subresource errors are
                // ignored. Clearing webViewOpened is needed because showError does nothing while
                // the UI counts as open.
                if (request != null && request.isForMainFrame()) {
                    webViewOpened = false;
                    showError("Page load failed: " + (error != null ? error.getDescription() : "unknown"));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url != null && !url.isEmpty()) {
                    lastUrl = url;
                }
                // Flushing on each finished page writes the session cookie to storage before the
                // FCM check reads it and before the pending deep link is applied.
                CookieManager.getInstance().flush();
                maybeRegisterFcmAfterSession();
                applyPendingDeepLinkIfReady();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A previous chooser that was never answered is cancelled with null before the new
                // callback is stored.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;
                }
                MainActivity.this.filePathCallback = filePathCallback;
                Intent intent = null;
                if (fileChooserParams != null) {
                    try {
                        intent = fileChooserParams.createIntent();
                    } catch (Exception e) {
                        Log.w(TAG, "createIntent failed: " + e.getMessage());
                    }
                }
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                }
                String[] mimeTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
                if (mimeTypes == null || mimeTypes.length == 0) {
                    intent.setType("image/*");
                } else if (mimeTypes.length == 1 && (mimeTypes[0] == null || mimeTypes[0].isEmpty())) {
                    intent.setType("image/*");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    Intent chooser = Intent.createChooser(intent, getString(R.string.app_name));
                    fileChooserLauncher.launch(chooser);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "file chooser launch failed", e);
                    // On launch failure the page is answered with null and false is returned, so
                    // the WebView is not left waiting on a chooser that never opened.
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                    MainActivity.this.filePathCallback = null;
                    Toast.makeText(MainActivity.this, "Cannot open photo picker", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // Resets the screen to the loading state and clears webViewOpened before booting again;
        // without the reset, openWebView would ignore the new result.
        retryButton.setOnClickListener(v -> {
            retryButton.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.loading);
            webView.setVisibility(View.GONE);
            webViewOpened = false;
            beginBoot();
        });

        // Email is requested because handleGoogleSignInResult rejects accounts without one.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Page scripts see these objects as window.NolloraAuth, window.NolloraBilling and
        // window.NolloraIme; bridge calls arrive off the main thread, so the bridges post UI work
        // to mainHandler.
        webView.addJavascriptInterface(new NolloraAuthBridge(), "NolloraAuth");
        webView.addJavascriptInterface(new NolloraBillingBridge(), "NolloraBilling");
        webView.addJavascriptInterface(new NolloraImeBridge(), "NolloraIme");
        // Focusability is needed for requestFocus and showSoftInput in scheduleImeShow to take
        // effect.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            // The IME bottom inset reaches onImeInset on each insets pass, which is how a keyboard
            // collapse is detected.
            onImeInset(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            return ViewCompat.onApplyWindowInsets(v, insets);
        });
        imeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A change of input method can drop the keyboard, so it is shown again quickly,
                // but only while the page still wants it.
                if (wantImeKeep) scheduleImeShow(IME_SHOW_SEAMLESS_MS);
            }
        };
        IntentFilter imeFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        // On API 33 and later the receiver is registered as not exported; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(imeChangeReceiver, imeFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(imeChangeReceiver, imeFilter);
        }

        billing = new NolloraBillingClient(this);
        billing.setWebView(webView);
        // Billing starts before the UI loads so the client is already set up when the page calls
        // the billing bridge.
        billing.start();
        initFcmIfStore();
        // Handles a notification tap that launched the activity; a tap while it is running arrives
        // through onNewIntent instead.
        consumeFcmDeepLink(getIntent());
        status.setText(R.string.loading);
        beginBoot();
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleSystemBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Remote mode loads the UI at once. Embedded mode races two threads: one runs start_server,
     * the other polls is_healthy, and whichever reaches openWebView first wins because of the
     * webViewOpened check.
     */
    private void beginBoot() {
        if (!useEmbeddedServer()) {
            Log.i(TAG, "remote API_BASE=" + apiBase() + " — skip embedded server");
            openWebView(uiUrl());
            return;
        }
        Thread worker = new Thread(this::startEmbeddedServer, "rencontre-boot");
        worker.start();
        Thread healthPoller = new Thread(this::pollHealthAndOpenWebView, "rencontre-health-poll");
        healthPoller.start();
    }

    /**
     * A budget of 180000 ms at 250 ms per poll allows up to 720 health checks.
     */
    private static final long HEALTH_POLL_BUDGET_MS = 180_000L;
    private static final long HEALTH_POLL_INTERVAL_MS = 250L;

    private void pollHealthAndOpenWebView() {
        long deadline = System.currentTimeMillis() + HEALTH_POLL_BUDGET_MS;
        // Stops on destroy, once the UI has been opened by either thread, or after the deadline.
        // After the deadline it leaves the screen unchanged, so any error display comes from
        // startEmbeddedServer.
        while (!destroyed && !webViewOpened && System.currentTimeMillis() < deadline) {
            try {
                Python py = Python.getInstance();
                PyObject module = py.getModule("android_bootstrap");
                boolean ok = module.callAttr("is_healthy").toBoolean();
                if (ok) {
                    String url = uiUrl();
                    try {
                        // The module may report its own UI URL; if that call fails, the
                        // BuildConfig-based URL is kept.
                        url = module.callAttr("ui_url").toString();
                    } catch (Exception ignored) {
                    }
                    Log.i(TAG, "health poll OK — opening WebView (seed may still run)");
                    openWebView(url);
                    return;
                }
            } catch (Exception e) {
                // Exceptions, for example while the module is not yet ready, count as "not healthy
                // yet" and polling continues.
                Log.d(TAG, "health poll: " + e.getMessage());
            }
            try {
                Thread.sleep(HEALTH_POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops polling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void openWebView(String url) {
        // The outer check avoids posting after destroy; the inner check on the main thread is the
        // one that decides, because both boot threads may post.
        if (destroyed) return;
        mainHandler.post(() -> {
            if (destroyed || webViewOpened) return;
            webViewOpened = true;
            lastUrl = url;
            status.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        });
    }

    private void showError(String msg) {
        // Once a page is showing, late boot errors are dropped so they do not cover a working UI.
        if (destroyed || webViewOpened) return;
        mainHandler.post(() -> {
            if (destroyed || webViewOpened) return;
            status.setVisibility(View.VISIBLE);
            status.setText(getString(R.string.error_prefix) + msg);
            retryButton.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        });
    }

    private void startEmbeddedServer() {
        try {
            Python py = Python.getInstance();
            PyObject module = py.getModule("android_bootstrap");
            PyObject result = module.callAttr("start_server");
            // start_server returns either the UI URL or a message starting with "ERROR:"; the
            // message itself is shown on the error screen.
            String url = result.toString();
            Log.i(TAG, "bootstrap result: " + url);
            if (destroyed) return;
            if (url.startsWith("ERROR:")) {
                if (!webViewOpened) showError(url);
            } else {
                openWebView(url);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start embedded server", e);
            if (!webViewOpened) {
                // Some exceptions have no message, so toString() supplies at least the class name.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                showError(msg);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A keyboard lost to a short focus loss (such as a system IME picker) is restored: lost at
        // 10000 ms and regained at 12000 ms gives 2000 ≤ 3500, so it is shown again, while a
        // return at 14000 ms does nothing.
        long now = System.currentTimeMillis();
        if (!hasFocus) {
            imeWindowFocusLostAtMs = now;
        } else if (wantImeKeep && now - imeWindowFocusLostAtMs <= IME_FOCUS_LOST_LANG_WINDOW_MS) {
            scheduleImeShow(IME_SHOW_SEAMLESS_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Keeps the session cookie if the process is killed while in the background.
            CookieManager.getInstance().flush();
        } catch (Exception e) {
            Log.w(TAG, "cookie flush: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Billing is restarted only when it is enabled; failures are logged and do not block
        // resume.
        if (billing != null && NolloraBillingClient.isEnabled()) {
            try {
                billing.start();
            } catch (Exception e) {
                Log.w(TAG, "billing resume: " + e.getMessage());
            }
        }
        // The health check runs only when the UI is visible and on its own thread, because the
        // Python call blocks. If it fails, the screen goes back to loading and a new boot races to
        // reopen it.
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            new Thread(() -> {
                try {
                    Python py = Python.getInstance();
                    PyObject module = py.getModule("android_bootstrap");
                    boolean ok = module.callAttr("is_healthy").toBoolean();
                    if (!ok && !destroyed) {
                        Log.w(TAG, "onResume: /health not OK — restarting bootstrap");
                        mainHandler.post(() -> {
                            if (destroyed) return;
                            webViewOpened = false;
                            status.setVisibility(View.VISIBLE);
                            status.setText(R.string.loading);
                            retryButton.setVisibility(View.GONE);
                            webView.setVisibility(View.GONE);
                        });
                        beginBoot();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "onResume health: " + e.getMessage());
                }
            }, "rencontre-resume-health").start();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before any teardown so the boot, poll and resume threads and posted tasks stop
        // touching views that are about to be destroyed.
        destroyed = true;
        wantImeKeep = false;
        imeLangSwitchGuardUntilMs = 0L;
        if (imeChangeReceiver != null) {
            try {
                unregisterReceiver(imeChangeReceiver);
            } catch (Exception ignored) {}
            imeChangeReceiver = null;
        }
        try {
            if (billing != null) billing.end();
        } catch (Exception ignored) {}
        try {
            // shutdownNow interrupts a sign-in POST that is still running and drops queued ones.
            oauthExecutor.shutdownNow();
        } catch (Exception ignored) {}
        // The WebView must get an answer for an open chooser, so it is cancelled with null.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
        try {
            Python py = Python.getInstance();
            PyObject module = py.getModule("android_bootstrap");
            // Stops the embedded server; in remote mode any failure here is only logged.
            module.callAttr("stop_server");
        } catch (Exception e) {
            Log.w(TAG, "stop_server: " + e.getMessage());
        }
        // The WebView is destroyed last, after the cookie flush and the server stop.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the latest notification intent; if the UI is
        // already open the deep link is applied at once, otherwise it waits for onPageFinished.
        setIntent(intent);
        consumeFcmDeepLink(intent);
        applyPendingDeepLinkIfReady();
    }

    /**
     * Touched only on the main thread; it holds one path, so a newer notification replaces an
     * older one that has not been applied yet.
     */
    private String pendingDeepPath = null;

    private void initFcmIfStore() {
        if (!NolloraFcmRegistrar.isEnabled()) {
            return;
        }
        try {
            NolloraNotificationChannels.ensureCreated(this);
        } catch (Throwable e) {
            Log.w(TAG, "channels: " + e.getMessage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the runtime notification permission is requested only while it
            // is not yet granted.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void consumeFcmDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        String path = intent.getStringExtra("nollora_deep_path");
        // An explicit path extra wins; otherwise the path is built from the type and the ids, and
        // intents without either are ignored.
        if (path == null || path.isEmpty()) {
            String fcmType = intent.getStringExtra("nollora_fcm_type");
            if (fcmType == null) {
                return;
            }
            path = NolloraDeepLink.pathFor(
                fcmType,
                intent.getStringExtra("nollora_thread_id"),
                intent.getStringExtra("nollora_match_id")
            );
        }
        pendingDeepPath = path;
        // The extras are removed so that reading the same Intent again through getIntent() does
        // not navigate a second time.
        intent.removeExtra("nollora_deep_path");
        intent.removeExtra("nollora_fcm_type");
        intent.removeExtra("nollora_thread_id");
        intent.removeExtra("nollora_match_id");
        Log.i(TAG, "FCM deep link pending path=" + path);
    }

    private void applyPendingDeepLinkIfReady() {
        if (destroyed || webView == null || pendingDeepPath == null) {
            return;
        }
        if (!webViewOpened || webView.getVisibility() != View.VISIBLE) {
            return;
        }
        // The path is cleared before the origin check, so a rejected link is dropped rather than
        // retried on the next page finish.
        String path = pendingDeepPath;
        pendingDeepPath = null;
        String url = path.startsWith("http") ? path : (apiBase() + path);
        if (!isApiOrigin(url)) {
            Log.w(TAG, "FCM deep link ignored, outside API origin: " + url);
            return;
        }
        Log.i(TAG, "FCM deep link navigate → " + url);
        webView.loadUrl(url);
    }

    private static boolean isApiOrigin(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(apiBase());
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
            && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
            && base.getPort() == target.getPort();
    }

    private void maybeRegisterFcmAfterSession() {
        if (!NolloraFcmRegistrar.isEnabled()) {
            return;
        }
        // Runs after every finished page; registration happens only while the registrar reports a
        // session cookie.
        if (NolloraFcmRegistrar.hasSessionCookie()) {
            NolloraFcmRegistrar.registerAfterLogin(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * A negative sentinel, so it cannot be confused with a history step count, which is always
     * zero or more.
     */
    static final int BACK_CLICK_CHEVRON = -1;

    private static final long BACK_EXIT_WINDOW_MS = 2000L;
    /**
     * Time of the first root-level back press, or 0 when no exit press is pending; history and
     * chevron navigation reset it.
     */
    private long lastRootBackPressMs = 0L;

    /**
     * Result of the page's back decider: c means the page handled back, r marks a root screen, l
     * is the page language and ch is the page's chevron target.
     */
    static final class BackDecision {
        boolean consumed;
        boolean root;
        String lang;
        String chevron;

        /** Parse window.__nolloraBackDecide() output; tolerates double-encoded JSON strings. */
        static BackDecision parse(String raw) {
            BackDecision d = new BackDecision();
            if (raw == null) return d;
            String t = raw.trim();
            // A plain true, quoted or not, means the page consumed back and nothing else needs
            // reading.
            if (t.equals("true") || t.equals("\"true\"")) {
                d.consumed = true;
                return d;
            }
            // evaluateJavascript returns a JS string JSON-encoded, so {"c":true} arrives as
            // "{\"c\":true}" and is unescaped before matching.
            String u = t.replace("\\\"", "\"");
            // Plain substring checks, not a JSON parse: only the exact compact form "c":true
            // matches, and "c": true with a space reads as false.
            d.consumed = u.contains("\"c\":true");
            d.root = u.contains("\"r\":true");
            Matcher mLang = Pattern
                .compile("\"l\":\"([A-Za-z_-]{0,12})\"").matcher(u);
            // An empty or non-matching lang leaves d.lang null, which later picks the default exit
            // string.
            if (mLang.find() && !mLang.group(1).isEmpty()) {
                d.lang = mLang.group(1);
            }
            Matcher mCh = Pattern
                .compile("\"ch\":\"([^\"\\\\]{1,2048})\"").matcher(u);
            if (mCh.find()) {
                d.chevron = mCh.group(1);
            }
            return d;
        }
    }

    private void handleSystemBack() {
        // While the loading or error screen is showing, back goes straight to the exit toast.
        if (webView == null || webView.getVisibility() != View.VISIBLE) {
            backToastOrExit(null);
            return;
        }
        try {
            // The script prefers __nolloraBackDecide; otherwise it asks an older consume hook and
            // builds the same JSON with r:false. Script errors return '', which parses to
            // all-false and falls through to navigateBack.
            webView.evaluateJavascript(
                "(function(){try{"
                    + "if(typeof window.__nolloraBackDecide==='function')return window.__nolloraBackDecide();"
                    + "var fn=window.__nolloraBackConsume||window.__nolloraConsumeBack;"
                    + "var c=(typeof fn==='function')?!!fn():false;"
                    + "return JSON.stringify({c:c,r:false,l:document.documentElement.lang||'',p:location.pathname});"
                    + "}catch(e){return '';}})()",
                result -> {
                    if (destroyed) return;
                    BackDecision d = BackDecision.parse(result);
                    if (d.consumed) {
                        Log.i(TAG, "Back consumed by JS layer/chevron");
                        return;
                    }
                    navigateBack(d);
                }
            );
        } catch (Exception e) {
            Log.w(TAG, "backDecide JS: " + e.getMessage());
            // If the script could not be run, an all-false decision still lets history or exit
            // handle back.
            navigateBack(BackDecision.parse(null));
        }
    }

    @Override
    public void onBackPressed() {
        // The older back entry point goes through the same handler as the dispatcher callback.
        handleSystemBack();
    }

    private void navigateBack(BackDecision d) {
        // The current URL comes from the WebView, or from lastUrl when the WebView returns none.
        String url = (webView != null) ? webView.getUrl() : null;
        if (url == null || url.isEmpty()) {
            url = lastUrl;
        }
        List<String> urls = new ArrayList<>();
        int currentIndex = -1;
        // The history is copied as a list of URL strings so that decideBack and
        // backStepsToRealEntry stay pure, static functions; missing items become null, which the
        // step search skips.
        WebBackForwardList backForwardList =
            (webView != null) ? webView.copyBackForwardList() : null;
        if (backForwardList != null) {
            currentIndex = backForwardList.getCurrentIndex();
            for (int i = 0; i < backForwardList.getSize(); i++) {
                WebHistoryItem item = backForwardList.getItemAtIndex(i);
                urls.add(item != null ? item.getUrl() : null);
            }
        }
        int steps = decideBack(d.root, url, urls, currentIndex, d.chevron);
        // History is used only when the WebView confirms the jump is possible; otherwise, and for
        // 0 steps, control falls through to the chevron or exit path.
        if (steps > 0 && webView != null && webView.canGoBackOrForward(-steps)) {
            // The exit timer resets so a later root back press starts a fresh two-press sequence.
            lastRootBackPressMs = 0L;
            webView.goBackOrForward(-steps);
            return;
        }
        if (steps == BACK_CLICK_CHEVRON && webView != null) {
            lastRootBackPressMs = 0L;
            clickChevron(d.lang);
            return;
        }
        backToastOrExit(d.lang);
    }

    /**
     * Returns the number of history steps to go back, 0 for the root/exit path,
     * or BACK_CLICK_CHEVRON when the page's own back control should be used.
     */
    static int decideBack(
            boolean jsRoot,
            String currentUrl,
            List<String> historyUrls,
            int currentIndex,
            String prevChevron
    ) {
        // Root screens, whether flagged by the page or matched by isRootTabUrl, always take the
        // exit path.
        if (jsRoot || isRootTabUrl(currentUrl)) {
            return 0;
        }
        int steps = backStepsToRealEntry(historyUrls, currentIndex, currentUrl);
        if (prevChevron == null || prevChevron.isEmpty()) {
            return steps;
        }
        // History wins only when the entry it would land on has the chevron's path. With history
        // [/ui/login, /ui/matches, /ui/chat/7] at index 2, steps is 1; chevron "/ui/matches" keeps
        // 1, while chevron "/ui/likes" yields BACK_CLICK_CHEVRON.
        if (steps > 0 && sameUrl(historyUrls.get(currentIndex - steps), prevChevron)) {
            return steps;
        }
        return BACK_CLICK_CHEVRON;
    }

    static boolean sameUrl(String a, String b) {
        a = stripFragment(a);
        b = stripFragment(b);
        if (a == null || b == null) return false;
        String pa = pathOf(a);
        String pb = pathOf(b);
        // If either path cannot be derived, the fragment-free strings must match exactly.
        if (pa == null || pb == null) return a.equals(b);
        while (pa.length() > 1 && pa.endsWith("/")) pa = pa.substring(0, pa.length() - 1);
        while (pb.length() > 1 && pb.endsWith("/")) pb = pb.substring(0, pb.length() - 1);
        return pa.equals(pb);
    }

    private void clickChevron(String lang) {
        try {
            webView.evaluateJavascript(
                "(function(){try{if(typeof window.__nolloraInternalBack==='function')return window.__nolloraInternalBack();return 'none';}catch(e){return 'none';}})()",
                result -> {
                    if (destroyed) return;
                    if (result != null && result.contains("chevron")) return;
                    backToastOrExit(lang);
                }
            );
        } catch (Exception e) {
            Log.w(TAG, "chevron JS: " + e.getMessage());
            backToastOrExit(lang);
        }
    }

    static int backStepsToRealEntry(List<String> urls, int currentIndex, String currentUrl) {
        // An index of 0 or less means there is nothing behind the current entry; an index beyond
        // size+1 is treated as unusable.
        if (urls == null || currentIndex <= 0 || currentIndex >= urls.size() + 1) return 0;
        String lastSig = stripFragment(currentUrl);
        // Walks backward from the entry before the current one, skipping auth, API and blank
        // entries and copies of the current URL that differ only by fragment. For [..,
        // /ui/g/discover, /ui/g/profile#x, /ui/g/profile] at index 4, index 3 is skipped and 2 is
        // returned.
        for (int i = Math.min(currentIndex, urls.size()) - 1; i >= 0; i--) {
            String u = urls.get(i);
            if (isSkippableBackUrl(u)) continue;
            // The duplicate check compares full URLs including the query, so the same path with a
            // different query counts as a real entry.
            if (lastSig != null && lastSig.equals(stripFragment(u))) continue;
            return currentIndex - i;
        }
        return 0;
    }

    static String pathOf(String url) {
        if (url == null) return null;
        try {
            // Spaces are encoded so that URI accepts them, and getPath returns them decoded.
            // Opaque URIs such as "about:blank" give a null path.
            return new URI(url.trim().replace(" ", "%20")).getPath();
        } catch (Exception e) {
            int q = url.indexOf('?');
            if (q >= 0) url = url.substring(0, q);
            int h = url.indexOf('#');
            if (h >= 0) url = url.substring(0, h);
            int scheme = url.indexOf("://");
            if (scheme >= 0) {
                int slash = url.indexOf('/', scheme + 3);
                url = slash >= 0 ? url.substring(slash) : "/";
            }
            return url;
        }
    }

    static String stripFragment(String url) {
        if (url == null) return null;
        int h = url.indexOf('#');
        // Only the first '#' matters; everything from it on is removed.
        return h >= 0 ? url.substring(0, h) : url;
    }

    static boolean isSkippableBackUrl(String url) {
        // These entries are never landing targets for back: blank and pseudo-scheme URLs, a bare
        // root, sign-in, language and onboarding flows, and /auth/ and /api/ responses.
        if (url == null || url.isEmpty()) return true;
        if (url.startsWith("about:") || url.startsWith("data:")) return true;
        if (url.startsWith("javascript:")) return true;
        String path = pathOf(url);
        if (path == null || path.isEmpty() || path.equals("/")) return true;
        // Trailing slashes are trimmed first, so "/ui/g/" matches the "/ui/g" rule.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals("/ui/g")) return true;
        if (path.startsWith("/ui/login")) return true;
        if (path.startsWith("/ui/register")) return true;
        if (path.startsWith("/ui/logout")) return true;
        if (path.startsWith("/ui/language")) return true;
        if (path.startsWith("/ui/lang")) return true;
        if (path.startsWith("/ui/g/lang/")) return true;
        if (path.equals("/ui/g/settings/language")) return true;
        if (path.startsWith("/ui/welcome")) return true;
        if (path.startsWith("/ui/onboarding")) return true;
        if (path.startsWith("/ui/forgot")) return true;
        if (path.startsWith("/ui/reset")) return true;
        if (path.startsWith("/auth/")) return true;
        if (path.startsWith("/api/")) return true;
        return false;
    }

    /**
     * Twelve attempts spread over 2.2 s for a focus the user started, while the page may still be
     * laying out its input.
     */
    private static final long[] IME_SHOW_DELAYS_MS = {
        0L, 16L, 50L, 100L, 180L, 300L, 450L, 650L, 900L, 1200L, 1600L, 2200L,
    };

    /**
     * Six attempts within 160 ms, used to restore a keyboard that dropped briefly.
     */
    private static final long[] IME_SHOW_SEAMLESS_MS = {
        0L, 8L, 24L, 48L, 90L, 160L,
    };

    /**
     * After keepSoftInput, a keyboard collapse within this 1 s window counts as transient and is
     * restored.
     */
    private static final long IME_TRANSIENT_KEEP_MS = 1000L;

    /**
     * For 2.5 s after the user hides the keyboard, markWantIme is ignored so that page scripts
     * cannot pop it straight back up.
     */
    private static final long IME_USER_DISMISS_SUPPRESS_MS = 2500L;

    private volatile boolean wantImeKeep = false;
    /**
     * -1 means no inset has been seen yet; a value above 0 means the keyboard is showing.
     */
    private int lastImeBottomPx = -1;
    private BroadcastReceiver imeChangeReceiver;
    /**
     * Generation counter touched on the main thread; each increment makes pending show tasks and a
     * deferred collapse from an older generation do nothing.
     */
    private int imeRestoreGen = 0;
    private volatile long imeUserDismissUntilMs = 0L;
    private volatile long imeWindowFocusLostAtMs = 0L;
    private volatile long imeLangSwitchGuardUntilMs = 0L;

    private volatile long imeTransientKeepUntilMs = 0L;

    private volatile long lastImeUserFocusAtMs = 0L;

    private static final long IME_RECENT_USER_FOCUS_MS = 2200L;

    /**
     * Set when a user dismissal hides a visible keyboard, so the collapse it causes is not treated
     * as unexpected.
     */
    private volatile boolean imeDismissInProgress = false;

    /**
     * How long after a window focus loss a regain of focus still restores the keyboard.
     */
    private static final long IME_FOCUS_LOST_LANG_WINDOW_MS = 3500L;

    private static final long IME_LANG_SWITCH_GUARD_MS = 1800L;

    /**
     * When a collapse has no guard, the wish to keep the keyboard survives this long before it is
     * dropped.
     */
    private static final long IME_COLLAPSE_DEFER_MS = 1200L;

    private boolean isImeUserDismissSuppressed() {
        return System.currentTimeMillis() < imeUserDismissUntilMs;
    }

    /**
     * A single thread keeps sign-in POSTs off the main thread and runs them one at a time;
     * onDestroy shuts it down.
     */
    private final ExecutorService oauthExecutor = Executors.newSingleThreadExecutor();

    /** Shows the keyboard at each delay until it is up; a newer series or a clear cancels it. */
    private void scheduleImeShow(long[] delaysMs) {
        // Each posted attempt captures this generation and gives up once a newer series, a clear
        // or a dismissal has bumped it.
        final int gen = ++imeRestoreGen;
        for (long delay : delaysMs) {
            mainHandler.postDelayed(() -> {
                // Attempts also stop once the keyboard is up: with the seamless series at 0, 8,
                // 24, 48, 90 and 160 ms, a keyboard showing by 50 ms makes the 90 and 160 ms
                // attempts return early.
                if (destroyed || gen != imeRestoreGen || !wantImeKeep || lastImeBottomPx > 0) return;
                webView.requestFocus();
                InputMethodManager imm = getSystemService(InputMethodManager.class);
                if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }, delay);
        }
    }

    /** Bottom inset of the keyboard; when it goes down by itself while wanted, restore or let go. */
    private void onImeInset(int bottomPx) {
        // Only a change from visible to hidden counts; the first inset after -1 never does.
        boolean wentDown = lastImeBottomPx > 0 && bottomPx <= 0;
        lastImeBottomPx = bottomPx;
        if (!wentDown) return;
        // The dismiss flag is used up by the first collapse after it was set.
        boolean dismissing = imeDismissInProgress;
        imeDismissInProgress = false;
        if (!wantImeKeep || dismissing) return;
        long now = System.currentTimeMillis();
        // The keyboard is restored when it drops inside a keep window, a language-switch guard, or
        // within 2.2 s of a user focus: focused at 1000 ms and collapsed at 2500 ms gives 1500 <
        // 2200, so it is restored.
        if (now < imeTransientKeepUntilMs || now < imeLangSwitchGuardUntilMs
                || now - lastImeUserFocusAtMs < IME_RECENT_USER_FOCUS_MS) {
            scheduleImeShow(IME_SHOW_SEAMLESS_MS);
            return;
        }
        final int gen = imeRestoreGen;
        // Otherwise the want flag is dropped after 1.2 s, unless a new series or a clear has
        // changed the generation, or the keyboard has come back by then.
        mainHandler.postDelayed(() -> {
            if (gen == imeRestoreGen && lastImeBottomPx <= 0) wantImeKeep = false;
        }, IME_COLLAPSE_DEFER_MS);
    }

    /**
     * Bridge calls arrive on a WebView thread, so every method that touches the generation or
     * inset state posts to the main thread; armLangSwitchGuard writes only a volatile timestamp
     * and runs directly.
     */
    private class NolloraImeBridge {

        @JavascriptInterface
        public void userDismissIme() {
            mainHandler.post(() -> {
                // Clears the wish, cancels pending shows and starts the 2.5 s suppression window;
                // the dismiss flag is set only if a keyboard is actually visible to collapse.
                wantImeKeep = false;
                imeRestoreGen++;
                imeUserDismissUntilMs = System.currentTimeMillis() + IME_USER_DISMISS_SUPPRESS_MS;
                imeDismissInProgress = lastImeBottomPx > 0;
                InputMethodManager imm = getSystemService(InputMethodManager.class);
                if (imm != null) imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            });
        }

        @JavascriptInterface
        public void armLangSwitchGuard() {
            imeLangSwitchGuardUntilMs = System.currentTimeMillis() + IME_LANG_SWITCH_GUARD_MS;
        }

        @JavascriptInterface
        public void markWantIme() {
            mainHandler.post(() -> {
                // Page-driven requests are ignored during the suppression window after a user
                // dismissal.
                if (isImeUserDismissSuppressed()) return;
                wantImeKeep = true;
                scheduleImeShow(IME_SHOW_SEAMLESS_MS);
            });
        }

        @JavascriptInterface
        public void markWantImeFromUser() {
            mainHandler.post(() -> {
                // A user focus overrides any suppression, records the focus time for onImeInset,
                // and uses the longer retry series.
                lastImeUserFocusAtMs = System.currentTimeMillis();
                imeUserDismissUntilMs = 0L;
                wantImeKeep = true;
                scheduleImeShow(IME_SHOW_DELAYS_MS);
            });
        }

        @JavascriptInterface
        public void clearWantIme() {
            mainHandler.post(() -> {
                wantImeKeep = false;
                imeRestoreGen++;
            });
        }

        @JavascriptInterface
        public void keepSoftInput() {
            mainHandler.post(() -> {
                // Opens the 1 s keep window and, if the keyboard is already down while wanted,
                // shows it again at once.
                imeTransientKeepUntilMs = System.currentTimeMillis() + IME_TRANSIENT_KEEP_MS;
                if (wantImeKeep && lastImeBottomPx <= 0) scheduleImeShow(IME_SHOW_SEAMLESS_MS);
            });
        }
    }

    private class NolloraAuthBridge {
        @JavascriptInterface
        public void startGoogleSignIn() {
            // Sign-in uses activity result launchers and views, so it is posted to the main
            // thread.
            mainHandler.post(MainActivity.this::launchGoogleSignIn);
        }

        @JavascriptInterface
        public void onLoginSuccess() {
            // Lets the page trigger push registration after an email login, which does not pass
            // through postGoogleNative.
            mainHandler.post(() -> NolloraFcmRegistrar.registerAfterLogin(MainActivity.this));
        }
    }

    /**
     * Each launch method creates a client if none exists; only restorePurchases also calls start()
     * on a new client, and a null productId is passed on as "".
     */
    private class NolloraBillingBridge {
        @JavascriptInterface
        public void launchSubscription(String productId) {
            mainHandler.post(() -> {
                if (billing == null) {
                    billing = new NolloraBillingClient(MainActivity.this);
                    billing.setWebView(webView);
                }
                billing.launchSubscription(productId == null ? "" : productId);
            });
        }

        @JavascriptInterface
        public void launchOffer(String productId, String offerToken) {
            mainHandler.post(() -> {
                if (billing == null) {
                    billing = new NolloraBillingClient(MainActivity.this);
                    billing.setWebView(webView);
                }
                billing.launchOffer(productId == null ? "" : productId, offerToken);
            });
        }

        @JavascriptInterface
        public void restorePurchases() {
            mainHandler.post(() -> {
                if (billing == null) {
                    billing = new NolloraBillingClient(MainActivity.this);
                    billing.setWebView(webView);
                    billing.start();
                }
                billing.restorePurchases();
            });
        }

        @JavascriptInterface
        public boolean isEnabled() {
            // Answered directly on the calling thread, without posting, from the static flag.
            return NolloraBillingClient.isEnabled();
        }

        @JavascriptInterface
        public void queryProducts(String idsCsv) {
            mainHandler.post(() -> {
                if (billing == null) {
                    billing = new NolloraBillingClient(MainActivity.this);
                    billing.setWebView(webView);
                }
                billing.queryProductsForJs(idsCsv);
            });
        }
    }

    /**
     * Fails fast with a reason string the page receives; a Play Services problem carries the
     * numeric status as "play_services_<code>".
     */
    private void launchGoogleSignIn() {
        if (googleSignInClient == null) {
            notifyGoogleAuthDone(false, "client_null");
            return;
        }
        int playStatus =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
        if (playStatus != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google sign-in blocked: Play Services unavailable code=" + playStatus);
            notifyGoogleAuthDone(false, "play_services_" + playStatus);
            return;
        }
        // The cached account is signed out first so that the sign-in intent does not silently
        // reuse it; the intent is launched whether or not sign-out succeeded.
        googleSignInClient.signOut().addOnCompleteListener(task -> {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            googleSignInLauncher.launch(signInIntent);
        });
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // An email is required; a missing display name or id is sent as "".
            if (account == null || account.getEmail() == null || account.getEmail().isEmpty()) {
                Log.w(TAG, "Google sign-in: no email");
                notifyGoogleAuthDone(false, "no_email");
                return;
            }
            String email = account.getEmail();
            String name = account.getDisplayName() != null ? account.getDisplayName() : "";
            String sub = account.getId() != null ? account.getId() : "";
            // The network POST runs on oauthExecutor because this result callback is on the main
            // thread.
            oauthExecutor.execute(() -> postGoogleNative(email, name, sub));
        } catch (ApiException e) {
            int code = e.getStatusCode();
            Log.w(TAG, "Google sign-in failed code=" + code
                + " (" + CommonStatusCodes.getStatusCodeString(code) + ") " + e.getMessage());
            // API failures reach the page as "api_<status code>", which also picks the toast in
            // notifyGoogleAuthDone.
            notifyGoogleAuthDone(false, "api_" + code);
        } catch (Exception e) {
            Log.e(TAG, "Google sign-in error", e);
            notifyGoogleAuthDone(false, "error");
        }
    }

    private void postGoogleNative(String email, String name, String sub) {
        HttpURLConnection conn = null;
        try {
            // Reads the WebView's cookies for the API base and takes the csrf_token value:
            // "session=abc; csrf_token=xyz" gives "xyz", which is then sent both as a form field
            // and as the X-CSRF-Token header.
            String cookie = CookieManager.getInstance().getCookie(apiBase() + "/");
            String csrf = null;
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("csrf_token=")) {
                        csrf = p.substring("csrf_token=".length());
                        break;
                    }
                }
            }
            // Form-encoded UTF-8 body; each value is URL-encoded so that '&' or '=' in a name
            // cannot split fields.
            String body = "email=" + URLEncoder.encode(email, "UTF-8")
                + "&display_name=" + URLEncoder.encode(name, "UTF-8")
                + "&google_id=" + URLEncoder.encode(sub, "UTF-8");
            if (csrf != null) {
                body += "&csrf_token=" + URLEncoder.encode(csrf, "UTF-8");
            }
            URL url = new URL(apiBase() + "/ui/oauth/google/native");
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the 3xx Location and its Set-Cookie headers can be
            // read here instead of being consumed by the connection.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read each time out after 15 s; a timeout ends in the catch block as a
            // failed sign-in.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (csrf != null) {
                conn.setRequestProperty("X-CSRF-Token", csrf);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers != null) {
                // Every Set-Cookie header is copied into CookieManager for the API base so the
                // WebView shares the new session, and this happens for any status code.
                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String sc : e.getValue()) {
                            CookieManager.getInstance().setCookie(apiBase() + "/", sc);
                        }
                    }
                }
                CookieManager.getInstance().flush();
            }
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && !location.isEmpty()) {
                // Relative Locations are joined to the API base with exactly one slash: "ui/home"
                // and "/ui/home" both become apiBase + "/ui/home".
                String nextUrl = location.startsWith("http") ? location : (apiBase() + (location.startsWith("/") ? location : "/" + location));
                // The page load, the JS notice and push registration all need the main thread.
                mainHandler.post(() -> {
                    if (destroyed || webView == null) {
                        return;
                    }
                    webView.loadUrl(nextUrl);
                    notifyGoogleAuthDone(true);
                    NolloraFcmRegistrar.registerAfterLogin(MainActivity.this);
                });
                return;
            }
            // Any status outside 300 to 399, or a redirect without a Location, counts as a failed
            // sign-in.
            Log.w(TAG, "Google native POST unexpected code=" + code + " loc=" + location);
            mainHandler.post(() -> notifyGoogleAuthDone(false));
        } catch (Exception e) {
            Log.e(TAG, "Google native POST failed", e);
            mainHandler.post(() -> notifyGoogleAuthDone(false));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void notifyGoogleAuthDone(boolean success) {
        notifyGoogleAuthDone(success, null);
    }

    /**
     * Must run on the main thread because it calls evaluateJavascript and shows a Toast.
     */
    private void notifyGoogleAuthDone(boolean success, String reason) {
        if (destroyed || webView == null) {
            return;
        }
        // The reason is reduced to letters, digits and '_' so it can sit inside a single-quoted JS
        // literal: "api_10" stays as it is and "a'b" becomes "ab".
        String js = "try{if(window.__nolloraGoogleAuthDone)window.__nolloraGoogleAuthDone("
            + (success ? "true" : "false") + ",'"
            + (reason != null ? reason.replaceAll("[^a-zA-Z0-9_]", "") : "") + "');}catch(e){}";
        webView.evaluateJavascript(js, null);
        if (!success) {
            String toast;
            // The toast is chosen by reason prefix, with a generic message for any other or null
            // reason.
            if (reason != null && reason.startsWith("api_10")) {
                toast = "Google setup error (package/SHA-1). Ask Sam to register trial OAuth client, then retry.";
            } else if (reason != null && reason.startsWith("play_services_")) {
                toast = "Google Play Services unavailable — update Play Services and retry";
            } else if (reason != null && reason.equals("no_email")) {
                toast = "Google did not return an email — try another account or use email";
            } else {
                toast = "Google sign-in failed — tap to retry or use email";
            }
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            if (reason != null) {
                Log.w(TAG, "Google auth done=false detail=" + reason
                    + " package=" + getPackageName());
            }
        }
    }

    /**
     * 0 means no earlier press, and a clock that moved backward never counts: last 5000 ms and now
     * 6500 ms gives 1500 ≤ 2000, so true; now 7100 ms gives false.
     */
    static boolean isSecondBackInWindow(long lastMs, long now) {
        if (lastMs <= 0L) {
            return false;
        }
        if (now < lastMs) {
            return false;
        }
        return now - lastMs <= BACK_EXIT_WINDOW_MS;
    }

    static boolean isRootTabUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String path = pathOf(url);
        if (path == null || path.isEmpty()) return false;
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        switch (path) {
            case "/ui":
            case "/ui/recommend":
            case "/ui/matches":
            case "/ui/top-matches":
            case "/ui/likes":
            case "/ui/profile":
            case "/ui/chat":
            case "/ui/g/discover":
            case "/ui/g/matches":
            case "/ui/g/top-matches":
            case "/ui/g/likes":
            case "/ui/g/profile":
            case "/ui/g/chat":
                return true;
            default:
                return false;
        }
    }

    static String pressAgainText(String langTag) {
        if (langTag == null) return null;
        // Lowercases the tag and keeps the part before the first '-', or before the first '_' when
        // there is no '-': "pt-BR" gives "pt" and "zh_Hant" gives "zh". A tag starting with a
        // separator is kept whole.
        String l = langTag.trim().toLowerCase(Locale.ROOT);
        int dash = l.indexOf('-');
        int und = l.indexOf('_');
        int sep = (dash >= 0) ? dash : und;
        if (sep > 0) l = l.substring(0, sep);
        switch (l) {
            case "zh": return "再按一次退出应用";
            case "ja": return "もう一度戻るを押すと終了します";
            case "ko": return "한 번 더 누르면 종료됩니다";
            case "hi": return "बाहर निकलने के लिए फिर से वापस दबाएँ";
            case "ar": return "اضغط رجوع مرة أخرى للخروج";
            case "ru": return "Нажмите «Назад» ещё раз, чтобы выйти";
            case "es": return "Pulsa atrás otra vez para salir";
            case "fr": return "Appuyez à nouveau sur Retour pour quitter";
            case "de": return "Erneut Zurück drücken zum Beenden";
            case "pt": return "Pressione voltar novamente para sair";
            case "it": return "Premi di nuovo Indietro per uscire";
            case "en": return "Press back again to exit";
            // Unknown languages return null so that the caller uses the app's string resource
            // instead.
            default: return null;
        }
    }

    private void backToastOrExit(String langTag) {
        long now = System.currentTimeMillis();
        // The second press within 2 s exits; otherwise this press is recorded and the localized
        // hint is shown.
        if (isSecondBackInWindow(lastRootBackPressMs, now)) {
            lastRootBackPressMs = 0L;
            finishAffinitySafe();
            return;
        }
        lastRootBackPressMs = now;
        String msg = pressAgainText(langTag);
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }

    private void finishAffinitySafe() {
        try {
            // The back callback is turned off before finishing; if finishAffinity throws, only
            // this activity is finished.
            if (backCallback != null) {
                backCallback.setEnabled(false);
            }
            finishAffinity();
        } catch (Exception e) {
            Log.w(TAG, "finish: " + e.getMessage());
            finish();
        }
    }
}

package com.garnodex.trial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.garnodex.trial.stubs.AndroidBootstrap;
import com.garnodex.trial.stubs.BackendServer;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, and lets the tests act as the page or the system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostWebView.class)
public abstract class AppTest {

    /** Robolectric's WebView, which also keeps every script it is given and says how far back it can go. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        final List<String> evaluated = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList list = copyBackForwardList();
            int target = list.getCurrentIndex() + steps;
            return target >= 0 && target < list.getSize();
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;

    /** Starts the app and waits until the WebView shows the UI. */
    protected MainActivity startApp(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return activity;
    }

    /** What Android does when it starts the app's process: create the manifest's content providers. */
    @Before
    public void startProcess() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class))
                    .create(info);
        }
    }

    @After
    public void stopApp() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main thread until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls a bridge method as the page does: NolloraAuth.onLoginSuccess(), ... */
    protected Object page(String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Signs the page in on the backend as the web UI does: the WebView then holds the session cookie. */
    protected static String signInOnPage(String email) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BuildConfig.API_BASE + "/ui/oauth/google/native")
                .openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.getOutputStream().write(("email=" + email).getBytes(StandardCharsets.UTF_8));
        String cookie = conn.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(BuildConfig.API_BASE + "/", cookie);
        return email;
    }

    protected static BackendServer backend() {
        return AndroidBootstrap.MODULE.server();
    }

    /** Runs the main thread until the app has sent the page a call containing the text; answers all calls so far. */
    protected List<String> jsUntil(String text) {
        HostWebView host = Shadow.extract(web);
        waitFor(() -> host.evaluated.stream().anyMatch(js -> js.contains(text)));
        return host.evaluated;
    }

    protected String lastJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}

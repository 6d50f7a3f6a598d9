/*
 * Drives MainActivity end to end: start-up with its loading status, the embedded server and its
 * error screen, WebView navigation and load errors, the photo picker and the keyboard bridge.
 * showsUi is the common success check: the WebView is visible on exactly API_BASE/ui/ while status
 * and retry are hidden. WebView callbacks are invoked by hand on the shadow's client objects, with
 * fake requests from a dynamic proxy, and each test then runs the main looper until the app has
 * reacted.
 */
package com.garnodex.trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garnodex.trial.stubs.AndroidBootstrap;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;

public class MainActivityTest extends AppTest {

    /**
     * With the trailing slash this is the exact URL the app loads first.
     */
    private static final String UI = BuildConfig.API_BASE + "/ui/";

    private TextView status() {
        return activity.findViewById(R.id.status);
    }

    private Button retry() {
        return activity.findViewById(R.id.retry);
    }

    /**
     * Compares the last loaded URL exactly, so after any navigation to another page this is false.
     */
    private boolean showsUi() {
        return web.getVisibility() == View.VISIBLE && UI.equals(shadowOf(web).getLastLoadedUrl())
                && status().getVisibility() == View.GONE && retry().getVisibility() == View.GONE;
    }

    @Test
    public void startShowsLoadingThenOpensUiWithBridgesChannelsAndPermission() {
        // Only create runs here, so the loading text can be checked before start and resume let
        // the load proceed.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        assertEquals("Loading…", status().getText().toString());
        controller.start().resume().visible();
        waitFor(this::showsUi);
        for (String bridge : new String[] {"NolloraAuth", "NolloraBilling", "NolloraIme"}) {
            assertNotNull(bridge, shadowOf(web).getJavascriptInterface(bridge));
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL under the API origin stays in the WebView, so false is returned.
        assertFalse(client.shouldOverrideUrlLoading(web, request(true, UI + "g/discover")));
        // Any other origin is taken from the WebView and handed to an ACTION_VIEW intent instead.
        assertTrue("the bridges stay with the API origin",
                client.shouldOverrideUrlLoading(web, request(true, "https://elsewhere.example/terms")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/terms", view.getDataString());
        // The three notification channels already exist after start, and the chat channel is named
        // Messages.
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals("Messages", nm.getNotificationChannel(NolloraNotificationChannels.CHAT).getName());
        assertNotNull(nm.getNotificationChannel(NolloraNotificationChannels.MATCH));
        assertNotNull(nm.getNotificationChannel(NolloraNotificationChannels.SYSTEM));
        // Start also requests the POST_NOTIFICATIONS permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void embeddedServerErrorRetryResumeAndDestroy() throws Exception {
        int port = URI.create(BuildConfig.API_BASE).getPort();
        // Holding the API port on loopback makes the embedded server fail to bind; the socket
        // closes on leaving the try, so retry below can bind.
        try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            web = activity.findViewById(R.id.webview);
            waitFor(() -> retry().getVisibility() == View.VISIBLE);
        }
        assertTrue(status().getText().toString(),
                status().getText().toString().startsWith("Error: ERROR: cannot start the server on port " + port));
        assertEquals(View.GONE, web.getVisibility());

        retry().performClick();
        waitFor(this::showsUi);
        // Retry started the server again, and it reports healthy.
        assertTrue(AndroidBootstrap.MODULE.is_healthy());

        // The server is stopped under a running activity; pause and resume must start it again and
        // show the UI.
        AndroidBootstrap.MODULE.stop_server();
        controller.pause().resume();
        waitFor(() -> AndroidBootstrap.MODULE.is_healthy() && showsUi());

        controller.pause().stop().destroy();
        // Destroying the activity stops the server.
        assertFalse(AndroidBootstrap.MODULE.is_healthy());
    }

    @Test
    public void mainFrameLoadErrorShowsRetryWhichReopens() {
        startApp(null);
        waitFor(this::showsUi);
        // Only the code and description are answered; the description is what the status line
        // shows.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // The error is for a sub-resource, since isForMainFrame is false, so the page stays up.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false, UI), error);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a sub-resource error leaves the page", showsUi());

        // A main-frame error hides the WebView and shows retry, with the status text Error: Page
        // load failed: followed by the description.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true, UI), error);
        waitFor(() -> retry().getVisibility() == View.VISIBLE);
        assertEquals("Error: Page load failed: net::ERR_CONNECTION_REFUSED", status().getText().toString());
        assertEquals(View.GONE, web.getVisibility());

        // An onPageFinished for about:blank is delivered before the retry, and retry still reopens
        // the UI.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        retry().performClick();
        waitFor(this::showsUi);
    }

    private static WebResourceRequest request(boolean mainFrame, String url) {
        // The proxy answers only isForMainFrame and getUrl; every other method returns null, which
        // would fail for any other method with a primitive return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame
                        : method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void photoPickerHandsOneSeveralOrNoUrisToThePage() {
        startApp(null);
        // A one-slot array so the lambda can record what the page would receive.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri one = Uri.parse("content://media/external/images/1");
        Uri two = Uri.parse("content://media/external/images/2");

        Intent chooser = openPicker(callback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A single pick arrives as the intent's data and reaches the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] {one}, received[0]);

        // Several picks arrive as ClipData and reach the callback in clip order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(openPicker(callback), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {one, two}, received[0]);

        // A canceled pick calls the callback with null.
        shadowOf(activity).receiveResult(openPicker(callback), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    private Intent openPicker(ValueCallback<Uri[]> callback) {
        // The chrome client must return true; the activity it then started for a result is
        // returned so the test can answer it.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void keyboardShownKeptSuppressedAfterUserDismissAndCleared() throws Exception {
        startApp(null);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        page("NolloraIme", "markWantImeFromUser");
        // A mark from a user tap shows the keyboard at once.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        page("NolloraIme", "userDismissIme");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // After the user closed the keyboard, a plain markWantIme is held back even once the
        // looper has run three seconds of delayed tries.
        page("NolloraIme", "markWantIme");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("suppressed after the user closed it", shadowOf(imm).isSoftInputVisible());

        // A new user mark lifts the suppression.
        page("NolloraIme", "markWantImeFromUser");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
        // With the keyboard hidden, clearWantIme leaves no delayed try that would show it again.
        page("NolloraIme", "clearWantIme");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("no pending try after clearWantIme", shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardDroppingBySelfIsRestoredButNotAfterUserDismiss() throws Exception {
        startApp(null);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        page("NolloraIme", "markWantImeFromUser");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Inset 600 then 0 without a user dismiss looks like the keyboard closing by itself, and
        // it is expected back within 200 ms after the recent tap.
        imeInset(600);
        imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
        imeInset(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("restored after a recent tap", shadowOf(imm).isSoftInputVisible());

        imeInset(600);
        // The same inset drop after userDismissIme is not undone.
        page("NolloraIme", "userDismissIme");
        imeInset(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Dispatches insets with only the IME bottom set, the way the keyboard opening or closing
     * would reach the WebView.
     */
    private void imeInset(int bottomPx) {
        ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, bottomPx)).build());
    }
}

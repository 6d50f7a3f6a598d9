/*
 * Covers push: uploading FCM tokens to the backend, which needs the WebView's session cookie, and
 * notifications built from data messages, whose tap intents carry deep-link extras that
 * MainActivity opens. A token that cannot be uploaded is kept under pending_token in the
 * nollora_fcm preferences; the page's NolloraAuth.onLoginSuccess and a new token in the messaging
 * service both lead to an upload. NolloraFcmRegistrar keeps static state between tests, so it is
 * reset before each one.
 */
package com.garnodex.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushTest extends AppTest {

    /**
     * The preferences file where the app keeps pending_token and last_uploaded_token; the tests
     * read and write it directly.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("nollora_fcm", Context.MODE_PRIVATE);

    @Before
    public void forgetEarlierRegistration() throws Exception {
        Field last = NolloraFcmRegistrar.class.getDeclaredField("lastRegisterAttemptMs");
        last.setAccessible(true);
        // Reset to 0 so the time of an earlier test's attempt does not carry over into this one.
        last.setLong(null, 0L);
        // A fetch that an earlier test left in flight: Robolectric drops its main-thread callback.
        Field inFlight = NolloraFcmRegistrar.class.getDeclaredField("FETCH_IN_FLIGHT");
        inFlight.setAccessible(true);
        ((AtomicBoolean) inFlight.get(null)).set(false);
    }

    @Test
    public void loginUploadsPendingTokenOnlyWithSession() throws Exception {
        startApp(null);
        // commit writes at once, so the token is stored before the bridge call.
        prefs.edit().putString("pending_token", "tok-pending").commit();
        page("NolloraAuth", "onLoginSuccess");
        // Without a session the login call uploads nothing and the token stays pending.
        assertEquals("tok-pending", prefs.getString("pending_token", null));

        String email = signInOnPage("ana@example.org");
        page("NolloraAuth", "onLoginSuccess");
        // The upload runs off the bridge call, so the test waits for the backend, then for
        // last_uploaded_token, before checking that pending_token is gone.
        waitFor(() -> backend().fcmTokensOf(email).contains("tok-pending"));
        waitFor(() -> "tok-pending".equals(prefs.getString("last_uploaded_token", null)));
        assertNull(prefs.getString("pending_token", null));
    }

    @Test
    public void refreshedTokenKeptPendingUntilSignedIn() throws Exception {
        startApp(null);
        // The service is built standalone, outside the activity.
        NolloraFirebaseMessagingService service =
                Robolectric.buildService(NolloraFirebaseMessagingService.class).create().get();
        service.onNewToken("tok-a");
        // Before sign-in, a new token is only stored as pending.
        waitFor(() -> "tok-a".equals(prefs.getString("pending_token", null)));

        String email = signInOnPage("ben@example.org");
        service.onNewToken("tok-b");
        // Once signed in, a new token goes straight to the backend.
        waitFor(() -> backend().fcmTokensOf(email).contains("tok-b"));
    }

    @Test
    public void messagesNotifyOnTheirChannelWithDeepLinkExtras() {
        NolloraFirebaseMessagingService service =
                Robolectric.buildService(NolloraFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("type", "chat").addData("peer_id", "u-42")
                .addData("title", "Ana").addData("body", "Hello").build());
        // A boost message with a body but no title.
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("type", "boost").addData("body", "Your boost ended").build());

        List<Notification> posted = shadowOf(service.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(2, posted.size());
        // The notification order is not relied on; the chat one is found by its channel.
        Notification chat = posted.get(0).getChannelId().equals(NolloraNotificationChannels.CHAT)
                ? posted.get(0) : posted.get(1);
        Notification system = chat == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals("Ana", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", chat.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NolloraNotificationChannels.SYSTEM, system.getChannelId());
        // A message without a title gets Nollora as the title.
        assertEquals("Nollora", system.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your boost ended", system.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        // The tap intent targets MainActivity and carries the type and the deep path /ui/g/chat/
        // plus peer_id.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chat", tap.getStringExtra(NolloraFirebaseMessagingService.EXTRA_FCM_TYPE));
        assertEquals("/ui/g/chat/u-42", tap.getStringExtra(NolloraFirebaseMessagingService.EXTRA_DEEP_PATH));
        // A message that is not a chat opens the system chat path instead.
        assertEquals("/ui/g/chat/system", shadowOf(system.contentIntent).getSavedIntent()
                .getStringExtra(NolloraFirebaseMessagingService.EXTRA_DEEP_PATH));
    }

    @Test
    public void deepLinkOpensAfterPageFinishesAndStaysOnApiOrigin() {
        // A match push opened with a match id.
        startApp(new Intent().putExtra(NolloraFirebaseMessagingService.EXTRA_FCM_TYPE, "match")
                .putExtra(NolloraFirebaseMessagingService.EXTRA_MATCH_ID, "m-1"));
        String ui = BuildConfig.API_BASE + "/ui/";
        // The deep link is held until the first page finishes, so the UI root is loaded first.
        waitFor(() -> ui.equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().onPageFinished(web, ui);
        // onPageFinished for the UI root then opens the matches page.
        assertEquals(BuildConfig.API_BASE + "/ui/g/matches", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra(NolloraFirebaseMessagingService.EXTRA_DEEP_PATH,
                "https://elsewhere.example/ui/g/chat/1"));
        // A deep path on another origin is ignored and the page stays on matches.
        assertEquals(BuildConfig.API_BASE + "/ui/g/matches", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra(NolloraFirebaseMessagingService.EXTRA_DEEP_PATH, "/ui/g/chat/7"));
        // A /ui path is opened on API_BASE.
        assertEquals(BuildConfig.API_BASE + "/ui/g/chat/7", shadowOf(web).getLastLoadedUrl());
    }
}

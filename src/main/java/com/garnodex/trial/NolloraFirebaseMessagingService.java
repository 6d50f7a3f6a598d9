/*
 * Receives FCM messages and turns each into a local notification. It settles the type to chat,
 * match or system, picks a title and body, builds the deep path with NolloraDeepLink and picks the
 * channel with NolloraNotificationChannels. A PendingIntent reopens MainActivity carrying the
 * type, ids and path as extras. New tokens are passed to NolloraFcmRegistrar.onTokenRefresh.
 */
package com.garnodex.trial;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Réception FCM : construit la notif locale (system / chat / match).
 * Le clic ouvre MainActivity avec extras pour charger la bonne route.
 */
public class NolloraFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "NolloraFcmSvc";
    /**
     * Offset for notification ids; onMessageReceived adds a value from 0 to 99 999, so ids fall
     * between 68001 and 168000.
     */
    private static final int NOTIF_BASE = 68001;

    public static final String EXTRA_FCM_TYPE = "nollora_fcm_type";
    public static final String EXTRA_THREAD_ID = "nollora_thread_id";
    public static final String EXTRA_MATCH_ID = "nollora_match_id";
    public static final String EXTRA_DEEP_PATH = "nollora_deep_path";

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "onNewToken");
        NolloraFcmRegistrar.onTokenRefresh(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!NolloraFcmRegistrar.isEnabled()) return;

        Map<String, String> data = message.getData();
        String type = data != null ? data.get("type") : null;
        // After this, the remap and the null check leave type as exactly one of chat, match or
        // system; a missing type becomes system, as does an unknown value such as "like".
        if (type == null && message.getNotification() != null) {
            type = "system";
        }
        // Types non pris en charge remappés vers system
        if (type != null && !type.equals("match") && !type.equals("chat") && !type.equals("system")) {
            Log.i(TAG, "unsupported type remapped to system: " + type);
            type = "system";
        }
        if (type == null) type = "system";

        String title = null;
        String body = null;
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        if (data != null) {
            // Title and body come from the notification payload first, then from the data keys,
            // and a missing title finally falls back to the app name.
            if (title == null || title.isEmpty()) title = data.get("title");
            if (body == null || body.isEmpty()) body = data.get("body");
        }
        if (title == null || title.isEmpty()) {
            title = getString(R.string.app_name);
        }
        if (body == null) body = "";

        String threadId = null;
        String matchId = null;
        if (data != null) {
            // A peer_id stands in for thread_id when thread_id is missing or empty.
            threadId = firstNonEmpty(data.get("thread_id"), data.get("peer_id"));
            matchId = data.get("match_id");
        }

        String deepPath = NolloraDeepLink.pathFor(type, threadId, matchId);

        NolloraNotificationChannels.ensureCreated(this);
        String channelId = NolloraNotificationChannels.channelForType(type);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FCM_TYPE, type);
        if (threadId != null) intent.putExtra(EXTRA_THREAD_ID, threadId);
        if (matchId != null) intent.putExtra(EXTRA_MATCH_ID, matchId);
        intent.putExtra(EXTRA_DEEP_PATH, deepPath);

        // The request code comes from the type and both ids, so each conversation gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when the same key comes back.
        int reqCode = (type + "|" + (threadId == null ? "" : threadId) + "|"
                + (matchId == null ? "" : matchId)).hashCode();

        PendingIntent pi = PendingIntent.getActivity(
                this,
                reqCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        try {
            // The same key yields the same id, so a new message for one thread replaces its
            // previous notification; the SecurityException catch turns a refused post into a log
            // line.
            nm.notify(NOTIF_BASE + (Math.abs(reqCode % 100_000)), b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "notify denied: " + e.getMessage());
        }
    }

    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return null;
    }
}

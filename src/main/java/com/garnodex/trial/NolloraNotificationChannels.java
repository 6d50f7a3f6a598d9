/*
 * Declares three notification channels, system at default importance and chat and match at high
 * importance, and maps a message type to one of their ids. ensureCreated is called before each
 * notification is posted and does nothing below Android 8.
 */
package com.garnodex.trial;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 3 canaux Android (Android 8+) : system, chat, match.
 */
public final class NolloraNotificationChannels {

    public static final String SYSTEM = "nollora_system";
    public static final String CHAT = "nollora_chat";
    public static final String MATCH = "nollora_match";

    private NolloraNotificationChannels() {}

    public static void ensureCreated(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        create(nm, SYSTEM, context.getString(R.string.fcm_channel_system),
                context.getString(R.string.fcm_channel_system_desc), NotificationManager.IMPORTANCE_DEFAULT);
        create(nm, CHAT, context.getString(R.string.fcm_channel_chat),
                context.getString(R.string.fcm_channel_chat_desc), NotificationManager.IMPORTANCE_HIGH);
        create(nm, MATCH, context.getString(R.string.fcm_channel_match),
                context.getString(R.string.fcm_channel_match_desc), NotificationManager.IMPORTANCE_HIGH);
    }

    private static void create(
            NotificationManager nm,
            String id,
            String name,
            String description,
            int importance) {
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setDescription(description);
        // Recreating an existing id updates its name and description but leaves its importance
        // unchanged, so repeated calls from ensureCreated do not override what the user chose.
        nm.createNotificationChannel(ch);
    }

    public static String channelForType(String type) {
        // Null and unknown types fall back to SYSTEM, the same fallback NolloraDeepLink.pathFor
        // uses for routes.
        if (type == null) return SYSTEM;
        switch (type) {
            case "chat":
                return CHAT;
            case "match":
                return MATCH;
            case "system":
            default:
                return SYSTEM;
        }
    }
}

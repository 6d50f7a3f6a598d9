/*
 * Maps a notification's type and ids to an in-app route. Chat and match with a thread id open that
 * thread, and a match with only a match id opens the match list. A match with neither id opens
 * likes, and anything else, null included, goes to the system thread.
 */
package com.garnodex.trial;

/**
 * Deep-link depuis les données FCM.
 */
public final class NolloraDeepLink {

    private NolloraDeepLink() {}

    /**
     * Construit le chemin SPA (commence par /).
     */
    public static String pathFor(String type, String threadId, String matchId) {
        String t = type == null ? "system" : type;
        switch (t) {
            case "chat":
                if (threadId != null && !threadId.isEmpty()) {
                    // The thread id passes through sanitizeId before it is appended, so only the
                    // kept characters reach the path.
                    return "/ui/g/chat/" + sanitizeId(threadId);
                }
                return "/ui/g/chat";
            case "match":
                // For match, a thread id wins over a match id: type "match", threadId "t9",
                // matchId "7" gives "/ui/g/chat/t9".
                if (threadId != null && !threadId.isEmpty()) {
                    return "/ui/g/chat/" + sanitizeId(threadId);
                }
                if (matchId != null && !matchId.isEmpty()) {
                    return "/ui/g/matches"; // liste des matchs
                }
                return "/ui/g/likes";
            case "system":
            default:
                return "/ui/g/chat/system";
        }
    }

    /** Ne garde que l’alphanumérique, - et _. */
    static String sanitizeId(String id) {
        if (id == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Every other character is dropped rather than escaped, so "ab/12 c" becomes "ab12c";
            // a null id yields an empty string.
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == '_' || c == '-') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

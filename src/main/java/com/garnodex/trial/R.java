package com.garnodex.trial;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131755036;

        /** FCM — rendu Android O+ */
        public static int fcm_channel_system = 2131755084;
        public static int fcm_channel_system_desc = 2131755085;
        public static int fcm_channel_chat = 2131755080;
        public static int fcm_channel_chat_desc = 2131755081;
        public static int fcm_channel_match = 2131755082;
        public static int fcm_channel_match_desc = 2131755083;

        // Résumé google-services / Firebase (strings.xml)
        public static int default_web_client_id = 2131755073;
        public static int gcm_defaultSenderId = 2131755087;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int project_id = 2131755202;

        public static int press_again_to_exit = 2131755201;
        public static int loading = 2131755095;
        public static int retry = 2131755203;
        public static int error_prefix = 2131755076;
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165349;
    }

    public static final class color {
        public static int brand_primary = 2131034147;
        public static int brand_primary_dark = 2131034148;
        public static int brand_accent = 2131034145;
        public static int brand_logo = 2131034146;
        public static int splash_background = 2131034893;
        public static int ic_launcher_background = 2131034222;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        public static int network_security_config = 2131951617;
    }

    public static final class layout {
        public static int activity_main = 2131427356;
    }

    public static final class id {
        public static int webview = 2131231175;
        public static int status = 2131231109;
        public static int retry = 2131231050;
    }

    public static final class style {
        public static int Theme_RencontreTrial = 2131821172;
    }
}

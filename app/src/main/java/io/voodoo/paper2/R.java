package io.voodoo.paper2;

public final class R {
    private R() {}

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131099875;
        public static int windowSplashScreenAnimatedIconColor = 2131099901;
        public static int windowSplashScreenIconBackgroundColor = 2131099902;

        private color() {}
    }

    public static final class drawable {
        public static int app_banner = 2131230823;
        public static int unity_static_splash = 2131231328;

        private drawable() {}
    }

    public static final class id {
        public static int unitySurfaceView = 2131362391;

        private id() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;

        private mipmap() {}
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131886081;
        public static int FreeformWindowOrientation_portrait = 2131886082;
        public static int FreeformWindowSize_maximize = 2131886083;
        public static int FreeformWindowSize_phone = 2131886084;
        public static int FreeformWindowSize_tablet = 2131886085;
        public static int app_name = 2131886120;
        public static int game_view_content_description = 2131886254;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 2131951779;
        public static int UnityThemeSelector = 2131951976;
        public static int UnityThemeSelector_Translucent = 2131951977;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082691;
        public static int voodoo_identity_backup_rules = 2132082692;
        public static int voodoo_identity_data_extraction_rules = 2132082693;

        private xml() {}
    }
}

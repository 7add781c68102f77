package tv.seldevo.nativeplayer;

/** Resource identifiers for the player UI. */
public final class R {
    private R() {}

    public static final class layout {
        public static int seldevo_live_player_view = 2131296284;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int tv_banner_description = 2131493003;
        private string() {}
    }

    public static final class color {
        public static int black = 2130903042;
        public static int seldevo_bg = 2130903057;
        public static int seldevo_gold = 2130903058;
        private color() {}
    }

    public static final class style {
        public static int Theme_SeldeVo = 2131558447;
        private style() {}
    }

    public static final class drawable {
        public static int seldevo_app_icon = 2131034213;
        public static int seldevo_tv_banner = 2131034214;
        public static int seldevo_wordmark = 2131034215;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;
        private xml() {}
    }
}

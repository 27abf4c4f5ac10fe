package com.elvania.iptv;

public final class R {
    public static final class color {
        public static int launcher_bg = 2130903051;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_bg_square = 2131034200;
        public static int ic_launcher_foreground = 2131034201;
        public static int logo_app = 2131034202;
        public static int mascot_movies = 2131034203;
        public static int mascot_sports = 2131034204;
        public static int poster_placeholder = 2131034218;
        public static int poster_placeholder_wide = 2131034219;
        public static int tv_banner = 2131034220;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_IPTVPlayer = 2131558447;

        private style() {
        }
    }

    private R() {
    }
}

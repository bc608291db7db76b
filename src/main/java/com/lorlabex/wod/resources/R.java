package com.lorlabex.wod.resources;

public final class R {

    public static final class xml {
        public static final int network_security_config = 2131820545;

        private xml() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623986;
        public static final int google_api_key = 2131624035;
        public static final int google_app_id = 2131624036;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131689479;
        public static final int AppTheme = 2131689480;

        private style() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165367;
        public static final int ic_launcher_background = 2131165368;
        public static final int ic_launcher_foreground = 2131165369;
        public static final int kg_gcm_icon = 2131165402;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 2131492864;
        public static final int app_icon_background = 2131492865;
        public static final int app_icon_foreground = 2131492866;
        public static final int app_icon_round = 2131492867;
        public static final int ic_launcher = 2131492868;
        public static final int ic_launcher_round = 2131492869;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class raw {
        public static final int push_sound_1 = 2131558400;

        private raw() {
        }
    }
}

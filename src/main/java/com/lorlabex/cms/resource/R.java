package com.lorlabex.cms.resource;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int kg_cms__tab_text_no_selected = 2131034212;
        public static final int kg_cms__tab_text_selected = 2131034213;
    }

    public static final class drawable {
        private drawable() {}
        public static final int kg_cms__alipay = 2131165374;
        public static final int kg_cms__bg_toast = 2131165375;
        public static final int kg_cms__btn_back = 2131165376;
        public static final int kg_cms__btn_blue = 2131165377;
        public static final int kg_cms__btn_close = 2131165378;
        public static final int kg_cms__btn_popup_close = 2131165379;
        public static final int kg_cms__btn_red = 2131165380;
        public static final int kg_cms__btn_share = 2131165381;
        public static final int kg_cms__game_activity = 2131165382;
        public static final int kg_cms__gift_title_bg = 2131165383;
        public static final int kg_cms__gold_coin = 2131165384;
        public static final int kg_cms__gold_count_bg = 2131165385;
        public static final int kg_cms__icon_game_activity_bg = 2131165386;
        public static final int kg_cms__icon_pay_channel_bg = 2131165387;
        public static final int kg_cms__icon_small_gift_bg = 2131165388;
        public static final int kg_cms__popup_bg = 2131165389;
        public static final int kg_cms__popup_title_bg = 2131165390;
        public static final int kg_cms__red_point = 2131165391;
        public static final int kg_cms__small_gift = 2131165392;
        public static final int kg_cms__tab_off_1_left = 2131165393;
        public static final int kg_cms__tab_off_1_right = 2131165394;
        public static final int kg_cms__tab_off_2_left = 2131165395;
        public static final int kg_cms__tab_off_2_right = 2131165396;
        public static final int kg_cms__tab_on_1_left = 2131165397;
        public static final int kg_cms__tab_on_1_right = 2131165398;
        public static final int kg_cms__tab_on_2_left = 2131165399;
        public static final int kg_cms__tab_on_2_right = 2131165400;
        public static final int kg_cms__wechat = 2131165401;
    }
}

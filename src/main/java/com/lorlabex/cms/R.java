package com.lorlabex.cms;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static final int kg_cms__alipay = 2131624041;
        public static final int kg_cms__confirm = 2131624042;
        public static final int kg_cms__gift_buy_page_default_title = 2131624043;
        public static final int kg_cms__gift_buy_succeed_content = 2131624044;
        public static final int kg_cms__gift_buy_succeed_content_of_discount = 2131624045;
        public static final int kg_cms__none_social_app_content = 2131624046;
        public static final int kg_cms__none_social_app_title = 2131624047;
        public static final int kg_cms__note = 2131624048;
        public static final int kg_cms__ok = 2131624049;
        public static final int kg_cms__pay_channel_title = 2131624050;
        public static final int kg_cms__toast_biography_image_save_failed = 2131624051;
        public static final int kg_cms__toast_biography_image_save_succeed = 2131624052;
        public static final int kg_cms__toast_not_installed_wechat = 2131624053;
        public static final int kg_cms__toast_save_picture_permission_failed = 2131624054;
        public static final int kg_cms__toast_share_failed = 2131624055;
        public static final int kg_cms__wechat = 2131624056;
        public static final int kg_cms__wechat_moments = 2131624057;
        public static final int kg_cms__wechat_zh = 2131624058;
    }

    public static final class id {
        private id() {}
        public static final int kg_cms__cus_tablayout = 2131230939;
    }
}

package com.lorlabex.tools;

public final class R {

    private R() {
        // to do nothing
    }

    public static final class color {
        private color() {
            // to do nothing
        }
        public static final int kg_tools__translucent = 0x7f050066;
        public static final int kg_tools__transparent_150 = 0x7f050067;
        public static final int kg_tools__transparent_180 = 0x7f050068;
    }

    public static final class drawable {

        private drawable() {
            // to do nothing
        }

        public static final int kg_tools__loading = 0x7f0700dd;
        public static final int kg_tools__transparent = 0x7f0700de;
    }

    public static final class id {

        private id() {
            // to do nothing
        }

        public static final int kg_tools__back = 0x7f0800dc;
        public static final int kg_tools__close = 0x7f0800dd;
        public static final int kg_tools__message_panel = 0x7f0800de;
        public static final int kg_tools__title = 0x7f0800df;
    }

    public static final class xml {

        private xml() {
            // to do nothing
        }

        public static final int kg_tools__file_paths = 0x7f110000;
    }
}

package tech.jalvalor.core_sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int ad_attr = 0x7f0a004a;
        public static final int ad_icon = 0x7f0a0050;
        public static final int ad_media = 0x7f0a0051;
        public static final int body_txt = 0x7f0a00be;
        public static final int cta = 0x7f0a00fa;
        public static final int headline_txt = 0x7f0a0177;
        public static final int options_view = 0x7f0a03a5;
        public static final int rating_bar_frame = 0x7f0a03be;
        public static final int secondary_txt = 0x7f0a03e2;

        private id() {
        }
    }

    public static final class style {
        public static final int CrackleFullscreenTheme = 0x7f1300de;

        private style() {
        }
    }

    public static final class drawable {
        public static final int native_button_shape = 0x7f080290;
        public static final int native_indicator_shape = 0x7f080291;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int fsn_layout_template = 0x7f0d00e6;
        public static final int native_banner_layout_template = 0x7f0d0157;
        public static final int native_large_layout_template = 0x7f0d0158;
        public static final int native_rectangle_layout_template = 0x7f0d0159;

        private layout() {
        }
    }

    public static final class string {
        public static final int ad_attr_txt = 0x7f120021;
        public static final int banner_ad_size_txt = 0x7f120031;
        public static final int countdown_seconds = 0x7f12008e;
        public static final int native_ad_error_txt = 0x7f12014b;

        private string() {
        }
    }
}

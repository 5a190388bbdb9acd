package tech.jalvalor.cracklertbsdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int btnClose = 0x7f0a00c9;
        public static final int webView = 0x7f0a045b;

        private id() {
        }
    }

    public static final class style {
        public static final int Theme_CrackleRTB = 0x7f1301db;

        private style() {
        }
    }

    public static final class drawable {
        public static final int close = 0x7f080137;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_ad = 0x7f0d001c;

        private layout() {
        }
    }
}

package ru.veldano.yandexmediabridge;

public final class R {

    private R() {
    }

    public static final class layout {

        public static int yandex_map_overlay = 0x7f080009;

        private layout() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0a0001;
        public static int bridge_status = 0x7f0a0002;
        public static int bridge_title = 0x7f0a0003;
        public static int icon_service_label = 0x7f0a001d;
        public static int notification_text = 0x7f0a001e;
        public static int yandex_music = 0x7f0a0020;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {

        public static int yandex_icon_accessibility_service = 0x7f0d0000;

        private xml() {
        }
    }
}

package net.pelvavo.slide3;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 0x7f060036;

        public static int iconBackground = 0x7f060072;

        public static int splashscreen_background = 0x7f0603bc;

        private color() {
        }
    }

    public static final class drawable {
        public static int _slide3_public_backdrop_dark = 0x7f080028;

        public static int _slide3_public_backdrop_light = 0x7f080029;

        public static int ic_launcher_background = 0x7f0800ac;

        public static int rn_edit_text_material = 0x7f080108;

        public static int splashscreen_logo = 0x7f080109;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0046;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int _slide3_public_fonts_captureit = 0x7f100000;

        public static int keep = 0x7f100003;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001f;

        public static int react_native_dev_server_ip = 0x7f1100fa;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000d;
        public static int Theme_App_SplashScreen = 0x7f12025a;

        private style() {
        }
    }
}

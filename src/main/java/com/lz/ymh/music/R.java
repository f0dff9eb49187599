package com.lz.ymh.music;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_cdv_splashscreen = 0x7f070057;
        public static int transparent_splash = 0x7f070067;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_SplashScreen = 0x7f0e010a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;

        private xml() {}
    }
}

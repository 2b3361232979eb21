package com.ixtato.vapptv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorPrimary          = 0x7f06002d;
        public static int colorPrimaryDark      = 0x7f06002e;
        public static int ic_launcher_background = 0x7f060040;
        public static int iconBackground        = 0x7f060041;
        public static int splashscreen_background = 0x7f060062;
    }

    public static final class drawable {
        private drawable() {}
        public static int assets_logo                          = 0x7f08004f;
        public static int ic_launcher_background               = 0x7f0800b1;
        public static int leanback_banner                      = 0x7f0800b3;
        public static int rn_edit_text_material                = 0x7f080111;
        public static int splashscreen_logo                     = 0x7f080112;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0b0006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher             = 0x7f0e0000;
        public static int ic_launcher_foreground  = 0x7f0e0001;
        public static int ic_launcher_round       = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f120007;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f140002;
    }
}

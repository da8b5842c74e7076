package com.ralnovik.fx.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int background = 0x7f020002;
        public static int blue = 0x7f020003;
        public static int cyan = 0x7f020006;
        public static int divider = 0x7f020007;
        public static int text_primary = 0x7f02000a;
        public static int text_secondary = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() { }
        public static int ayz_app_logo = 0x7f040000;
        public static int ayz_home_banner = 0x7f040001;
        public static int ayz_home_banner_default = 0x7f040002;
        public static int ayz_invite_poster_template = 0x7f040003;
        public static int ayz_logo = 0x7f040004;
        public static int ic_address = 0x7f040005;
        public static int ic_back = 0x7f040006;
        public static int ic_bag = 0x7f040007;
        public static int ic_card = 0x7f04000e;
        public static int ic_chevron = 0x7f04000f;
        public static int ic_gift = 0x7f040010;
        public static int ic_home = 0x7f040011;
        public static int ic_info = 0x7f040012;
        public static int ic_launcher = 0x7f040013;
        public static int ic_lock = 0x7f040014;
        public static int ic_order = 0x7f040015;
        public static int ic_points = 0x7f040016;
        public static int ic_product = 0x7f040017;
        public static int ic_qr = 0x7f040018;
        public static int ic_reward = 0x7f040019;
        public static int ic_scan = 0x7f04001a;
        public static int ic_share = 0x7f04001b;
        public static int ic_signin = 0x7f04001c;
        public static int ic_task = 0x7f04001d;
        public static int ic_team = 0x7f04001e;
        public static int ic_user = 0x7f04001f;
        public static int ic_wallet = 0x7f040020;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}

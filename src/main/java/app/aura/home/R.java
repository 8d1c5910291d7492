package app.aura.home;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int home_keys_about = 0x7f030001;
    }

    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int banner = 0x7f020001;
        public static final int ic_add = 0x7f020002;
        public static final int ic_apps = 0x7f020003;
        public static final int ic_av = 0x7f020004;
        public static final int ic_bluetooth = 0x7f020005;
        public static final int ic_bolt = 0x7f020006;
        public static final int ic_check = 0x7f020007;
        public static final int ic_chevron = 0x7f020008;
        public static final int ic_hdmi = 0x7f020009;
        public static final int ic_hide = 0x7f02000a;
        public static final int ic_info = 0x7f02000b;
        public static final int ic_input = 0x7f02000c;
        public static final int ic_mic = 0x7f02000d;
        public static final int ic_moon = 0x7f02000e;
        public static final int ic_move = 0x7f02000f;
        public static final int ic_next = 0x7f020010;
        public static final int ic_pause = 0x7f020011;
        public static final int ic_photo = 0x7f020012;
        public static final int ic_picture = 0x7f020013;
        public static final int ic_place = 0x7f020014;
        public static final int ic_play = 0x7f020015;
        public static final int ic_power = 0x7f020016;
        public static final int ic_prev = 0x7f020017;
        public static final int ic_remove = 0x7f020018;
        public static final int ic_search = 0x7f020019;
        public static final int ic_settings = 0x7f02001a;
        public static final int ic_skip = 0x7f02001b;
        public static final int ic_trash = 0x7f02001c;
        public static final int ic_tune = 0x7f02001d;
        public static final int ic_volume = 0x7f02001e;
        public static final int ic_volume_off = 0x7f02001f;
        public static final int ic_w_cloud = 0x7f020020;
        public static final int ic_w_fog = 0x7f020021;
        public static final int ic_w_partly = 0x7f020022;
        public static final int ic_w_rain = 0x7f020023;
        public static final int ic_w_snow = 0x7f020024;
        public static final int ic_w_storm = 0x7f020025;
        public static final int ic_w_sun = 0x7f020026;
        public static final int ic_wifi = 0x7f020027;
    }

    public static final class anim {
        public static final int app_in = 0x7f010000;
        public static final int hold = 0x7f010001;
    }

    public static final class style {
        public static final int Aura = 0x7f040000;
    }

    public static final class xml {
        public static final int device_admin = 0x7f050000;
        public static final int dream = 0x7f050001;
        public static final int home_keys = 0x7f050002;
    }
}

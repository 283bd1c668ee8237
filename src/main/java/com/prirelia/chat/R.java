package com.prirelia.chat;

public final class R {
    public static final class style { public static final int AppTheme = 2131034112; }
    public static final class string { public static final int app_name = 2130968576; }
    public static final class raw { public static final int msg = 2130903040; public static final int ring = 2130903041; public static final int tsy1 = 2130903042; }
    public static final class mipmap { public static final int ic_launcher = 2130837504; }
    public static final class drawable {
        public static final int ic_call = 2130771968;
        public static final int ic_camera_switch = 2130771969;
        public static final int ic_image = 2130771970;
        public static final int ic_keyboard = 2130771971;
        public static final int ic_mic = 2130771972;
        public static final int ic_notify = 2130771973;
        public static final int ic_pip = 2130771974;
        public static final int ic_speaker = 2130771975;
        public static final int ic_tab_chat = 2130771976;
        public static final int ic_tab_contacts = 2130771977;
        public static final int ic_tab_discover = 2130771978;
        public static final int ic_tab_me = 2130771979;
        public static final int ic_trash = 2130771980;
        public static final int ic_video = 2130771981;
    }
}

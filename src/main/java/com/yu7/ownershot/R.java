package com.yu7.ownershot;

public final class R {
    public static final class drawable {
        public static final int ic_avatar_ph    = 0x7f020007;
        public static final int bg_accent       = 0x7f020000;
        public static final int bg_accent_light = 0x7f020002;
        public static final int bg_accent_dark  = 0x7f020001;
        public static final int bg_input        = 0x7f020004;
        public static final int bg_card         = 0x7f020003;
        public static final int bg_result_image = 0x7f020006;
        public static final int bg_pill         = 0x7f020005;
    }
    public static final class id {
        public static final int splash          = 0x7f03000e;
        public static final int scroll          = 0x7f03000d;
        public static final int ivAvatar        = 0x7f03000a;
        public static final int tvAvatarTitle   = 0x7f03000f;
        public static final int etTime          = 0x7f030009;
        public static final int etOil           = 0x7f030006;
        public static final int etRegion        = 0x7f030008;
        public static final int etPlate         = 0x7f030007;
        public static final int etName          = 0x7f030005;
        public static final int btnPick         = 0x7f030003;
        public static final int btnGenerate     = 0x7f030002;
        public static final int resultCard      = 0x7f03000c;
        public static final int ivResult        = 0x7f03000b;
        public static final int btnSave         = 0x7f030004;
        public static final int btnAgain        = 0x7f030000;
        public static final int btnCloseResult  = 0x7f030001;
    }
    public static final class layout {
        public static final int activity_main   = 0x7f040000;
    }
    public static final class string {
        public static final int app_name        = 0x7f060000;
        public static final int tutorial        = 0x7f060001;
    }
    public static final class color {
        public static final int white           = 0x7f010009;
        public static final int page            = 0x7f010005;
        public static final int text_main       = 0x7f010007;
        public static final int text_sub        = 0x7f010008;
        public static final int hint            = 0x7f010004;
        public static final int accent          = 0x7f010000;
        public static final int accent_light    = 0x7f010002;
        public static final int accent_dark     = 0x7f010001;
        public static final int brand           = 0x7f010003;
        public static final int splash_bg       = 0x7f010006;
    }
    public static final class mipmap {
        public static final int ic_launcher     = 0x7f050000;
    }
    public static final class style {
        public static final int AppTheme        = 0x7f070000;
    }
}

package com.dalbetra.seismicwatch;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_foreground = 0x7f040006;
        public static final int ic_stat_quake = 0x7f040007;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f080000;
    }
    public static final class raw {
        private raw() {}
        public static final int alarm = 0x7f090000;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0a0001;
    }
    public static final class color {
        private color() {}
        public static final int bg = 0x7f020002;
        public static final int icon_bg = 0x7f020005;
    }
    public static final class style {
        private style() {}
        public static final int AppTheme = 0x7f0b0000;
    }
}

package de.lornerex.melodia;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int melodia_bg   = 0x7f020004;
        public static int melodia_cyan = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_download              = 0x7f040007;
        public static int ic_heart                 = 0x7f040008;
        public static int ic_heart_filled          = 0x7f040009;
        public static int season_autumn            = 0x7f040063;
        public static int season_autumn_portrait   = 0x7f040064;
        public static int season_halloween         = 0x7f040065;
        public static int season_halloween_portrait = 0x7f040066;
        public static int season_ostern            = 0x7f040067;
        public static int season_ostern_portrait   = 0x7f040068;
        public static int season_silvester         = 0x7f040069;
        public static int season_silvester_portrait = 0x7f04006a;
        public static int season_spring            = 0x7f04006b;
        public static int season_spring_portrait   = 0x7f04006c;
        public static int season_summer            = 0x7f04006d;
        public static int season_summer_portrait   = 0x7f04006e;
        public static int season_winter            = 0x7f04006f;
        public static int season_winter_portrait   = 0x7f040070;
        public static int season_xmas              = 0x7f040071;
        public static int season_xmas_portrait     = 0x7f040072;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Melodia = 0x7f0a000f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths             = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}

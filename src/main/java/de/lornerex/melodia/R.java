package de.lornerex.melodia;

public final class R {
  private R() {}

  public static final class color {
    public static int melodia_bg = 0x7f03000b;

    public static int melodia_cyan = 0x7f03000c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_alarm = 0x7f050052;

    public static int ic_download = 0x7f050059;

    public static int ic_heart = 0x7f05005a;

    public static int ic_heart_filled = 0x7f05005b;

    public static int season_autumn = 0x7f0500b5;

    public static int season_autumn_portrait = 0x7f0500b6;

    public static int season_halloween = 0x7f0500b7;

    public static int season_halloween_portrait = 0x7f0500b8;

    public static int season_ostern = 0x7f0500b9;

    public static int season_ostern_portrait = 0x7f0500ba;

    public static int season_silvester = 0x7f0500bb;

    public static int season_silvester_portrait = 0x7f0500bc;

    public static int season_spring = 0x7f0500bd;

    public static int season_spring_portrait = 0x7f0500be;

    public static int season_summer = 0x7f0500bf;

    public static int season_summer_portrait = 0x7f0500c0;

    public static int season_winter = 0x7f0500c1;

    public static int season_winter_portrait = 0x7f0500c2;

    public static int season_xmas = 0x7f0500c3;

    public static int season_xmas_portrait = 0x7f0500c4;

    public static int tv_banner = 0x7f0500c5;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Melodia = 0x7f0d002f;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f0f0000;

    public static int file_paths = 0x7f0f0001;

    public static int network_security_config = 0x7f0f0002;

    private xml() {}
  }
}

package com.obvonex.app;

/** Resource ids. Names match <code>res/</code>. */
public final class R {
  private R() {}

  public static final class color {
    public static int brand_ink = 0x7f040002;
    public static int ic_launcher_background = 0x7f040005;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f060006;
    public static int ic_launcher_monochrome = 0x7f060007;
    public static int ic_stat_vpn = 0x7f060008;
    public static int launch_background = 0x7f060009;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    private mipmap() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0c0000;
    public static int NormalTheme = 0x7f0c0001;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0e0000;
    private xml() {}
  }
}

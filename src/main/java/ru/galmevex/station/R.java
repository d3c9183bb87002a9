package ru.galmevex.station;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_GalmevexStation = 0x7f0a0008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class color {
    private color() {}

    public static int ym_accent = 0x7f020008;
    public static int ym_bg = 0x7f020009;
    public static int ym_ink = 0x7f02000a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg = 0x7f040007;
    public static int ic_launcher_fg = 0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
    public static int file_paths = 0x7f0c0001;
  }
}

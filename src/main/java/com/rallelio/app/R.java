package com.rallelio.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_rallelio = 0x7f040007;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f080001;
    public static int tab_discover = 0x7f080055;
    public static int tab_matches = 0x7f080056;
    public static int tab_rooms = 0x7f080058;
    public static int tab_profile = 0x7f080057;
    public static int tab_blog = 0x7f080054;

    private string() {}
  }

  public static final class style {
    public static int Theme_Rallelio = 0x7f09000a;

    private style() {}
  }
}

package pellevan.saypromo;

public final class R {
  private R() {}

  public static final class bool {
    public static int sp_dark_mode = 2131034120;

    private bool() {}
  }

  public static final class drawable {
    public static int sp_close_arrow = 2131231488;

    public static int sp_close_background = 2131231489;

    public static int sp_close_cross = 2131231490;

    public static int sp_logo = 2131231491;

    public static int sp_logo_icon = 2131231492;

    public static int sp_splash_button = 2131231493;

    public static int sp_store_get_background = 2131231494;

    public static int sp_store_get_button = 2131231495;

    public static int sp_store_native_background = 2131231496;

    public static int sp_store_native_button = 2131231497;

    public static int sp_store_native_google_play = 2131231498;

    public static int sp_store_native_star = 2131231499;

    private drawable() {}
  }

  public static final class id {
    public static int sp_close = 2131362914;

    public static int sp_close_area = 2131362915;

    public static int sp_logo = 2131362916;

    public static int sp_progress = 2131362917;

    public static int sp_splash_button = 2131362918;

    public static int sp_splash_container = 2131362919;

    public static int sp_splash_image = 2131362920;

    public static int sp_splash_title = 2131362921;

    public static int sp_store_get_button = 2131362922;

    public static int sp_store_get_container = 2131362923;

    public static int sp_store_get_image = 2131362924;

    public static int sp_store_native_animation_container = 2131362925;

    public static int sp_store_native_button = 2131362926;

    public static int sp_store_native_click_container = 2131362927;

    public static int sp_store_native_image = 2131362928;

    public static int sp_store_native_rating = 2131362929;

    public static int sp_store_native_star = 2131362930;

    public static int sp_store_native_title = 2131362931;

    public static int sp_timer = 2131362932;

    public static int sp_video_player = 2131362933;

    public static int sp_web_player = 2131362934;

    private id() {}
  }

  public static final class layout {
    public static int sp_ad = 2131558822;

    public static int sp_store = 2131558823;

    private layout() {}
  }

  public static final class style {
    public static int sp_ad = 2131952512;

    public static int sp_store = 2131952513;

    private style() {}
  }

  public static final class styleable {
    public static int sp_max_width_frame_layout_android_maxWidth;

    public static int[] sp_max_width_frame_layout = {
      0x0101011f
    };

    public static int sp_max_width_linear_layout_android_maxWidth;

    public static int[] sp_max_width_linear_layout = {
      0x0101011f
    };

    public static int sp_rounded_image_view_android_radius;

    public static int[] sp_rounded_image_view = {
      0x010101a8
    };

    private styleable() {}
  }

  public static final class xml {
    public static int sp_network_security_config = 2132082694;

    private xml() {}
  }
}

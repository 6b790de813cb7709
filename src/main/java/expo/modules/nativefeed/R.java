package expo.modules.nativefeed;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int feed_placeholder_actions = 2131230992;
    public static int feed_placeholder_game = 2131230993;
    public static int ic_capture = 2131231007;
    public static int ic_comment = 2131231010;
    public static int ic_comment_svg = 2131231011;
    public static int ic_eye = 2131231012;
    public static int ic_fav = 2131231013;
    public static int ic_fav_filled = 2131231014;
    public static int ic_fav_outline = 2131231015;
    public static int ic_feed_camera = 2131231016;
    public static int ic_feed_comment = 2131231017;
    public static int ic_feed_edit = 2131231018;
    public static int ic_feed_fav = 2131231019;
    public static int ic_feed_loading = 2131231020;
    public static int ic_feed_reload = 2131231021;
    public static int ic_feed_remix = 2131231022;
    public static int ic_feed_share = 2131231023;
    public static int ic_feed_unfav = 2131231024;
    public static int ic_feed_view = 2131231025;
    public static int ic_follow = 2131231027;
    public static int ic_remix = 2131231040;
    public static int ic_share = 2131231047;
  }

  public static final class string {
    private string() {}

    public static int feed_expand = 2131951795;
    public static int feed_reload = 2131951796;
    public static int feed_remix = 2131951797;
    public static int feed_remix_with_count = 2131951798;
  }
}

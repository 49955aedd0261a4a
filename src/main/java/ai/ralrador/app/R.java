package ai.ralrador.app;

/** Auto-generated resource IDs (XML layouts, drawables, strings, themes, mipmaps). */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int w_bg = 2131034206;
    public static int w_ink = 2131034209;
    public static int w_muted = 2131034211;
    public static int w_accent = 2131034205;
    public static int w_line = 2131034210;
    public static int w_chip = 2131034207;
    public static int w_done = 2131034208;
    public static int ic_launcher_background = 2131034168;
  }

  public static final class drawable {
    private drawable() {}
    public static int splash = 2131165375;
    public static int w_bg = 2131165379;
    public static int w_chip = 2131165382;
    public static int w_check = 2131165380;
    public static int w_check_rose = 2131165381;
    public static int ic_launcher_background = 2131165342;
    public static int ic_launcher_foreground = 2131165343;
    public static int ic_stat_rumi = 2131165344;
    public static int rumi_happy = 2131165362;
    public static int rumi_proud = 2131165368;
    public static int rumi_party = 2131165367;
    public static int rumi_cool = 2131165360;
    public static int rumi_love = 2131165363;
    public static int rumi_worried = 2131165373;
    public static int rumi_sad = 2131165369;
    public static int rumi_angry = 2131165359;
    public static int rumi_panic = 2131165366;
    public static int rumi_sleep = 2131165371;
    public static int rumi_ghost = 2131165361;
    public static int rumi_zen = 2131165374;
    public static int rumi_sprint = 2131165372;
    public static int rumi_morning = 2131165364;
    public static int rumi_shell = 2131165370;
    public static int rumi_nudge = 2131165365;
  }

  public static final class id {
    private id() {}
    public static int root = 2131230864;
    public static int big = 2131230785;
    public static int g1 = 2131230820; public static int g1b = 2131230821; public static int g1t = 2131230822;
    public static int g2 = 2131230823; public static int g2b = 2131230824; public static int g2t = 2131230825;
    public static int g3 = 2131230826; public static int g3b = 2131230827; public static int g3t = 2131230828;
    public static int badge = 2131230783;
    public static int chips = 2131230797;
    public static int rumi = 2131230865;
    public static int text = 2131230912;
    public static int msg = 2131230846;
    public static int title = 2131230918;
    public static int sub = 2131230893;
    public static int c1 = 2131230789; public static int c2 = 2131230790; public static int c3 = 2131230791;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
    public static int w_today = 2131427377;
    public static int w_streak = 2131427375;
    public static int w_rumi = 2131427373;
    public static int w_today_preview = 2131427378;
    public static int w_streak_preview = 2131427376;
    public static int w_rumi_preview = 2131427374;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131558428;
    public static int title_activity_main = 2131558465;
    public static int package_name = 2131558458;
    public static int custom_url_scheme = 2131558440;
    public static int w_today = 2131558472;
    public static int w_today_desc = 2131558473;
    public static int w_streak = 2131558470;
    public static int w_streak_desc = 2131558471;
    public static int w_rumi = 2131558468;
    public static int w_rumi_desc = 2131558469;
    public static int goal = 2131558447;
    public static int quest = 2131558459;
    public static int pace_ahead = 2131558453;
    public static int pace_on = 2131558457;
    public static int pace_behind = 2131558455;
    public static int pace_lag = 2131558456;
    public static int pace_all = 2131558454;
    public static int streak_days = 2131558464;
    public static int today_done = 2131558466;
    public static int today_open = 2131558467;
    public static int worked_on = 2131558474;
    public static int step_saved_title = 2131558463;
    public static int step_saved_msg = 2131558462;
    public static int connect_title = 2131558439;
    public static int connect_msg = 2131558438;
    public static int fallback_msg = 2131558446;
    public static int n_due_title = 2131558448;
    public static int n_streak_title = 2131558451;
    public static int n_quest_title = 2131558450;
    public static int n_open = 2131558449;
    public static int ch_nudges = 2131558436;
    public static int ch_nudges_desc = 2131558437;
    public static int demo_goal = 2131558441;
    public static int demo_quest = 2131558443;
    public static int demo_pace = 2131558442;
    public static int demo_quip_title = 2131558445;
    public static int demo_quip_msg = 2131558444;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
  }

  public static final class xml {
    private xml() {}
    public static int config = 2131755008;
    public static int file_paths = 2131755009;
    public static int w_today_info = 2131755012;
    public static int w_streak_info = 2131755011;
    public static int w_rumi_info = 2131755010;
  }
}

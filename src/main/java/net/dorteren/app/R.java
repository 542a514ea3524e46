package net.dorteren.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131099692;
    public static int colorPrimary = 2131099693;
    public static int colorPrimaryDark = 2131099694;
    public static int ic_launcher_background = 2131099705;
    public static int ic_launcher_lock_background = 2131099706;
    public static int zxing_possible_result_points = 2131099750;
    public static int zxing_result_view = 2131099751;
    public static int zxing_status_text = 2131099752;
    public static int zxing_viewfinder_laser = 2131099754;
    public static int zxing_viewfinder_mask = 2131099755;

    private color() {}
  }

  public static final class drawable {
    public static int ic_scan_close = 2131230817;
    public static int ic_stat_tt = 2131230818;
    public static int ic_tt_fg_amber = 2131230820;
    public static int ic_tt_fg_cyan = 2131230821;
    public static int ic_tt_fg_green = 2131230822;
    public static int ic_tt_fg_h000 = 2131230823;
    public static int ic_tt_fg_h015 = 2131230824;
    public static int ic_tt_fg_h030 = 2131230825;
    public static int ic_tt_fg_h045 = 2131230826;
    public static int ic_tt_fg_h060 = 2131230827;
    public static int ic_tt_fg_h075 = 2131230828;
    public static int ic_tt_fg_h090 = 2131230829;
    public static int ic_tt_fg_h105 = 2131230830;
    public static int ic_tt_fg_h120 = 2131230831;
    public static int ic_tt_fg_h135 = 2131230832;
    public static int ic_tt_fg_h150 = 2131230833;
    public static int ic_tt_fg_h165 = 2131230834;
    public static int ic_tt_fg_h180 = 2131230835;
    public static int ic_tt_fg_h195 = 2131230836;
    public static int ic_tt_fg_h210 = 2131230837;
    public static int ic_tt_fg_h225 = 2131230838;
    public static int ic_tt_fg_h240 = 2131230839;
    public static int ic_tt_fg_h255 = 2131230840;
    public static int ic_tt_fg_h270 = 2131230841;
    public static int ic_tt_fg_h285 = 2131230842;
    public static int ic_tt_fg_h300 = 2131230843;
    public static int ic_tt_fg_h315 = 2131230844;
    public static int ic_tt_fg_h330 = 2131230845;
    public static int ic_tt_fg_h345 = 2131230846;
    public static int ic_tt_fg_lock = 2131230847;
    public static int ic_tt_fg_mono = 2131230848;
    public static int splash_blank = 2131230863;

    private drawable() {}
  }

  public static final class id {
    public static int scan_close = 2131296391;
    public static int zxing_barcode_scanner = 2131296466;
    public static int zxing_barcode_surface = 2131296467;
    public static int zxing_status_view = 2131296476;
    public static int zxing_viewfinder_view = 2131296477;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;
    public static int scan_capture = 2131492905;
    public static int scan_inner = 2131492906;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_amber = 2131558401;
    public static int ic_launcher_cyan = 2131558402;
    public static int ic_launcher_green = 2131558403;
    public static int ic_launcher_h000 = 2131558404;
    public static int ic_launcher_h015 = 2131558405;
    public static int ic_launcher_h030 = 2131558406;
    public static int ic_launcher_h045 = 2131558407;
    public static int ic_launcher_h060 = 2131558408;
    public static int ic_launcher_h075 = 2131558409;
    public static int ic_launcher_h090 = 2131558410;
    public static int ic_launcher_h105 = 2131558411;
    public static int ic_launcher_h120 = 2131558412;
    public static int ic_launcher_h135 = 2131558413;
    public static int ic_launcher_h150 = 2131558414;
    public static int ic_launcher_h165 = 2131558415;
    public static int ic_launcher_h180 = 2131558416;
    public static int ic_launcher_h195 = 2131558417;
    public static int ic_launcher_h210 = 2131558418;
    public static int ic_launcher_h225 = 2131558419;
    public static int ic_launcher_h240 = 2131558420;
    public static int ic_launcher_h255 = 2131558421;
    public static int ic_launcher_h270 = 2131558422;
    public static int ic_launcher_h285 = 2131558423;
    public static int ic_launcher_h300 = 2131558424;
    public static int ic_launcher_h315 = 2131558425;
    public static int ic_launcher_h330 = 2131558426;
    public static int ic_launcher_h345 = 2131558427;
    public static int ic_launcher_lock = 2131558428;
    public static int ic_launcher_mono = 2131558429;
    public static int ic_launcher_round = 2131558430;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int custom_url_scheme = 2131689510;
    public static int package_name = 2131689533;
    public static int scan_close = 2131689534;
    public static int title_activity_main = 2131689537;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755013;
    public static int AppTheme_NoActionBar = 2131755014;
    public static int AppTheme_NoActionBarLaunch = 2131755015;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131886080;
    public static int data_extraction_rules = 2131886081;
    public static int file_paths = 2131886082;

    private xml() {}
  }
}

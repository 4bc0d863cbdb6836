package ru.elletix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 2131099701;

    public static int colorPrimary = 2131099702;

    public static int colorPrimaryDark = 2131099703;

    public static int ic_launcher_background = 2131099763;

    public static int kl_calls_bg = 2131099764;

    public static int kl_push_color = 2131099765;

    public static int elletixBg = 2131099766;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230853;

    public static int kl_calls_fg = 2131230862;

    public static int kl_calls_icon = 2131230863;

    public static int kl_ic_back = 2131230864;

    public static int kl_ic_backsp = 2131230865;

    public static int kl_ic_bt = 2131230866;

    public static int kl_ic_cake = 2131230867;

    public static int kl_ic_check = 2131230868;

    public static int kl_ic_clock = 2131230869;

    public static int kl_ic_crown = 2131230870;

    public static int kl_ic_dialpad = 2131230871;

    public static int kl_ic_down = 2131230872;

    public static int kl_ic_earpiece = 2131230873;

    public static int kl_ic_finger = 2131230874;

    public static int kl_ic_hangup = 2131230875;

    public static int kl_ic_headset = 2131230876;

    public static int kl_ic_heart = 2131230877;

    public static int kl_ic_in = 2131230878;

    public static int kl_ic_info = 2131230879;

    public static int kl_ic_key = 2131230880;

    public static int kl_ic_lock = 2131230881;

    public static int kl_ic_merge = 2131230882;

    public static int kl_ic_micoff = 2131230883;

    public static int kl_ic_msg = 2131230884;

    public static int kl_ic_note = 2131230885;

    public static int kl_ic_out = 2131230886;

    public static int kl_ic_pause = 2131230887;

    public static int kl_ic_phone = 2131230888;

    public static int kl_ic_phoneoff = 2131230889;

    public static int kl_ic_plus = 2131230890;

    public static int kl_ic_push = 2131230891;

    public static int kl_ic_q = 2131230892;

    public static int kl_ic_qr = 2131230893;

    public static int kl_ic_receipt = 2131230894;

    public static int kl_ic_send = 2131230895;

    public static int kl_ic_shield = 2131230896;

    public static int kl_ic_shieldok = 2131230897;

    public static int kl_ic_sim = 2131230898;

    public static int kl_ic_speaker = 2131230899;

    public static int kl_ic_swap = 2131230900;

    public static int kl_ic_up = 2131230901;

    public static int kl_ic_user = 2131230902;

    public static int kl_ic_userplus = 2131230903;

    public static int kl_ic_wallet = 2131230904;

    public static int kl_ic_x = 2131230905;

    public static int kl_mark = 2131230906;

    public static int kl_stat = 2131230907;

    public static int splash = 2131230950;

    public static int splash_blank = 2131230951;
  }

  public static final class font {
    private font() {}

    public static int kl_manrope_bold = 2131296256;

    public static int kl_prata = 2131296257;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int custom_url_scheme = 2131820608;

    public static int gcm_defaultSenderId = 2131820626;

    public static int google_api_key = 2131820630;

    public static int google_app_id = 2131820631;

    public static int google_crash_reporting_api_key = 2131820632;

    public static int google_storage_bucket = 2131820633;

    public static int kl_push_channel = 2131820637;

    public static int kl_push_channel_desc = 2131820638;

    public static int kl_rec_service_desc = 2131820639;

    public static int kl_rec_service_label = 2131820640;

    public static int kl_sec_closed = 2131820641;

    public static int kl_sec_done = 2131820642;

    public static int kl_sec_failed = 2131820643;

    public static int kl_sec_failed_open = 2131820644;

    public static int kl_sec_its_me = 2131820645;

    public static int kl_sec_not_me = 2131820646;

    public static int kl_sec_retry_text = 2131820647;

    public static int kl_sec_retry_title = 2131820648;

    public static int package_name = 2131820722;

    public static int project_id = 2131820728;

    public static int title_activity_main = 2131820750;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886088;

    public static int AppTheme_NoActionBar = 2131886089;

    public static int AppTheme_NoActionBarLaunch = 2131886090;

    public static int KlCallTheme = 2131886363;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2132017152;

    public static int file_paths = 2132017153;

    public static int kl_record_service = 2132017155;
  }
}

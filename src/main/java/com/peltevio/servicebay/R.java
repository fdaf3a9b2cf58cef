package com.peltevio.servicebay;

public final class R {
  private R() {}

  public static final class array {
    public static final int polling_intervals = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static final int accent = 0x7f060019;

    public static final int bg_card = 0x7f060022;

    public static final int bg_emergency = 0x7f060023;

    public static final int bg_primary = 0x7f060024;

    public static final int bg_routine = 0x7f060025;

    public static final int bg_secondary = 0x7f060026;

    public static final int bg_urgent = 0x7f060027;

    public static final int black = 0x7f060028;

    public static final int primary = 0x7f0602e3;

    public static final int primary_dark = 0x7f0602e4;

    public static final int primary_light = 0x7f0602e7;

    public static final int priority_emergency = 0x7f0602ee;

    public static final int priority_routine = 0x7f0602ef;

    public static final int priority_urgent = 0x7f0602f0;

    public static final int status_acknowledged = 0x7f0602f7;

    public static final int status_completed = 0x7f0602f8;

    public static final int status_connected = 0x7f0602f9;

    public static final int status_disconnected = 0x7f0602fa;

    public static final int status_pending = 0x7f0602fb;

    public static final int tab_text_color = 0x7f060302;

    public static final int text_input_box_stroke = 0x7f060303;

    public static final int text_primary = 0x7f060304;

    public static final int text_secondary = 0x7f060305;

    public static final int text_tertiary = 0x7f060306;

    public static final int white = 0x7f060309;

    private color() {}
  }

  public static final class drawable {
    public static final int bg_chip = 0x7f080079;

    public static final int bg_priority_emergency = 0x7f08007a;

    public static final int bg_priority_routine = 0x7f08007b;

    public static final int bg_priority_urgent = 0x7f08007c;

    public static final int bg_rounded_secondary = 0x7f08007d;

    public static final int bg_spinner = 0x7f08007e;

    public static final int ic_back = 0x7f0800a2;

    public static final int ic_check = 0x7f0800a9;

    public static final int ic_done = 0x7f0800ac;

    public static final int ic_launcher_background = 0x7f0800ae;

    public static final int ic_launcher_foreground = 0x7f0800af;

    public static final int ic_notification = 0x7f0800b7;

    public static final int ic_refresh = 0x7f0800b8;

    public static final int ic_send = 0x7f0800ba;

    private drawable() {}
  }

  public static final class id {
    public static final int action_logout = 0x7f09003e;

    public static final int action_refresh = 0x7f090044;

    public static final int action_settings = 0x7f090045;

    public static final int advancedPanel = 0x7f09004c;

    public static final int btnAcknowledge = 0x7f090069;

    public static final int btnAdvanced = 0x7f09006a;

    public static final int btnChangeServer = 0x7f09006b;

    public static final int btnComplete = 0x7f09006c;

    public static final int btnConnect = 0x7f09006d;

    public static final int btnLogin = 0x7f09006e;

    public static final int btnSave = 0x7f09006f;

    public static final int cardView = 0x7f090074;

    public static final int connectionStatus = 0x7f09008a;

    public static final int dontShowAgain = 0x7f0900ae;

    public static final int emptyState = 0x7f0900c0;

    public static final int etCenterCode = 0x7f0900c5;

    public static final int etPassword = 0x7f0900c6;

    public static final int etServerUrl = 0x7f0900c7;

    public static final int etTechnicianName = 0x7f0900c8;

    public static final int etUsername = 0x7f0900c9;

    public static final int fabSendMessage = 0x7f0900cd;

    public static final int laneInfo = 0x7f0900ff;

    public static final int laneInput = 0x7f090100;

    public static final int laneLayout = 0x7f090101;

    public static final int logoImage = 0x7f09010d;

    public static final int messageInput = 0x7f09012a;

    public static final int messageLayout = 0x7f09012b;

    public static final int notesInput = 0x7f09015e;

    public static final int notesLayout = 0x7f09015f;

    public static final int pinModeAdd = 0x7f090175;

    public static final int pinModeGroup = 0x7f090176;

    public static final int pinModeSetup = 0x7f090177;

    public static final int prioritySpinner = 0x7f09017b;

    public static final int progressBar = 0x7f09017c;

    public static final int recyclerNotifications = 0x7f090182;

    public static final int serviceType = 0x7f0901b1;

    public static final int spinnerPollingInterval = 0x7f0901c5;

    public static final int statsText = 0x7f0901d6;

    public static final int subtitleText = 0x7f0901db;

    public static final int swipeRefresh = 0x7f0901dd;

    public static final int switchAutoAcknowledge = 0x7f0901de;

    public static final int switchNotifications = 0x7f0901df;

    public static final int switchSound = 0x7f0901e0;

    public static final int switchVibration = 0x7f0901e1;

    public static final int tabLayout = 0x7f0901e2;

    public static final int taskInput = 0x7f0901f1;

    public static final int taskLayout = 0x7f0901f2;

    public static final int tilCenterCode = 0x7f090203;

    public static final int tilPassword = 0x7f090204;

    public static final int tilServerUrl = 0x7f090205;

    public static final int tilUsername = 0x7f090206;

    public static final int titleText = 0x7f09020a;

    public static final int toolbar = 0x7f09020d;

    public static final int tvCompletedBy = 0x7f090219;

    public static final int tvCompletionNotes = 0x7f09021a;

    public static final int tvCompletionTime = 0x7f09021b;

    public static final int tvConnectionStatus = 0x7f09021c;

    public static final int tvLane = 0x7f09021d;

    public static final int tvLocationName = 0x7f09021e;

    public static final int tvNotes = 0x7f09021f;

    public static final int tvPins = 0x7f090220;

    public static final int tvPriority = 0x7f090221;

    public static final int tvServerUrl = 0x7f090222;

    public static final int tvServiceType = 0x7f090223;

    public static final int tvStatus = 0x7f090224;

    public static final int tvTime = 0x7f090225;

    public static final int tvUrlPreview = 0x7f090226;

    public static final int tvUsername = 0x7f090227;

    public static final int typeDropdown = 0x7f090228;

    public static final int typeLayout = 0x7f090229;

    public static final int updatesContainer = 0x7f09022e;

    private id() {}
  }

  public static final class layout {
    public static final int activity_login = 0x7f0c001c;

    public static final int activity_main = 0x7f0c001d;

    public static final int activity_server_setup = 0x7f0c001e;

    public static final int activity_settings = 0x7f0c001f;

    public static final int dialog_complete_call = 0x7f0c0030;

    public static final int dialog_create_todo = 0x7f0c0031;

    public static final int dialog_edit_call = 0x7f0c0032;

    public static final int dialog_send_message = 0x7f0c0033;

    public static final int dialog_updates = 0x7f0c0034;

    public static final int item_notification = 0x7f0c0035;

    private layout() {}
  }

  public static final class menu {
    public static final int main_menu = 0x7f0e0000;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f12001c;

    public static final int auto_acknowledge = 0x7f12001e;

    public static final int btn_acknowledge = 0x7f120025;

    public static final int btn_cancel = 0x7f120026;

    public static final int btn_complete = 0x7f120027;

    public static final int btn_login = 0x7f120028;

    public static final int btn_logout = 0x7f120029;

    public static final int btn_save = 0x7f12002a;

    public static final int btn_save_continue = 0x7f12002b;

    public static final int btn_send = 0x7f12002c;

    public static final int btn_test_connection = 0x7f12002d;

    public static final int cd_back = 0x7f120035;

    public static final int cd_refresh = 0x7f120036;

    public static final int cd_send_message = 0x7f120037;

    public static final int connection_error = 0x7f12004e;

    public static final int gcm_defaultSenderId = 0x7f120056;

    public static final int google_api_key = 0x7f120057;

    public static final int google_app_id = 0x7f120058;

    public static final int google_crash_reporting_api_key = 0x7f120059;

    public static final int google_storage_bucket = 0x7f12005a;

    public static final int login_title = 0x7f12005e;

    public static final int no_active_calls = 0x7f1200c4;

    public static final int notifications_enabled = 0x7f1200c5;

    public static final int password_hint = 0x7f1200c6;

    public static final int priority_emergency = 0x7f1200cc;

    public static final int priority_routine = 0x7f1200cd;

    public static final int priority_urgent = 0x7f1200ce;

    public static final int project_id = 0x7f1200cf;

    public static final int pull_to_refresh = 0x7f1200d0;

    public static final int server_setup_title = 0x7f1200d5;

    public static final int server_url_hint = 0x7f1200d6;

    public static final int service_ball_return_back = 0x7f1200d7;

    public static final int service_ball_return_front = 0x7f1200d8;

    public static final int service_deadwood = 0x7f1200d9;

    public static final int service_pin_jam = 0x7f1200da;

    public static final int service_setup_pins = 0x7f1200db;

    public static final int service_sweep = 0x7f1200dc;

    public static final int session_expired = 0x7f1200dd;

    public static final int settings_title = 0x7f1200de;

    public static final int sound_enabled = 0x7f1200e1;

    public static final int status_acknowledged = 0x7f1200e2;

    public static final int status_completed = 0x7f1200e4;

    public static final int status_pending = 0x7f1200e5;

    public static final int tab_active = 0x7f1200e6;

    public static final int tab_history = 0x7f1200e7;

    public static final int tab_messages = 0x7f1200e8;

    public static final int tab_todos = 0x7f1200e9;

    public static final int technician_name_hint = 0x7f1200ea;

    public static final int username_hint = 0x7f1200eb;

    public static final int vibration_enabled = 0x7f1200ec;

    private string() {}
  }

  public static final class style {
    public static final int DialogCornerRadius = 0x7f13011c;

    public static final int DialogTitleStyle = 0x7f13011d;

    public static final int MaterialAlertDialog_Rounded = 0x7f130132;

    public static final int OverflowMenu = 0x7f130133;

    public static final int Theme_PelteVio = 0x7f13021c;

    public static final int Widget_PelteVio_Button = 0x7f130325;

    public static final int Widget_PelteVio_CardView = 0x7f130326;

    public static final int Widget_PelteVio_TextInputLayout = 0x7f130327;

    private style() {}
  }
}

package app.torvador.gateway;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int onboarding_language_switch = 2131034115;
  }

  public static final class color {
    private color() {}

    public static int seed = 2131099665;

    public static int torvador_amber = 2131099666;

    public static int torvador_amber_dark = 2131099667;

    public static int torvador_cream = 2131099668;

    public static int window_background = 2131099671;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230747;

    public static int ic_launcher_foreground = 2131230748;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int action_back = 2131623937;

    public static int action_cancel = 2131623938;

    public static int action_connect = 2131623939;

    public static int action_continue = 2131623940;

    public static int action_copy = 2131623941;

    public static int action_done = 2131623944;

    public static int action_next = 2131623945;

    public static int action_ok = 2131623946;

    public static int action_reconnect = 2131623947;

    public static int action_save = 2131623948;

    public static int action_send = 2131623949;

    public static int action_send_later = 2131623950;

    public static int action_settings = 2131623951;

    public static int app_name = 2131623954;

    public static int background_work_alarm_body = 2131623956;

    public static int background_work_alarm_granted = 2131623957;

    public static int background_work_allow_now = 2131623958;

    public static int background_work_autostart_marked = 2131623959;

    public static int background_work_autostart_note = 2131623960;

    public static int background_work_card_alarm_title = 2131623961;

    public static int background_work_card_autostart_title = 2131623962;

    public static int background_work_card_battery_title = 2131623963;

    public static int background_work_card_notif_access_title = 2131623964;

    public static int background_work_charger_tip = 2131623965;

    public static int background_work_intro = 2131623966;

    public static int background_work_notif_access_body = 2131623967;

    public static int background_work_notif_access_granted = 2131623968;

    public static int background_work_open_alarm = 2131623969;

    public static int background_work_open_autostart = 2131623970;

    public static int background_work_open_notif_access = 2131623971;

    public static int background_work_open_settings = 2131623972;

    public static int background_work_skip = 2131623973;

    public static int background_work_skip_warning = 2131623974;

    public static int background_work_state_allowed = 2131623975;

    public static int background_work_state_restricted = 2131623976;

    public static int background_work_steps_generic = 2131623977;

    public static int background_work_steps_huawei = 2131623978;

    public static int background_work_steps_oppo = 2131623979;

    public static int background_work_steps_samsung = 2131623980;

    public static int background_work_steps_xiaomi = 2131623981;

    public static int background_work_title = 2131623982;

    public static int connect_account_manual_label = 2131624043;

    public static int connect_account_other_options = 2131624044;

    public static int connect_account_pair_with_code = 2131624045;

    public static int connect_account_server_url_hint = 2131624046;

    public static int connect_account_server_url_label = 2131624047;

    public static int connect_account_token_hint = 2131624048;

    public static int connect_account_token_label = 2131624049;

    public static int dashboard_device_fallback_name = 2131624051;

    public static int dashboard_explore_docs = 2131624052;

    public static int dashboard_gateway_label = 2131624053;

    public static int dashboard_gateway_off = 2131624054;

    public static int dashboard_gateway_on = 2131624055;

    public static int dashboard_gateway_status = 2131624056;

    public static int dashboard_hello = 2131624057;

    public static int dashboard_inactive_device_description = 2131624058;

    public static int dashboard_inactive_device_title = 2131624059;

    public static int dashboard_notif_forward_need_access = 2131624060;

    public static int dashboard_notif_forward_no_apps = 2131624061;

    public static int dashboard_notif_forward_ready = 2131624062;

    public static int dashboard_notif_forward_title = 2131624063;

    public static int dashboard_open_dashboard = 2131624064;

    public static int dashboard_quick_actions = 2131624065;

    public static int dashboard_receive_sms_subtitle = 2131624066;

    public static int dashboard_receive_sms_title = 2131624067;

    public static int dashboard_server_problem_title = 2131624068;

    public static int dashboard_sim_cards = 2131624069;

    public static int dashboard_sim_row = 2131624070;

    public static int dashboard_sim_toggles_disabled_hint = 2131624071;

    public static int dashboard_subscription = 2131624072;

    public static int dashboard_upgrade = 2131624073;

    public static int dashboard_upgrade_description = 2131624074;

    public static int gateway_journal_channel_cloud = 2131624133;

    public static int gateway_journal_channel_email = 2131624134;

    public static int gateway_journal_clear = 2131624135;

    public static int gateway_journal_empty = 2131624136;

    public static int gateway_journal_open = 2131624137;

    public static int gateway_journal_outcome_channel_error = 2131624138;

    public static int gateway_journal_outcome_delayed = 2131624139;

    public static int gateway_journal_outcome_filtered = 2131624140;

    public static int gateway_journal_outcome_forwarded = 2131624141;

    public static int gateway_journal_outcome_queued_offline = 2131624142;

    public static int gateway_journal_outcome_receive_off = 2131624143;

    public static int gateway_journal_retention_note = 2131624144;

    public static int gateway_journal_test_send = 2131624145;

    public static int gateway_journal_test_send_none = 2131624146;

    public static int gateway_journal_test_send_sent = 2131624147;

    public static int gateway_journal_title = 2131624148;

    public static int gateway_status_autostart_button = 2131624149;

    public static int gateway_status_channel = 2131624150;

    public static int gateway_status_channel_connected = 2131624151;

    public static int gateway_status_channel_disconnected = 2131624152;

    public static int gateway_status_last_check = 2131624153;

    public static int gateway_status_last_message = 2131624154;

    public static int gateway_status_limited = 2131624155;

    public static int gateway_status_not_started = 2131624156;

    public static int gateway_status_offline = 2131624157;

    public static int gateway_status_perm_notifications = 2131624158;

    public static int gateway_status_perm_phone_state = 2131624159;

    public static int gateway_status_perm_receive_sms = 2131624160;

    public static int gateway_status_permissions = 2131624161;

    public static int gateway_status_power_button = 2131624162;

    public static int gateway_status_power_warning_body = 2131624163;

    public static int gateway_status_power_warning_title = 2131624164;

    public static int gateway_status_sim_none = 2131624165;

    public static int gateway_status_sim_ok = 2131624166;

    public static int gateway_status_sim_title = 2131624167;

    public static int gateway_status_title = 2131624168;

    public static int gateway_status_working = 2131624169;

    public static int home_subtitle = 2131624171;

    public static int message_status_delivered = 2131624236;

    public static int message_status_failed = 2131624237;

    public static int message_status_pending = 2131624238;

    public static int message_status_queued = 2131624239;

    public static int message_status_received = 2131624240;

    public static int message_status_sent = 2131624241;

    public static int messages_compose_fab = 2131624242;

    public static int messages_compose_title = 2131624243;

    public static int messages_direction_in = 2131624244;

    public static int messages_direction_out = 2131624245;

    public static int messages_empty = 2131624246;

    public static int messages_filter_all = 2131624247;

    public static int messages_filter_received = 2131624248;

    public static int messages_filter_sent = 2131624249;

    public static int messages_no_content = 2131624250;

    public static int messages_phone_invalid = 2131624251;

    public static int messages_phone_label = 2131624252;

    public static int messages_privacy_note = 2131624253;

    public static int messages_refresh = 2131624254;

    public static int messages_send_upgrade_required = 2131624255;

    public static int messages_text_label = 2131624256;

    public static int messages_title = 2131624257;

    public static int name_sims_instructions = 2131624258;

    public static int name_sims_name_label = 2131624259;

    public static int name_sims_slot_label = 2131624260;

    public static int name_sims_title = 2131624261;

    public static int nav_dashboard = 2131624262;

    public static int nav_messages = 2131624263;

    public static int nav_settings = 2131624264;

    public static int onboarding_step1_title = 2131624272;

    public static int onboarding_step2_title = 2131624273;

    public static int onboarding_step3_title = 2131624274;

    public static int onboarding_title = 2131624275;

    public static int pair_code_device_name_label = 2131624276;

    public static int pair_code_error = 2131624277;

    public static int pair_code_hint = 2131624278;

    public static int pair_code_input_hint = 2131624279;

    public static int pair_code_input_label = 2131624280;

    public static int pair_code_instructions = 2131624281;

    public static int pair_code_invalid = 2131624282;

    public static int pair_code_network_error = 2131624283;

    public static int pair_code_register_prompt = 2131624284;

    public static int pair_code_title = 2131624285;

    public static int pair_code_use_token_instead = 2131624286;

    public static int pair_device_limit = 2131624287;

    public static int pair_rebind_confirm = 2131624288;

    public static int pair_rebind_fallback_reason = 2131624289;

    public static int pair_rebind_message = 2131624290;

    public static int pair_rebind_title = 2131624291;

    public static int pair_rebound_done = 2131624292;

    public static int pair_slot_taken = 2131624293;

    public static int permissions_allow = 2131624294;

    public static int permissions_body_foreground = 2131624295;

    public static int permissions_body_notifications = 2131624296;

    public static int permissions_body_phone_state = 2131624297;

    public static int permissions_body_receive_sms = 2131624298;

    public static int permissions_body_send_sms = 2131624299;

    public static int permissions_card_foreground_title = 2131624300;

    public static int permissions_card_notifications_title = 2131624301;

    public static int permissions_card_phone_state_title = 2131624302;

    public static int permissions_card_receive_sms_title = 2131624303;

    public static int permissions_card_send_sms_title = 2131624304;

    public static int permissions_continue_anyway = 2131624305;

    public static int permissions_deny = 2131624306;

    public static int permissions_intro = 2131624307;

    public static int permissions_request_button = 2131624308;

    public static int permissions_restricted_hint = 2131624309;

    public static int permissions_state_granted = 2131624310;

    public static int permissions_state_not_granted = 2131624311;

    public static int relay_settings_error = 2131624324;

    public static int relay_settings_saved = 2131624327;

    public static int relay_settings_subtitle = 2131624330;

    public static int relay_settings_title = 2131624331;

    public static int schedule_error_past = 2131624333;

    public static int schedule_failed_body = 2131624334;

    public static int schedule_failed_title = 2131624335;

    public static int schedule_inexact_action = 2131624336;

    public static int schedule_inexact_body = 2131624337;

    public static int schedule_inexact_title = 2131624338;

    public static int schedule_ok_body = 2131624339;

    public static int schedule_ok_title = 2131624340;

    public static int schedule_pick_date = 2131624341;

    public static int schedule_pick_time = 2131624342;

    public static int schedule_view_queue = 2131624343;

    public static int scheduled_cancel = 2131624344;

    public static int scheduled_empty = 2131624345;

    public static int scheduled_retrying = 2131624346;

    public static int scheduled_title = 2131624353;

    public static int setup_device_model_label = 2131624369;

    public static int setup_device_reinstall_body = 2131624370;

    public static int setup_device_reinstall_label = 2131624371;

    public static int success_device_id_label = 2131624380;

    public static int success_device_name_hint = 2131624381;

    public static int success_device_name_label = 2131624382;

    public static int success_forward_hint = 2131624383;

    public static int success_forward_label = 2131624384;

    public static int success_open_torvador = 2131624385;

    public static int success_paired_title = 2131624386;

    public static int test_sms_failed = 2131624391;

    public static int test_sms_intro = 2131624392;

    public static int test_sms_phone_blank = 2131624393;

    public static int test_sms_phone_hint = 2131624394;

    public static int test_sms_phone_invalid = 2131624395;

    public static int test_sms_phone_label = 2131624396;

    public static int test_sms_send_button = 2131624397;

    public static int test_sms_sending = 2131624398;

    public static int test_sms_sent = 2131624399;

    public static int test_sms_skip = 2131624400;

    public static int test_sms_skip_hint = 2131624401;

    public static int test_sms_step_title = 2131624402;

    public static int welcome_cta = 2131624414;

    public static int welcome_step1_body = 2131624415;

    public static int welcome_step2_body = 2131624416;

    public static int welcome_step3_background_body = 2131624417;

    public static int welcome_step3_body = 2131624418;

    public static int welcome_step_background_work = 2131624419;

    public static int welcome_step_connect_account = 2131624420;

    public static int welcome_step_grant_permissions = 2131624421;

    public static int welcome_step_label = 2131624422;

    public static int welcome_step_send_test_sms = 2131624423;

    public static int welcome_subtitle = 2131624424;
  }

  public static final class style {
    private style() {}

    public static int Theme_TorvaDor = 2131689482;
  }
}

package app.valrodex.app;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {

        public static int app_name = 0x7f0f0058;

        // ---- Shared ------------------------------------------------------------
        public static int common_back = 0x7f0f00f6;
        public static int common_cancel = 0x7f0f00f7;
        public static int common_check = 0x7f0f00f8;
        public static int common_close = 0x7f0f00f9;
        public static int common_email = 0x7f0f00fa;
        public static int common_logout = 0x7f0f010a;
        public static int common_logout_confirm_body = 0x7f0f010b;
        public static int common_logout_confirm_title = 0x7f0f010c;
        public static int common_next = 0x7f0f010d;
        public static int common_retry = 0x7f0f010f;
        public static int common_save = 0x7f0f0110;
        public static int common_saving = 0x7f0f0111;

        // ---- Errors ------------------------------------------------------------
        public static int error_no_connection = 0x7f0f015f;
        public static int error_unauthorized = 0x7f0f0166;
        public static int error_unexpected = 0x7f0f0167;
        public static int error_invalid_credentials = 0x7f0f015e;
        public static int error_email_taken = 0x7f0f015d;
        public static int error_pack_download_failed = 0x7f0f0160;
        public static int error_pack_empty = 0x7f0f0161;
        public static int error_pack_invalid_path = 0x7f0f0162;
        public static int error_pack_required = 0x7f0f0163;
        public static int error_pack_write_failed = 0x7f0f0164;
        public static int error_ok = 0x7f0f036c;

        // ---- Main shell --------------------------------------------------------
        public static int tab_map = 0x7f0f032d;
        public static int tab_routes = 0x7f0f032e;
        public static int tab_account = 0x7f0f032c;

        // ---- Settings ----------------------------------------------------------
        public static int settings_title = 0x7f0f0306;
        public static int settings_tab_map = 0x7f0f02fa;
        public static int settings_tab_about = 0x7f0f02f9;
        public static int settings_general = 0x7f0f02ca;
        // Map tab
        public static int settings_time_of_day = 0x7f0f0305;
        public static int settings_time_auto = 0x7f0f0301;
        public static int settings_time_day = 0x7f0f0302;
        public static int settings_time_dusk = 0x7f0f0303;
        public static int settings_time_night = 0x7f0f0304;
        public static int settings_language = 0x7f0f02cb;
        public static int settings_language_system = 0x7f0f02ce;
        public static int settings_language_pl = 0x7f0f02cd;
        public static int settings_language_en = 0x7f0f02cc;
        public static int settings_map_section = 0x7f0f02cf;
        public static int settings_map_theme = 0x7f0f02d0;
        public static int settings_map_theme_auto = 0x7f0f02d1;
        public static int settings_map_theme_hint = 0x7f0f02d2;
        // Theme
        public static int settings_theme = 0x7f0f02fc;
        public static int settings_theme_light = 0x7f0f02ff;
        public static int settings_theme_dusk = 0x7f0f02fe;
        public static int settings_theme_dark = 0x7f0f02fd;
        public static int settings_theme_match = 0x7f0f0300;
        public static int settings_appearance = 0x7f0f02ac;
        public static int settings_appearance_hint = 0x7f0f02ad;
        // Visibility
        public static int settings_visibility_title = 0x7f0f0312;
        public static int settings_visibility_toggle = 0x7f0f0313;
        public static int settings_visibility_hint = 0x7f0f0311;
        public static int settings_visibility_error = 0x7f0f0310;
        // Nearby radius
        public static int settings_nearby_title = 0x7f0f02d5;
        public static int settings_radius = 0x7f0f02ef;
        public static int settings_nearby_hint = 0x7f0f02d4;
        public static int settings_nearby_filter = 0x7f0f02d3;
        // Account
        public static int settings_account = 0x7f0f02a9;
        public static int settings_privacy = 0x7f0f02ed;
        public static int settings_privacy_hint = 0x7f0f02ee;
        public static int settings_change_password = 0x7f0f02ae;
        public static int settings_change_password_button = 0x7f0f02af;
        public static int settings_current_password = 0x7f0f02b0;
        public static int settings_new_password = 0x7f0f02d6;
        public static int settings_repeat_new_password = 0x7f0f02f0;
        public static int settings_delete_account = 0x7f0f02b1;
        public static int settings_delete_account_title = 0x7f0f02b5;
        public static int settings_delete_account_body = 0x7f0f02b2;
        public static int settings_delete_account_button = 0x7f0f02b3;
        public static int settings_delete_account_confirm = 0x7f0f02b4;
        public static int settings_delete_account_busy = 0x7f0f036d;
        public static int settings_password_changed = 0x7f0f02d8;
        public static int settings_password_change_failed = 0x7f0f02d7;
        public static int settings_error_fill_passwords = 0x7f0f02c8;
        public static int settings_error_password_mismatch = 0x7f0f02c9;
        // About
        public static int settings_about_version = 0x7f0f02a8;
        public static int settings_android_version = 0x7f0f02aa;
        public static int settings_device = 0x7f0f02b7;
        public static int settings_role = 0x7f0f02f1;
        public static int settings_terms_note = 0x7f0f02fb;
        public static int settings_app_version = 0x7f0f02ab;
        public static int settings_details = 0x7f0f02b6;
        public static int settings_update_section = 0x7f0f030f;
        public static int settings_update_busy = 0x7f0f0307;
        public static int settings_install_update_busy_progress = 0x7f0f036e;
        public static int settings_update_check = 0x7f0f0308;
        public static int settings_update_download = 0x7f0f0309;
        public static int settings_update_failed = 0x7f0f030a;
        public static int settings_update_found = 0x7f0f030b;
        public static int settings_update_hint = 0x7f0f030c;
        public static int settings_update_none = 0x7f0f030d;
        public static int settings_update_permission = 0x7f0f030e;
        public static int settings_update_no_assets = 0x7f0f036f;
        public static int settings_permissions_issues = 0x7f0f02ea;
        public static int settings_permissions_all_granted = 0x7f0f02e9;
        public static int settings_permissions_open_app_settings = 0x7f0f02eb;
        public static int settings_permissions_open_location_settings = 0x7f0f02ec;
        public static int settings_system_permissions = 0x7f0f02f8;
        public static int settings_permission_granted = 0x7f0f02df;
        public static int settings_permission_location = 0x7f0f02e0;
        public static int settings_permission_location_missing = 0x7f0f02e2;
        public static int settings_permission_location_approximate = 0x7f0f02e1;
        public static int settings_permission_location_precise = 0x7f0f02e3;
        public static int settings_permission_accuracy_improvement = 0x7f0f02d9;
        public static int settings_permission_accuracy_improvement_value = 0x7f0f02da;
        public static int settings_permission_notifications = 0x7f0f02e5;
        public static int settings_permission_notifications_missing = 0x7f0f02e6;
        public static int settings_permission_services_on = 0x7f0f02e8;
        public static int settings_permission_services_off = 0x7f0f02e7;
        public static int settings_permission_location_services = 0x7f0f02e4;
        public static int settings_permission_activity = 0x7f0f02db;
        public static int settings_permission_activity_missing = 0x7f0f02dc;
        public static int settings_permission_camera = 0x7f0f02dd;
        public static int settings_permission_camera_missing = 0x7f0f02de;
        public static int settings_section_permissions = 0x7f0f02f5;
        public static int settings_section_device = 0x7f0f02f3;
        public static int settings_section_access = 0x7f0f02f2;
        public static int settings_section_look = 0x7f0f02f4;
        public static int settings_section_theme = 0x7f0f02f6;
        public static int settings_section_time = 0x7f0f02f7;
        public static int settings_device_android = 0x7f0f02b8;
        public static int settings_device_density = 0x7f0f02ba;
        public static int settings_device_density_value = 0x7f0f02bb;
        public static int settings_device_resolution = 0x7f0f02bd;
        public static int settings_device_resolution_value = 0x7f0f02be;
        public static int settings_device_app = 0x7f0f02b9;
        public static int settings_device_phone = 0x7f0f02bc;
        // Group overview rows
        public static int settings_entry_theme_subtitle = 0x7f0f02c4;
        public static int settings_entry_look_subtitle = 0x7f0f02c1;
        public static int settings_entry_access_subtitle = 0x7f0f02bf;
        public static int settings_entry_device_subtitle = 0x7f0f02c0;
        public static int settings_entry_nearby_subtitle = 0x7f0f02c2;
        public static int settings_entry_permissions_subtitle = 0x7f0f02c3;
        public static int settings_entry_time_subtitle = 0x7f0f02c5;
        public static int settings_entry_updates_subtitle = 0x7f0f02c6;
        public static int settings_entry_visibility_subtitle = 0x7f0f02c7;

        // ---- Developer diagnostics --------------------------------------------
        public static int crash_reports_title = 0x7f0f0158;
        public static int crash_reports_intro = 0x7f0f0151;
        public static int crash_reports_pending_upload = 0x7f0f0153;
        public static int crash_reports_sent = 0x7f0f0154;
        public static int crash_reports_empty = 0x7f0f0150;
        public static int crash_reports_last = 0x7f0f0152;
        public static int crash_reports_time = 0x7f0f0157;
        public static int crash_reports_version = 0x7f0f0159;
        public static int crash_reports_android = 0x7f0f014c;
        public static int crash_reports_device = 0x7f0f014f;
        public static int crash_reports_startup = 0x7f0f0156;
        public static int crash_reports_stack = 0x7f0f0155;
        public static int crash_reports_copy = 0x7f0f014e;
        public static int crash_reports_copied = 0x7f0f014d;

        // ---- Common ui ---------------------------------------------------------
        public static int bottom_sheet_drag_hint = 0x7f0f00b5;
        public static int splash_loading = 0x7f0f0314;

        // ---- Startup sequence / integrity guard -------------------------------
        public static int integrity_lock_title = 0x7f0f018a;
        public static int integrity_lock_body = 0x7f0f0186;
        public static int integrity_lock_countdown = 0x7f0f0187;
        public static int integrity_lock_recheck = 0x7f0f0188;
        public static int integrity_lock_strikes = 0x7f0f0189;
        public static int integrity_ban_title = 0x7f0f0185;
        public static int integrity_ban_body = 0x7f0f0184;
        public static int integrity_warn_title = 0x7f0f018e;
        public static int integrity_warn_body = 0x7f0f018d;
        public static int integrity_offline_note = 0x7f0f018b;
        public static int integrity_steps_hint = 0x7f0f018c;
        public static int startup_title = 0x7f0f0320;
        // Startup step status labels.
        public static int startup_status_waiting = 0x7f0f031b;
        public static int startup_status_active = 0x7f0f0317;
        public static int startup_status_done = 0x7f0f0318;
        public static int startup_status_skipped = 0x7f0f031a;
        public static int startup_status_failed = 0x7f0f0319;
        // Startup steps.
        public static int startup_step_location = 0x7f0f031e;
        public static int startup_step_map = 0x7f0f031f;
        public static int startup_step_bots = 0x7f0f031d;
        public static int startup_step_ar = 0x7f0f031c;
        // Startup notices.
        public static int startup_notice_no_gps = 0x7f0f0316;
        public static int startup_notice_no_bots = 0x7f0f0315;

        // ---- Onboarding --------------------------------------------------------
        public static int onboarding_page_indicator = 0x7f0f023a;
        public static int onboarding_skip = 0x7f0f023b;
        public static int onboarding_create_character = 0x7f0f0239;
        public static int onboarding_title_1 = 0x7f0f023c;
        public static int onboarding_body_1 = 0x7f0f0236;
        public static int onboarding_title_2 = 0x7f0f023d;
        public static int onboarding_body_2 = 0x7f0f0237;
        public static int onboarding_title_3 = 0x7f0f023e;
        public static int onboarding_body_3 = 0x7f0f0238;

        // ---- Guest mode --------------------------------------------------------
        public static int guest_enter_button = 0x7f0f016a;
        public static int guest_enter_hint = 0x7f0f016b;
        public static int guest_account_row_title = 0x7f0f0169;
        public static int guest_account_row_subtitle = 0x7f0f0168;
        public static int guest_exit_title = 0x7f0f0170;
        public static int guest_exit_body = 0x7f0f016c;
        public static int guest_exit_create_account = 0x7f0f016d;
        public static int guest_exit_leave = 0x7f0f016e;
        public static int guest_exit_stay = 0x7f0f016f;
        public static int guest_upgrade_title = 0x7f0f0178;
        public static int guest_upgrade_body = 0x7f0f0171;
        public static int guest_upgrade_show_password = 0x7f0f0176;
        public static int guest_upgrade_hide_password = 0x7f0f0175;
        public static int guest_upgrade_error_email_missing = 0x7f0f0173;
        public static int guest_upgrade_error_email_invalid = 0x7f0f0172;
        public static int guest_upgrade_error_password_short = 0x7f0f0174;
        public static int guest_upgrade_submit = 0x7f0f0177;
        public static int guest_upgraded_title = 0x7f0f017a;
        public static int guest_upgraded_body = 0x7f0f0179;
        public static int guest_upgrade_dialog_title = 0x7f0f0370;
        public static int guest_upgrade_dialog_body = 0x7f0f0371;
        public static int guest_upgrade_dialog_continue = 0x7f0f0372;

        // ---- Auth --------------------------------------------------------------
        public static int login_subtitle_register = 0x7f0f019b;
        public static int login_subtitle_login = 0x7f0f019a;
        public static int login_oauth_title = 0x7f0f0195;
        public static int login_oauth_pending = 0x7f0f0193;
        public static int login_oauth_provider_button = 0x7f0f0194;
        public static int login_tab_register = 0x7f0f019d;
        public static int login_tab_login = 0x7f0f019c;
        public static int login_password_repeat_label = 0x7f0f0197;
        public static int login_password_label = 0x7f0f0196;
        public static int login_submit_register = 0x7f0f0199;
        public static int login_submit_login = 0x7f0f0198;
        public static int login_no_account_cta = 0x7f0f0192;
        public static int login_error_password_mismatch = 0x7f0f0191;
        public static int login_error_missing_fields = 0x7f0f0190;
        public static int oauth_error_failed = 0x7f0f0230;
        public static int oauth_error_not_configured = 0x7f0f0233;
        public static int oauth_two_factor_required = 0x7f0f0235;
        public static int oauth_error_account_disabled = 0x7f0f022e;
        public static int oauth_error_ticket_invalid = 0x7f0f0234;
        public static int oauth_error_link_required = 0x7f0f0232;
        public static int oauth_error_identity_taken = 0x7f0f0231;
        public static int oauth_error_denied = 0x7f0f022f;

        // ---- Character creation -------------------------------------------------
        public static int character_title_create = 0x7f0f00f0;
        public static int character_title_edit = 0x7f0f00f1;
        public static int character_topbar_step = 0x7f0f00f2;
        public static int character_name_hint = 0x7f0f00de;
        public static int character_name_label = 0x7f0f00df;
        public static int character_step_indicator = 0x7f0f00e7;
        public static int character_step_name = 0x7f0f00e9;
        public static int character_step_gender = 0x7f0f00e6;
        public static int character_step_look = 0x7f0f00e8;
        public static int character_step_summary = 0x7f0f00ea;
        public static int character_gender_female_lc = 0x7f0f00d1;
        public static int character_gender_male_lc = 0x7f0f00d4;
        public static int character_gender_other_lc = 0x7f0f00d6;
        public static int character_gender_female = 0x7f0f00d0;
        public static int character_gender_male = 0x7f0f00d3;
        public static int character_gender_other = 0x7f0f00d5;
        public static int character_gender_hint = 0x7f0f00d2;
        public static int character_look_tab_head = 0x7f0f00d9;
        public static int character_look_tab_hats = 0x7f0f00d8;
        public static int character_look_tab_items = 0x7f0f00da;
        public static int character_look_tab_upper = 0x7f0f00dc;
        public static int character_look_tab_lower = 0x7f0f00db;
        public static int character_look_tab_colors = 0x7f0f00d7;
        public static int character_randomize = 0x7f0f00e1;
        public static int character_modify = 0x7f0f00dd;
        public static int character_show_skeleton = 0x7f0f00e5;
        public static int character_profile_stats = 0x7f0f00e0;
        public static int character_edit_look = 0x7f0f00cb;
        public static int character_enter_map = 0x7f0f00cc;
        public static int character_sheet_summary = 0x7f0f00e3;
        public static int character_sheet_sync_note = 0x7f0f00e4;
        public static int character_sheet_location_gender = 0x7f0f00e2;
        public static int character_confirm_hint = 0x7f0f00ca;
        // Character studio.
        public static int character_studio_title = 0x7f0f00ef;
        public static int character_studio_done = 0x7f0f00eb;
        public static int character_studio_name_invalid = 0x7f0f00ec;
        public static int character_studio_tag_invalid = 0x7f0f00ee;
        public static int character_studio_not_ready = 0x7f0f00ed;
        // Wardrobe asset labels.
        public static int wardrobe_hair_short = 0x7f0f035b;
        public static int wardrobe_hair_bob = 0x7f0f0354;
        public static int wardrobe_hair_ponytail = 0x7f0f035a;
        public static int wardrobe_hair_bun = 0x7f0f0355;
        public static int wardrobe_hair_long = 0x7f0f0357;
        public static int wardrobe_hair_curly = 0x7f0f0356;
        public static int wardrobe_hair_mohawk = 0x7f0f0358;
        public static int wardrobe_hair_none = 0x7f0f0359;
        public static int wardrobe_hat_none = 0x7f0f0362;
        public static int wardrobe_hat_cap = 0x7f0f0360;
        public static int wardrobe_hat_beanie = 0x7f0f035c;
        public static int wardrobe_hat_beret = 0x7f0f035d;
        public static int wardrobe_hat_brim = 0x7f0f035e;
        public static int wardrobe_hat_cowboy = 0x7f0f0361;
        public static int wardrobe_hat_bucket = 0x7f0f035f;
        public static int wardrobe_acc_none = 0x7f0f034b;
        public static int wardrobe_acc_glasses = 0x7f0f0347;
        public static int wardrobe_acc_scarf = 0x7f0f034c;
        public static int wardrobe_acc_backpack = 0x7f0f0344;
        public static int wardrobe_acc_headphones = 0x7f0f0349;
        public static int wardrobe_acc_bow = 0x7f0f0346;
        public static int wardrobe_acc_bag = 0x7f0f0345;
        public static int wardrobe_acc_gloves = 0x7f0f0348;
        public static int wardrobe_acc_lantern = 0x7f0f034a;
        public static int wardrobe_top_jacket = 0x7f0f0365;
        public static int wardrobe_top_coat = 0x7f0f0363;
        public static int wardrobe_top_overalls = 0x7f0f0366;
        public static int wardrobe_top_tee = 0x7f0f036a;
        public static int wardrobe_top_polo = 0x7f0f0367;
        public static int wardrobe_top_hoodie = 0x7f0f0364;
        public static int wardrobe_top_sweater = 0x7f0f0368;
        public static int wardrobe_top_vest = 0x7f0f036b;
        public static int wardrobe_top_tank = 0x7f0f0369;
        public static int wardrobe_bottom_jeans = 0x7f0f034e;
        public static int wardrobe_bottom_cargo = 0x7f0f034d;
        public static int wardrobe_bottom_shorts = 0x7f0f0350;
        public static int wardrobe_bottom_skirt = 0x7f0f0351;
        public static int wardrobe_bottom_leggings = 0x7f0f034f;
        public static int wardrobe_bottom_wide = 0x7f0f0353;
        public static int wardrobe_bottom_sport = 0x7f0f0352;
        public static int character_color_skin = 0x7f0f00c7;
        public static int character_color_hair = 0x7f0f00c4;
        public static int character_color_eyes = 0x7f0f00c3;
        public static int character_color_top = 0x7f0f00c9;
        public static int character_color_bottom = 0x7f0f00be;
        public static int character_color_shoes = 0x7f0f00c6;
        public static int character_color_acc = 0x7f0f00bd;
        public static int character_color_hat = 0x7f0f00c5;
        public static int character_color_sole = 0x7f0f00c8;
        public static int character_color_custom = 0x7f0f00bf;
        public static int character_color_custom_hex = 0x7f0f00c2;
        public static int character_color_custom_apply = 0x7f0f00c0;
        public static int character_color_custom_cancel = 0x7f0f00c1;
        public static int character_error_name_too_short = 0x7f0f00ce;
        public static int character_error_name_too_long = 0x7f0f00cd;
        public static int character_error_saved_locally_sync = 0x7f0f00cf;

        // ---- Account profile -----------------------------------------------------
        public static int profile_title = 0x7f0f0263;
        public static int profile_stats_routes = 0x7f0f0261;
        public static int profile_stats_finds = 0x7f0f0260;
        public static int profile_stats_distance = 0x7f0f025f;
        public static int profile_stats_badges = 0x7f0f025e;
        public static int profile_refresh_stats = 0x7f0f025c;
        public static int profile_stats_routes_completed = 0x7f0f0262;
        public static int profile_edit_character = 0x7f0f025a;
        public static int profile_active_route = 0x7f0f0259;
        public static int profile_continue_route = 0x7f0f0373;
        public static int profile_route_fallback_name = 0x7f0f025d;
        public static int profile_history_title = 0x7f0f025b;
        // History event labels.
        public static int history_run_started = 0x7f0f0180;
        public static int history_route_opened = 0x7f0f017d;
        public static int history_stop_completed = 0x7f0f0181;
        public static int history_run_completed = 0x7f0f017f;
        public static int history_run_abandoned = 0x7f0f017e;
        public static int history_find_collected = 0x7f0f017b;
        public static int history_puzzle_failed = 0x7f0f017c;
        // Travel mode labels.
        public static int travel_mode_foot = 0x7f0f0340;
        public static int travel_mode_bike = 0x7f0f033f;
        public static int travel_mode_scooter = 0x7f0f0341;
        public static int account_back = 0x7f0f0021;
        public static int account_foot = 0x7f0f0036;

        // ---- Account more menu --------------------------------------------------
        public static int account_row_character = 0x7f0f004b;
        public static int account_row_character_subtitle = 0x7f0f004c;
        public static int account_row_journal = 0x7f0f004e;
        public static int account_row_journal_subtitle = 0x7f0f004f;
        public static int account_row_backpack = 0x7f0f0047;
        public static int account_row_backpack_subtitle = 0x7f0f0048;
        public static int account_row_bots = 0x7f0f0049;
        public static int account_row_bots_subtitle = 0x7f0f004a;
        public static int account_row_packs = 0x7f0f0051;
        public static int account_row_packs_subtitle = 0x7f0f0052;
        public static int account_sync_now = 0x7f0f0056;
        public static int account_section_admin = 0x7f0f0055;
        public static int account_row_settings = 0x7f0f0053;
        public static int account_row_settings_subtitle = 0x7f0f0054;
        public static int account_row_notifications = 0x7f0f0050;
        public static int account_row_crash_reports = 0x7f0f004d;

        // ---- Account backpack + puzzle -----------------------------------------
        public static int account_backpack_empty = 0x7f0f0023;
        public static int account_backpack_overflow = 0x7f0f0026;
        public static int account_backpack_slot_count = 0x7f0f0027;
        public static int account_backpack_find_slot = 0x7f0f0024;
        public static int account_backpack_gadget_slot = 0x7f0f0025;
        public static int account_backpack_clothing_slot = 0x7f0f0022;
        public static int puzzle_title = 0x7f0f0266;
        public static int puzzle_prompt_stop_fallback = 0x7f0f0265;
        public static int puzzle_prompt_collect_fallback = 0x7f0f0264;
        public static int error_puzzle_wrong = 0x7f0f0165;

        // ---- Account quick actions ----------------------------------------------
        public static int account_history_loading = 0x7f0f0037;
        public static int account_journal_empty = 0x7f0f0038;
        public static int account_journal_run_started = 0x7f0f003d;
        public static int account_journal_stop_completed = 0x7f0f003e;
        public static int account_journal_run_completed = 0x7f0f003c;
        public static int account_journal_run_abandoned = 0x7f0f003b;
        public static int account_journal_find = 0x7f0f0039;
        public static int account_journal_other = 0x7f0f003a;
        public static int account_method_ar = 0x7f0f003f;
        public static int account_method_gps = 0x7f0f0040;
        public static int account_method_puzzle = 0x7f0f0041;
        public static int account_notifications_unread = 0x7f0f0044;
        public static int account_notifications_empty = 0x7f0f0042;
        public static int account_notifications_new = 0x7f0f0043;
        public static int account_badges_loading = 0x7f0f0029;
        public static int account_badges_stale = 0x7f0f002a;
        public static int account_badges_title = 0x7f0f002c;
        public static int account_badges_empty = 0x7f0f0028;
        public static int account_badges_summary = 0x7f0f002b;
        public static int badge_earned_on = 0x7f0f0086;
        // Badge catalog.
        public static int badge_state_earned = 0x7f0f0099;
        public static int badge_state_locked = 0x7f0f009a;
        public static int badge_first_find_name = 0x7f0f008a;
        public static int badge_early_bird_name = 0x7f0f0085;
        public static int badge_first_walk_name = 0x7f0f0090;
        public static int badge_wanderer_name = 0x7f0f00a0;
        public static int badge_explorer_name = 0x7f0f0088;
        public static int badge_walker_name = 0x7f0f009e;
        public static int badge_hunter_name = 0x7f0f0092;
        public static int badge_city_day_name = 0x7f0f0081;
        public static int badge_marathon_name = 0x7f0f0096;
        public static int badge_collector_name = 0x7f0f0083;
        public static int badge_local_name = 0x7f0f0094;
        public static int badge_streak_3_name = 0x7f0f009c;
        public static int badge_first_route_name = 0x7f0f008c;
        public static int badge_first_step_name = 0x7f0f008e;
        public static int badge_night_owl_name = 0x7f0f0098;
        public static int badge_first_find_desc = 0x7f0f0089;
        public static int badge_early_bird_desc = 0x7f0f0084;
        public static int badge_first_walk_desc = 0x7f0f008f;
        public static int badge_wanderer_desc = 0x7f0f009f;
        public static int badge_explorer_desc = 0x7f0f0087;
        public static int badge_walker_desc = 0x7f0f009d;
        public static int badge_hunter_desc = 0x7f0f0091;
        public static int badge_city_day_desc = 0x7f0f0080;
        public static int badge_marathon_desc = 0x7f0f0095;
        public static int badge_collector_desc = 0x7f0f0082;
        public static int badge_local_desc = 0x7f0f0093;
        public static int badge_streak_3_desc = 0x7f0f009b;
        public static int badge_first_route_desc = 0x7f0f008b;
        public static int badge_first_step_desc = 0x7f0f008d;
        public static int badge_night_owl_desc = 0x7f0f0097;
        public static int account_distance_empty = 0x7f0f0031;
        public static int account_distance_week = 0x7f0f0034;
        public static int account_distance_days = 0x7f0f0030;
        public static int account_distance_today = 0x7f0f0032;
        public static int account_distance_total = 0x7f0f0033;
        public static int account_finds_empty = 0x7f0f0035;
        public static int account_day_today = 0x7f0f002e;
        public static int account_day_yesterday = 0x7f0f002f;

        // ---- Account packs / notifications / crashes / bots shells -------------
        public static int account_bike = 0x7f0f002d;
        public static int account_pending_sync = 0x7f0f0045;
        public static int account_routes_empty = 0x7f0f0046;
        public static int packs_download = 0x7f0f023f;
        public static int packs_download_again = 0x7f0f0240;
        public static int packs_downloaded = 0x7f0f0241;
        public static int packs_downloading = 0x7f0f0242;
        public static int packs_files_progress = 0x7f0f0243;
        public static int packs_installed = 0x7f0f0244;
        public static int packs_intro = 0x7f0f0245;
        public static int packs_not_downloaded = 0x7f0f0246;
        public static int packs_ready_offline = 0x7f0f0247;
        public static int packs_title = 0x7f0f0248;
        public static int packs_update_available = 0x7f0f0249;
        public static int packs_version_size = 0x7f0f024a;
        public static int bots_distance_km = 0x7f0f00ad;
        public static int bots_distance_m = 0x7f0f00ae;
        public static int bots_empty = 0x7f0f00af;
        public static int bots_error = 0x7f0f00b0;
        public static int bots_loading = 0x7f0f00b1;
        public static int bots_retry = 0x7f0f00b2;
        public static int bots_row_hint = 0x7f0f00b3;
        public static int bots_title = 0x7f0f00b4;
        public static int bot_route_kind_guide = 0x7f0f00a1;
        public static int bot_route_kind_label = 0x7f0f00a2;
        public static int bot_route_kind_lamplighter = 0x7f0f00a3;
        public static int bot_route_kind_other = 0x7f0f00a4;
        public static int bot_route_kind_santa = 0x7f0f00a5;
        public static int bot_route_length_km = 0x7f0f00a6;
        public static int bot_route_length_m = 0x7f0f00a7;
        public static int bot_route_missing = 0x7f0f00a8;
        public static int bot_route_now_paused = 0x7f0f00a9;
        public static int bot_route_now_walking = 0x7f0f00aa;
        public static int bot_route_on_map = 0x7f0f00ab;
        public static int bot_route_section = 0x7f0f00ac;

        // ---- Routes ---------------------------------------------------------------
        public static int routes_title = 0x7f0f029c;
        public static int routes_meta_route_distance = 0x7f0f0289;
        public static int routes_pill_sponsored = 0x7f0f0292;
        public static int city_warsaw = 0x7f0f00f3;
        public static int unit_kilometers = 0x7f0f0342;
        public static int unit_minutes = 0x7f0f0343;

        // ---- Routes: duration / summary / empty state / permission / filters ---
        public static int routes_duration_minutes = 0x7f0f0285;
        public static int routes_duration_hours = 0x7f0f0283;
        public static int routes_duration_hours_minutes = 0x7f0f0284;
        public static int routes_away = 0x7f0f0282;
        public static int routes_summary_nearest = 0x7f0f029b;
        public static int routes_showing_all = 0x7f0f029a;
        public static int routes_show_all_button = 0x7f0f0299;
        public static int routes_empty_nearby_title = 0x7f0f0288;
        public static int routes_empty_nearby_body = 0x7f0f0287;
        public static int routes_refresh = 0x7f0f0295;
        public static int routes_no_location_title = 0x7f0f028c;
        public static int routes_no_location_body = 0x7f0f028b;
        // Nearby filter chip.
        public static int routes_nearby_filter = 0x7f0f028a;
        // Route meta pills.
        public static int routes_pill_easy = 0x7f0f028d;
        public static int routes_pill_medium = 0x7f0f0290;
        public static int routes_pill_hard = 0x7f0f028e;
        public static int routes_pill_short = 0x7f0f0291;
        public static int routes_pill_long = 0x7f0f028f;
        // Empty state.
        public static int routes_empty = 0x7f0f0286;
        // Search / radius.
        public static int routes_search_hint = 0x7f0f0297;
        public static int routes_search_clear = 0x7f0f0296;
        public static int routes_search_none = 0x7f0f0298;
        public static int routes_radius_all = 0x7f0f0293;
        public static int routes_radius_km = 0x7f0f0294;

        // ---- Route run / stops / tour -------------------------------------------
        public static int route_abandon = 0x7f0f0269;
        public static int route_back_to_route = 0x7f0f026a;
        public static int route_browse_stops = 0x7f0f026b;
        public static int route_complete_hint = 0x7f0f026c;
        public static int route_complete_stop = 0x7f0f026d;
        public static int route_completing = 0x7f0f026e;
        public static int route_computing_approach = 0x7f0f026f;
        public static int route_current_stop = 0x7f0f0270;
        public static int route_current_stop_of = 0x7f0f0271;
        public static int route_drag_or_tap_hint = 0x7f0f0272;
        public static int route_fallback_subtitle = 0x7f0f0273;
        public static int route_in_progress_stop = 0x7f0f0274;
        public static int route_in_progress_stop_of = 0x7f0f0275;
        public static int route_meta_minutes = 0x7f0f0276;
        public static int route_meta_stops = 0x7f0f0277;
        public static int route_navigate = 0x7f0f0278;
        public static int route_no_stops = 0x7f0f0279;
        public static int route_puzzle = 0x7f0f027a;
        public static int route_run_progress = 0x7f0f027b;
        public static int route_run_progress_of = 0x7f0f027c;
        public static int route_share = 0x7f0f027d;
        public static int route_share_message = 0x7f0f027e;
        public static int route_start = 0x7f0f027f;
        public static int route_start_hint = 0x7f0f0280;
        public static int route_starting = 0x7f0f0281;
        public static int route_tour_completed = 0x7f0f0374;
        public static int stop_completed = 0x7f0f0325;
        public static int stop_counter = 0x7f0f0326;
        public static int stop_is_next = 0x7f0f0327;
        public static int stop_next = 0x7f0f0328;
        public static int stop_prev = 0x7f0f0329;
        public static int point_ar_hint = 0x7f0f024b;
        public static int point_ar_unavailable = 0x7f0f024c;
        public static int point_collect = 0x7f0f024d;
        public static int point_collect_hint = 0x7f0f024e;
        public static int point_collected_suffix = 0x7f0f024f;
        public static int point_collecting = 0x7f0f0250;
        public static int point_come_closer = 0x7f0f0251;
        public static int point_kind_ar = 0x7f0f0252;
        public static int point_kind_collectible = 0x7f0f0253;
        public static int point_kind_stop = 0x7f0f0254;
        public static int point_kind_with_type = 0x7f0f0255;
        public static int point_open_ar = 0x7f0f0256;
        public static int point_puzzle_hint = 0x7f0f0257;
        public static int point_solve_puzzle_and_collect = 0x7f0f0258;
        public static int tour_active_chip = 0x7f0f0332;
        public static int tour_active_chip_short = 0x7f0f0333;
        public static int tour_exit = 0x7f0f0334;
        public static int tour_exit_confirm_body = 0x7f0f0335;
        public static int tour_exit_confirm_no = 0x7f0f0336;
        public static int tour_exit_confirm_title = 0x7f0f0337;
        public static int tour_exit_confirm_yes = 0x7f0f0338;
        public static int tour_notification_channel = 0x7f0f0339;
        public static int tour_notification_channel_desc = 0x7f0f033a;
        public static int tour_notification_near_stop = 0x7f0f033b;
        public static int tour_notification_progress = 0x7f0f033c;
        public static int tour_notification_title = 0x7f0f033d;
        public static int tour_progress_stops = 0x7f0f033e;
        public static int notif_live_action_stop = 0x7f0f0228;
        public static int notif_live_app_text = 0x7f0f0229;
        public static int notif_live_app_title = 0x7f0f022a;
        public static int notif_live_channel = 0x7f0f022b;
        public static int notif_live_channel_desc = 0x7f0f022c;
        public static int notif_live_title_plain = 0x7f0f022d;

        // ---- Map — smart sheet / start overlay / approach -------------------------
        public static int map_error_approach_offline = 0x7f0f01dc;
        public static int map_error_approach_failed = 0x7f0f01db;
        public static int map_error_enable_location_start = 0x7f0f01de;
        public static int map_error_enable_location_navigate = 0x7f0f01dd;
        public static int map_error_no_navigation_app = 0x7f0f01df;
        public static int map_error_route_load_failed = 0x7f0f01e0;
        public static int map_error_route_missing_start = 0x7f0f01e1;
        public static int map_error_start_stop_failed = 0x7f0f01e2;
        public static int map_notice_route_abandoned = 0x7f0f01fa;
        public static int map_notice_route_completed = 0x7f0f01fb;
        public static int map_notice_approach_arrived = 0x7f0f01f6;
        public static int map_notice_ar_start_failed = 0x7f0f01f7;
        public static int map_notice_collected = 0x7f0f01f8;
        public static int map_notice_find_missing = 0x7f0f01f9;
        public static int map_approach_to_start = 0x7f0f01d7;
        public static int map_approach_to_target = 0x7f0f01d8;
        public static int map_gps_indicator_a11y = 0x7f0f01e3;
        public static int map_gps_indicator_a11y_action = 0x7f0f01e4;
        public static int map_gps_indicator_accuracy = 0x7f0f01e5;
        public static int map_gps_indicator_accuracy_unknown = 0x7f0f01e6;
        public static int map_gps_indicator_no_access = 0x7f0f01e7;
        public static int map_gps_indicator_no_fix = 0x7f0f01e8;
        public static int map_gps_indicator_prefix = 0x7f0f01e9;
        public static int map_gps_indicator_services_off = 0x7f0f01ea;
        public static int map_gps_overlay_allow = 0x7f0f01eb;
        public static int map_gps_overlay_permission_title = 0x7f0f01ec;
        public static int map_gps_overlay_retry = 0x7f0f01ed;
        public static int map_gps_overlay_retrying = 0x7f0f01ee;
        public static int map_gps_overlay_services_body = 0x7f0f01ef;
        public static int map_gps_overlay_services_title = 0x7f0f01f0;
        public static int map_location_permission_banner = 0x7f0f01f1;
        public static int map_my_location = 0x7f0f01f2;
        public static int map_nav_chooser_title = 0x7f0f01f3;
        public static int map_nav_destination_fallback = 0x7f0f01f4;
        public static int map_nav_label_route_start = 0x7f0f01f5;
        public static int map_open_external_navigation = 0x7f0f01fc;
        public static int map_open_in_phone_maps = 0x7f0f01fd;
        public static int map_route_loading = 0x7f0f01fe;
        public static int map_stop_navigation = 0x7f0f01ff;
        public static int map_tour_done = 0x7f0f0200;
        public static int map_tour_finds_body = 0x7f0f0201;
        public static int map_tour_finds_title = 0x7f0f0202;
        public static int map_tour_nav_body = 0x7f0f0203;
        public static int map_tour_nav_title = 0x7f0f0204;
        public static int map_tour_next = 0x7f0f0205;
        public static int map_tour_profile_body = 0x7f0f0206;
        public static int map_tour_profile_title = 0x7f0f0207;
        public static int map_tour_routes_body = 0x7f0f0208;
        public static int map_tour_routes_title = 0x7f0f0209;
        public static int map_tour_skip = 0x7f0f020a;
        public static int map_tour_you_body = 0x7f0f020b;
        public static int map_tour_you_title = 0x7f0f020c;
        public static int mapbox_access_token = 0x7f0f020d;
        // Tools row + compass.
        public static int map_ar_camera = 0x7f0f01d9;
        public static int map_compass_north = 0x7f0f01da;

        // ---- AR Camera shell -----------------------------------------------------
        public static int arcam_camera_permission_title = 0x7f0f0067;
        public static int arcam_camera_permission_body = 0x7f0f0064;
        public static int arcam_camera_permission_button = 0x7f0f0065;
        public static int arcam_camera_permission_settings = 0x7f0f0066;
        public static int arcam_camera_error = 0x7f0f0063;
        public static int arcam_camera_starting = 0x7f0f0068;
        public static int arcam_no_target = 0x7f0f0072;
        public static int arcam_no_course = 0x7f0f0070;
        public static int arcam_no_position = 0x7f0f0071;
        public static int arcam_target_point = 0x7f0f0079;
        public static int arcam_target_route_start = 0x7f0f007a;
        public static int arcam_target_route_stop = 0x7f0f007b;
        public static int arcam_target_find = 0x7f0f0077;
        public static int arcam_target_next_stop = 0x7f0f0078;
        public static int arcam_distance_away = 0x7f0f006b;
        public static int arcam_behind = 0x7f0f0062;
        public static int arcam_close = 0x7f0f0069;
        public static int arcam_collect = 0x7f0f006a;
        public static int arcam_hint = 0x7f0f006c;
        public static int arcam_hint_body = 0x7f0f006d;
        public static int arcam_hint_no_route = 0x7f0f006e;
        public static int arcam_hint_route = 0x7f0f006f;
        public static int arcam_routes_empty = 0x7f0f0073;
        public static int arcam_routes_failed = 0x7f0f0074;
        public static int arcam_sound_off = 0x7f0f0075;
        public static int arcam_sound_on = 0x7f0f0076;
        public static int arcam_title = 0x7f0f007c;
        public static int arcam_vibration_off = 0x7f0f007d;
        public static int arcam_vibration_on = 0x7f0f007e;
        public static int arcore_api_key = 0x7f0f007f;
        public static int ar_quality_degrees = 0x7f0f0059;
        public static int ar_quality_heading_prefix = 0x7f0f005a;
        public static int ar_quality_heading_uncertain = 0x7f0f005b;
        public static int ar_quality_none = 0x7f0f005c;
        public static int ar_quality_searching = 0x7f0f005d;
        public static int ar_quality_vps_available = 0x7f0f005e;
        public static int ar_quality_vps_checking = 0x7f0f005f;
        public static int ar_quality_vps_error = 0x7f0f0060;
        public static int ar_quality_vps_prefix = 0x7f0f0061;

        // ---- Coop ----------------------------------------------------------------
        public static int coop_leave = 0x7f0f0132;
        public static int coop_open_map = 0x7f0f013c;
        public static int coop_code_alphabet = 0x7f0f0114;
        public static int coop_code_caption = 0x7f0f0115;
        public static int coop_code_confusing = 0x7f0f0116;
        public static int coop_code_empty = 0x7f0f0117;
        public static int coop_code_short = 0x7f0f0118;
        public static int coop_copied = 0x7f0f0119;
        public static int coop_copy = 0x7f0f011a;
        public static int coop_create = 0x7f0f011b;
        public static int coop_create_hint = 0x7f0f011c;
        public static int coop_error_already_started = 0x7f0f011d;
        public static int coop_error_bad_code = 0x7f0f011e;
        public static int coop_error_closed = 0x7f0f011f;
        public static int coop_error_code_exhausted = 0x7f0f0120;
        public static int coop_error_expired = 0x7f0f0121;
        public static int coop_error_full = 0x7f0f0122;
        public static int coop_error_generic = 0x7f0f0123;
        public static int coop_error_not_a_member = 0x7f0f0124;
        public static int coop_error_not_enough_members = 0x7f0f0125;
        public static int coop_error_not_found = 0x7f0f0126;
        public static int coop_error_not_host = 0x7f0f0127;
        public static int coop_error_offline = 0x7f0f0128;
        public static int coop_error_route_not_found = 0x7f0f0129;
        public static int coop_error_too_many = 0x7f0f012a;
        public static int coop_error_unauthorized = 0x7f0f012b;
        public static int coop_host_badge = 0x7f0f012c;
        public static int coop_intro = 0x7f0f012d;
        public static int coop_join = 0x7f0f012e;
        public static int coop_join_field = 0x7f0f012f;
        public static int coop_join_help = 0x7f0f0130;
        public static int coop_join_title = 0x7f0f0131;
        public static int coop_members_caption = 0x7f0f0133;
        public static int coop_members_count = 0x7f0f0134;
        public static int coop_members_map_note = 0x7f0f0135;
        public static int coop_notice_already_member = 0x7f0f0136;
        public static int coop_notice_created = 0x7f0f0137;
        public static int coop_notice_host_handed = 0x7f0f0138;
        public static int coop_notice_joined = 0x7f0f0139;
        public static int coop_notice_left = 0x7f0f013a;
        public static int coop_notice_started = 0x7f0f013b;
        public static int coop_position_badge = 0x7f0f013d;
        public static int coop_refresh = 0x7f0f013e;
        public static int coop_share = 0x7f0f013f;
        public static int coop_start = 0x7f0f0140;
        public static int coop_start_hint_closed = 0x7f0f0141;
        public static int coop_start_hint_guest = 0x7f0f0142;
        public static int coop_start_hint_need_members = 0x7f0f0143;
        public static int coop_start_hint_started = 0x7f0f0144;
        public static int coop_status_closed = 0x7f0f0145;
        public static int coop_status_open = 0x7f0f0146;
        public static int coop_status_started = 0x7f0f0147;
        public static int coop_tab = 0x7f0f0148;
        public static int coop_title = 0x7f0f0149;
        public static int coop_ttl_note = 0x7f0f014a;
        public static int coop_you_badge = 0x7f0f014b;

        private string() {}
    }

    public static final class drawable {
        public static int marker_find_pin = 0x7f0700a5;
        public static int marker_find_pin_done = 0x7f0700a6;
        public static int marker_route_pin = 0x7f0700a7;
        public static int puck_hidden = 0x7f0700c4;
        public static int ic_launcher_foreground = 0x7f07007e;
        public static int ic_notification_tour = 0x7f070082;
        public static int ic_find_marker = 0x7f07007d;
        public static int avatar_fox_amber = 0x7f07004f;
        public static int avatar_mushroom_rose = 0x7f070052;
        public static int avatar_lantern_gold = 0x7f070051;
        public static int avatar_owl_blue = 0x7f070053;
        public static int avatar_spirit_mint = 0x7f070054;
        public static int avatar_golem_slate = 0x7f070050;

        // ---- Badge (achievement) illustrations ----------------------------------
        public static int odznaka_first_step = 0x7f0700bb;
        public static int odznaka_first_walk = 0x7f0700bc;
        public static int odznaka_wanderer = 0x7f0700c3;
        public static int odznaka_walker = 0x7f0700c2;
        public static int odznaka_marathon = 0x7f0700bf;
        public static int odznaka_local = 0x7f0700be;
        public static int odznaka_streak_3 = 0x7f0700c1;
        public static int odznaka_night_owl = 0x7f0700c0;
        public static int odznaka_early_bird = 0x7f0700b7;
        public static int odznaka_collector = 0x7f0700b6;
        public static int odznaka_hunter = 0x7f0700bd;
        public static int odznaka_first_route = 0x7f0700ba;
        public static int odznaka_city_day = 0x7f0700b5;
        public static int odznaka_first_find = 0x7f0700b9;
        public static int odznaka_explorer = 0x7f0700b8;

        private drawable() {}
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f050040;
        public static int ic_launcher_foreground = 0x7f050041;

        private color() {}
    }

    public static final class plurals {
        public static int account_backpack_count = 0x7f0d0000;
        public static int account_crash_reports_subtitle = 0x7f0d0001;
        public static int routes_items_count = 0x7f0d0002;
        public static int routes_meta_points = 0x7f0d0003;

        private plurals() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Valrodex = 0x7f10010f;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {}
    }
}

package app.soldaria;

public final class R {

    private R() {
    }

    public static final class color {

        public static int soldaria_bg = 2131034225;

        public static int soldaria_gedaempft = 2131034226;

        public static int soldaria_koralle = 2131034227;

        public static int soldaria_nacht = 2131034228;

        public static int soldaria_sonne = 2131034229;

        public static int soldaria_tinte = 2131034230;

        private color() {
        }
    }

    public static final class id {

        public static int record_widget_chronometer = 2131297025;

        private id() {
        }
    }

    public static final class drawable {

        public static int door_backdrop = 2131165294;

        public static int ic_launcher_mono = 2131165332;

        public static int ic_launcher_vordergrund = 2131165333;

        public static int ic_marke = 2131165334;

        public static int ic_notify_stop = 2131165335;

        public static int ic_shortcut_discover = 2131165336;

        public static int ic_shortcut_record = 2131165337;

        public static int onboarding_pin_beach = 2131165370;

        public static int onboarding_pin_boat = 2131165371;

        public static int onboarding_pin_track = 2131165372;

        public static int record_widget_bg = 2131165373;

        public static int record_widget_cta = 2131165374;

        public static int tour_type_bike = 2131165378;

        public static int tour_type_city = 2131165379;

        public static int tour_type_hike = 2131165380;

        public static int tour_type_mixed = 2131165381;

        public static int tour_type_motorcycle = 2131165382;

        public static int tour_type_roadtrip = 2131165383;

        public static int tour_type_run = 2131165384;

        private drawable() {
        }
    }

    public static final class font {

        public static int outfit_bold = 2131230720;

        public static int outfit_medium = 2131230721;

        public static int outfit_regular = 2131230722;

        public static int outfit_semibold = 2131230723;

        public static int plexmono_medium = 2131230724;

        public static int plexmono_regular = 2131230725;

        public static int plexmono_semibold = 2131230726;

        private font() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class layout {

        public static int record_widget_clock = 2131493585;

        public static int record_widget_preview = 2131493586;

        private layout() {
        }
    }

    public static final class plurals {

        public static int player_stats_ai_photos = 2131623936;

        public static int player_stats_photos = 2131623937;

        public static int record_backfill_added_media = 2131623938;

        public static int record_backfill_added_photos = 2131623939;

        public static int record_backfill_added_videos = 2131623940;

        public static int record_backfill_found_media = 2131623941;

        public static int record_backfill_found_photos = 2131623942;

        public static int record_backfill_found_videos = 2131623943;

        public static int record_help_news_count = 2131623944;

        public static int record_import_media_chosen = 2131623945;

        public static int record_news_more = 2131623946;

        public static int record_notify_import_photos = 2131623947;

        public static int record_password_more_chars = 2131623948;

        public static int record_tour_stat_photos = 2131623949;

        public static int record_tours_count = 2131623950;

        public static int record_tours_filter_active = 2131623951;

        public static int record_tours_filter_show = 2131623952;

        public static int record_tracker_new_tours = 2131623953;

        public static int shared_password_more_chars = 2131623954;

        private plurals() {
        }
    }

    public static final class string {

        public static int domain_camera_default = 2131755068;

        public static int domain_camera_far = 2131755069;

        public static int domain_camera_mid = 2131755070;

        public static int domain_camera_near = 2131755071;

        public static int domain_moment_ascend = 2131755072;

        public static int domain_moment_linger = 2131755073;

        public static int domain_moment_orbit = 2131755074;

        public static int domain_placement_gps = 2131755075;

        public static int domain_placement_manual = 2131755076;

        public static int domain_placement_time = 2131755077;

        public static int domain_placement_unplaced = 2131755078;

        public static int domain_tour_type_bike = 2131755079;

        public static int domain_tour_type_city = 2131755080;

        public static int domain_tour_type_hike = 2131755081;

        public static int domain_tour_type_mixed = 2131755082;

        public static int domain_tour_type_motorcycle = 2131755083;

        public static int domain_tour_type_roadtrip = 2131755084;

        public static int domain_tour_type_run = 2131755085;

        public static int domain_travel_bike = 2131755086;

        public static int domain_travel_bus = 2131755087;

        public static int domain_travel_car = 2131755088;

        public static int domain_travel_ferry = 2131755089;

        public static int domain_travel_jeep = 2131755090;

        public static int domain_travel_moped = 2131755091;

        public static int domain_travel_plane = 2131755092;

        public static int domain_travel_run = 2131755093;

        public static int domain_travel_train = 2131755094;

        public static int domain_travel_tram = 2131755095;

        public static int domain_travel_walk = 2131755096;

        public static int domain_visibility_private = 2131755097;

        public static int domain_visibility_public = 2131755098;

        public static int domain_visibility_unlisted = 2131755099;

        public static int domain_weather_clouds = 2131755100;

        public static int domain_weather_fog = 2131755101;

        public static int domain_weather_off = 2131755102;

        public static int domain_weather_rain = 2131755103;

        public static int domain_weather_snow = 2131755104;

        public static int domain_weather_storm = 2131755105;

        public static int feedback_button_label = 2131755111;

        public static int feedback_button_title = 2131755112;

        public static int feedback_context_android = 2131755113;

        public static int feedback_context_app_version = 2131755114;

        public static int feedback_context_browser = 2131755115;

        public static int feedback_context_device = 2131755116;

        public static int feedback_context_language = 2131755117;

        public static int feedback_context_page = 2131755118;

        public static int feedback_context_platform = 2131755119;

        public static int feedback_context_screen = 2131755120;

        public static int feedback_context_spot = 2131755121;

        public static int feedback_context_tour = 2131755122;

        public static int feedback_context_version = 2131755123;

        public static int feedback_dialog_invitation = 2131755124;

        public static int feedback_dialog_title = 2131755125;

        public static int feedback_form_account = 2131755126;

        public static int feedback_form_bug_label = 2131755127;

        public static int feedback_form_bug_placeholder = 2131755128;

        public static int feedback_form_bug_send = 2131755129;

        public static int feedback_form_context_label = 2131755130;

        public static int feedback_form_context_show = 2131755131;

        public static int feedback_form_failed = 2131755132;

        public static int feedback_form_idea_label = 2131755133;

        public static int feedback_form_idea_placeholder = 2131755134;

        public static int feedback_form_idea_send = 2131755135;

        public static int feedback_form_kind_label = 2131755136;

        public static int feedback_form_mail_answer = 2131755137;

        public static int feedback_form_mail_label = 2131755138;

        public static int feedback_form_mail_placeholder = 2131755139;

        public static int feedback_form_offline = 2131755140;

        public static int feedback_form_optional = 2131755141;

        public static int feedback_form_question_label = 2131755142;

        public static int feedback_form_question_placeholder = 2131755143;

        public static int feedback_form_question_placeholder_account = 2131755144;

        public static int feedback_form_question_send = 2131755145;

        public static int feedback_form_required = 2131755146;

        public static int feedback_form_sending = 2131755147;

        public static int feedback_form_sent = 2131755148;

        public static int feedback_form_sent_question = 2131755149;

        public static int feedback_form_subject_placeholder = 2131755150;

        public static int feedback_form_subject_placeholder_end = 2131755151;

        public static int feedback_form_too_short = 2131755152;

        public static int feedback_kind_bug = 2131755153;

        public static int feedback_kind_idea = 2131755154;

        public static int feedback_kind_question = 2131755155;

        public static int feedback_page_heading = 2131755156;

        public static int feedback_page_intro = 2131755157;

        public static int feedback_page_title = 2131755158;

        public static int feedback_spot_at = 2131755159;

        public static int feedback_spot_clock = 2131755160;

        public static int feedback_spot_end = 2131755161;

        public static int feedback_thanks_answer = 2131755162;

        public static int feedback_thanks_arrived = 2131755163;

        public static int feedback_thanks_bug = 2131755164;

        public static int feedback_thanks_idea = 2131755165;

        public static int feedback_thanks_question = 2131755166;

        public static int feedback_thanks_updates = 2131755167;

        public static int gcm_defaultSenderId = 2131755168;

        public static int google_api_key = 2131755172;

        public static int google_app_id = 2131755173;

        public static int google_crash_reporting_api_key = 2131755174;

        public static int google_storage_bucket = 2131755175;

        public static int player_attribution_all_sources = 2131755253;

        public static int player_attribution_aria = 2131755254;

        public static int player_attribution_dem = 2131755255;

        public static int player_attribution_imprint = 2131755256;

        public static int player_attribution_other = 2131755257;

        public static int player_attribution_preview = 2131755258;

        public static int player_attribution_privacy = 2131755259;

        public static int player_attribution_routes = 2131755260;

        public static int player_attribution_satellite = 2131755261;

        public static int player_attribution_title = 2131755262;

        public static int player_attribution_weather = 2131755263;

        public static int player_basemap_unavailable = 2131755264;

        public static int player_card_clock = 2131755265;

        public static int player_card_held = 2131755266;

        public static int player_card_held_touch = 2131755267;

        public static int player_card_sound_aria = 2131755268;

        public static int player_dock_feedback = 2131755269;

        public static int player_dock_fullscreen = 2131755270;

        public static int player_dock_fullscreen_exit = 2131755271;

        public static int player_dock_play = 2131755272;

        public static int player_dock_speed = 2131755273;

        public static int player_exit_aria = 2131755274;

        public static int player_exit_back = 2131755275;

        public static int player_exit_gallery = 2131755276;

        public static int player_exit_home = 2131755277;

        public static int player_exit_home_aria = 2131755278;

        public static int player_exit_profile = 2131755279;

        public static int player_exit_studio = 2131755280;

        public static int player_exit_tours = 2131755281;

        public static int player_finale_again = 2131755282;

        public static int player_finale_feedback = 2131755283;

        public static int player_finale_invite_lead_register = 2131755284;

        public static int player_finale_invite_lead_waitlist = 2131755285;

        public static int player_finale_invite_title = 2131755286;

        public static int player_finale_more_from = 2131755287;

        public static int player_finale_next_curated = 2131755288;

        public static int player_finale_register = 2131755289;

        public static int player_finale_waitlist = 2131755290;

        public static int player_gpu_lost_film = 2131755291;

        public static int player_gpu_lost_start = 2131755292;

        public static int player_gpu_reload = 2131755293;

        public static int player_gpu_restart_browser = 2131755294;

        public static int player_gpu_resume = 2131755295;

        public static int player_intro_imprint = 2131755296;

        public static int player_intro_legal_aria = 2131755297;

        public static int player_intro_privacy = 2131755298;

        public static int player_intro_start = 2131755299;

        public static int player_intro_start_at_time = 2131755300;

        public static int player_intro_translated = 2131755301;

        public static int player_intro_translated_from_de = 2131755302;

        public static int player_intro_translated_from_en = 2131755303;

        public static int player_options_done = 2131755304;

        public static int player_options_music = 2131755305;

        public static int player_options_music_desc = 2131755306;

        public static int player_options_music_follows = 2131755307;

        public static int player_options_report = 2131755308;

        public static int player_options_shortcuts = 2131755309;

        public static int player_options_shortcuts_desc = 2131755310;

        public static int player_options_sound = 2131755311;

        public static int player_options_sound_desc = 2131755312;

        public static int player_options_title = 2131755313;

        public static int player_options_weather = 2131755314;

        public static int player_options_weather_desc = 2131755315;

        public static int player_page_description = 2131755316;

        public static int player_page_og_image_alt = 2131755317;

        public static int player_page_tab_title = 2131755318;

        public static int player_page_title = 2131755319;

        public static int player_progress_announce = 2131755320;

        public static int player_progress_announce_shot = 2131755321;

        public static int player_progress_announce_stop = 2131755322;

        public static int player_progress_label = 2131755323;

        public static int player_progress_stop_item = 2131755324;

        public static int player_progress_stop_untitled = 2131755325;

        public static int player_progress_stops = 2131755326;

        public static int player_remote_not_found = 2131755327;

        public static int player_remote_processing = 2131755328;

        public static int player_remote_unknown_status = 2131755329;

        public static int player_remote_unplayable = 2131755330;

        public static int player_remote_unplayable_reason = 2131755331;

        public static int player_shortcuts_all = 2131755332;

        public static int player_shortcuts_close = 2131755333;

        public static int player_shortcuts_forward = 2131755334;

        public static int player_shortcuts_fullscreen = 2131755335;

        public static int player_shortcuts_hint_pause = 2131755336;

        public static int player_shortcuts_leave = 2131755337;

        public static int player_shortcuts_next = 2131755338;

        public static int player_shortcuts_overview = 2131755339;

        public static int player_shortcuts_pause = 2131755340;

        public static int player_shortcuts_photos = 2131755341;

        public static int player_shortcuts_play = 2131755342;

        public static int player_shortcuts_play_pause = 2131755343;

        public static int player_shortcuts_previous = 2131755344;

        public static int player_shortcuts_rewind = 2131755345;

        public static int player_shortcuts_sound = 2131755346;

        public static int player_shortcuts_sound_off = 2131755347;

        public static int player_shortcuts_sound_on = 2131755348;

        public static int player_shortcuts_space = 2131755349;

        public static int player_shortcuts_title = 2131755350;

        public static int player_shortcuts_view = 2131755351;

        public static int player_start_queued = 2131755352;

        public static int player_start_slow = 2131755353;

        public static int player_stations_list = 2131755354;

        public static int player_stations_next = 2131755355;

        public static int player_stations_prev = 2131755356;

        public static int player_stations_start_at = 2131755357;

        public static int player_telemetry_daytime = 2131755358;

        public static int player_telemetry_distance = 2131755359;

        public static int player_terrain_missing = 2131755360;

        public static int player_terrain_partial = 2131755361;

        public static int player_terrain_restored = 2131755362;

        public static int player_terrain_retry = 2131755363;

        public static int player_terrain_retrying = 2131755364;

        public static int project_id = 2131755365;

        public static int record_account_title = 2131755368;

        public static int record_bar_collapse_hint = 2131755369;

        public static int record_bar_open = 2131755370;

        public static int record_bar_recording = 2131755371;

        public static int record_bar_recording_plain = 2131755372;

        public static int record_camera_aspect = 2131755373;

        public static int record_camera_flash_auto = 2131755374;

        public static int record_camera_flash_off = 2131755375;

        public static int record_camera_flash_on = 2131755376;

        public static int record_camera_grid = 2131755377;

        public static int record_camera_level = 2131755378;

        public static int record_camera_mode_photo = 2131755379;

        public static int record_camera_mode_video = 2131755380;

        public static int record_camera_more = 2131755381;

        public static int record_camera_recording = 2131755382;

        public static int record_camera_shutter_photo = 2131755383;

        public static int record_camera_shutter_stop = 2131755384;

        public static int record_camera_shutter_video = 2131755385;

        public static int record_camera_switch_back = 2131755386;

        public static int record_camera_switch_front = 2131755387;

        public static int record_channel_imports = 2131755388;

        public static int record_channel_imports_hint = 2131755389;

        public static int record_channel_interrupted = 2131755390;

        public static int record_channel_interrupted_hint = 2131755391;

        public static int record_channel_recording = 2131755392;

        public static int record_channel_recording_hint = 2131755393;

        public static int record_channel_upload = 2131755394;

        public static int record_channel_upload_hint = 2131755395;

        public static int record_components_done = 2131755396;

        public static int record_components_edit = 2131755397;

        public static int record_components_locating = 2131755398;

        public static int record_components_video = 2131755399;

        public static int record_components_video_failed = 2131755400;

        public static int record_device_gallery_off = 2131755401;

        public static int record_device_gallery_on = 2131755402;

        public static int record_device_gallery_switch = 2131755403;

        public static int record_device_notifications = 2131755404;

        public static int record_device_notifications_off = 2131755405;

        public static int record_device_notifications_on = 2131755406;

        public static int record_device_title = 2131755407;

        public static int record_discover_title = 2131755408;

        public static int record_door_again_text = 2131755409;

        public static int record_door_again_title = 2131755410;

        public static int record_door_browse = 2131755411;

        public static int record_door_login = 2131755412;

        public static int record_door_register = 2131755413;

        public static int record_door_text = 2131755414;

        public static int record_door_title = 2131755415;

        public static int record_error_offline = 2131755416;

        public static int record_help_feedback = 2131755417;

        public static int record_help_feedback_sub = 2131755418;

        public static int record_help_news = 2131755419;

        public static int record_help_news_sub = 2131755420;

        public static int record_help_title = 2131755421;

        public static int record_help_version = 2131755422;

        public static int record_import_done = 2131755423;

        public static int record_import_error_empty = 2131755424;

        public static int record_import_error_gone = 2131755425;

        public static int record_import_error_not_gpx = 2131755426;

        public static int record_import_error_refused = 2131755427;

        public static int record_import_error_server = 2131755428;

        public static int record_import_error_unreadable = 2131755429;

        public static int record_import_error_untimed = 2131755430;

        public static int record_import_error_unverified = 2131755431;

        public static int record_import_failed = 2131755432;

        public static int record_import_hint = 2131755433;

        public static int record_import_intro = 2131755434;

        public static int record_import_leave_quit = 2131755435;

        public static int record_import_leave_stay = 2131755436;

        public static int record_import_leave_text = 2131755437;

        public static int record_import_leave_title = 2131755438;

        public static int record_import_login_first = 2131755439;

        public static int record_import_pick_gpx = 2131755440;

        public static int record_import_pick_media = 2131755441;

        public static int record_import_play = 2131755442;

        public static int record_import_step_create = 2131755443;

        public static int record_import_step_media = 2131755444;

        public static int record_import_step_process = 2131755445;

        public static int record_import_step_read = 2131755446;

        public static int record_import_step_upload = 2131755447;

        public static int record_import_submit = 2131755448;

        public static int record_import_title = 2131755449;

        public static int record_import_title_label = 2131755450;

        public static int record_import_to_tours = 2131755451;

        public static int record_interrupted_allow_location = 2131755452;

        public static int record_interrupted_finish = 2131755453;

        public static int record_interrupted_location_text = 2131755454;

        public static int record_interrupted_resume = 2131755455;

        public static int record_interrupted_text = 2131755456;

        public static int record_interrupted_title = 2131755457;

        public static int record_login_claim = 2131755458;

        public static int record_login_email = 2131755459;

        public static int record_login_failed = 2131755460;

        public static int record_login_forgot = 2131755461;

        public static int record_login_password = 2131755462;

        public static int record_login_revoked_title = 2131755463;

        public static int record_login_submit = 2131755464;

        public static int record_login_title = 2131755465;

        public static int record_map_attribution = 2131755466;

        public static int record_map_follow = 2131755467;

        public static int record_map_overview = 2131755468;

        public static int record_map_unavailable = 2131755469;

        public static int record_medium_delete = 2131755470;

        public static int record_medium_delete_text = 2131755471;

        public static int record_medium_delete_title = 2131755472;

        public static int record_medium_photo = 2131755473;

        public static int record_medium_title = 2131755474;

        public static int record_medium_title_hint = 2131755475;

        public static int record_nav_discover = 2131755476;

        public static int record_nav_profile = 2131755477;

        public static int record_nav_tours = 2131755478;

        public static int record_new_tour_auto_hint = 2131755479;

        public static int record_new_tour_hint = 2131755480;

        public static int record_new_tour_start = 2131755481;

        public static int record_new_tour_title = 2131755482;

        public static int record_news_all = 2131755483;

        public static int record_news_continue = 2131755484;

        public static int record_news_title = 2131755485;

        public static int record_notify_backfill_progress = 2131755486;

        public static int record_notify_backfill_start = 2131755487;

        public static int record_notify_discarded_title = 2131755488;

        public static int record_notify_recording_stats = 2131755489;

        public static int record_notify_recording_title = 2131755490;

        public static int record_notify_upload_progress = 2131755491;

        public static int record_notify_upload_start = 2131755492;

        public static int record_notify_upload_title = 2131755493;

        public static int record_onboarding_next = 2131755494;

        public static int record_onboarding_record_text = 2131755495;

        public static int record_onboarding_record_title = 2131755496;

        public static int record_onboarding_result_text = 2131755497;

        public static int record_onboarding_result_title = 2131755498;

        public static int record_onboarding_skip = 2131755499;

        public static int record_onboarding_start = 2131755500;

        public static int record_onboarding_watch_chain_photos = 2131755501;

        public static int record_onboarding_watch_chain_watch = 2131755502;

        public static int record_onboarding_watch_soon = 2131755503;

        public static int record_onboarding_watch_text = 2131755504;

        public static int record_onboarding_watch_title = 2131755505;

        public static int record_password_good = 2131755506;

        public static int record_password_hint_almost = 2131755507;

        public static int record_password_hint_common = 2131755508;

        public static int record_password_hint_longer = 2131755509;

        public static int record_password_hint_personal = 2131755510;

        public static int record_password_hint_repetition = 2131755511;

        public static int record_password_hint_sequence = 2131755512;

        public static int record_password_strong = 2131755513;

        public static int record_password_unusable = 2131755514;

        public static int record_password_usable = 2131755515;

        public static int record_password_weak = 2131755516;

        public static int record_permission_allow = 2131755517;

        public static int record_permission_gallery_denied = 2131755518;

        public static int record_permission_gallery_revoke = 2131755519;

        public static int record_permission_gallery_text = 2131755520;

        public static int record_permission_gallery_title = 2131755521;

        public static int record_permission_gallery_visibility = 2131755522;

        public static int record_permission_gallery_window = 2131755523;

        public static int record_permission_gps_action = 2131755524;

        public static int record_permission_gps_text = 2131755525;

        public static int record_permission_gps_title = 2131755526;

        public static int record_permission_later = 2131755527;

        public static int record_permission_location_background = 2131755528;

        public static int record_permission_location_denied = 2131755529;

        public static int record_permission_location_text = 2131755530;

        public static int record_permission_location_title = 2131755531;

        public static int record_permission_location_when = 2131755532;

        public static int record_permission_location_where = 2131755533;

        public static int record_permission_settings = 2131755534;

        public static int record_player_loading = 2131755535;

        public static int record_player_offline_text = 2131755536;

        public static int record_player_offline_title = 2131755537;

        public static int record_player_slow_text = 2131755538;

        public static int record_player_slow_title = 2131755539;

        public static int record_profile_autophotos_off = 2131755540;

        public static int record_profile_autophotos_on = 2131755541;

        public static int record_profile_autophotos_switch = 2131755542;

        public static int record_profile_feedback = 2131755543;

        public static int record_profile_help = 2131755544;

        public static int record_profile_logout = 2131755545;

        public static int record_profile_settings = 2131755546;

        public static int record_profile_version = 2131755547;

        public static int record_recording_active = 2131755548;

        public static int record_recording_collapse = 2131755549;

        public static int record_recording_discarded_back = 2131755550;

        public static int record_recording_discarded_text = 2131755551;

        public static int record_recording_discarded_title = 2131755552;

        public static int record_recording_km = 2131755553;

        public static int record_recording_medium_fallback = 2131755554;

        public static int record_recording_miles = 2131755555;

        public static int record_recording_none = 2131755556;

        public static int record_recording_photo = 2131755557;

        public static int record_recording_stop = 2131755558;

        public static int record_recording_stop_confirm_keep = 2131755559;

        public static int record_recording_stop_confirm_text = 2131755560;

        public static int record_recording_stop_confirm_title = 2131755561;

        public static int record_recording_stop_hold = 2131755562;

        public static int record_recording_video = 2131755563;

        public static int record_register_code = 2131755564;

        public static int record_register_code_hint = 2131755565;

        public static int record_register_code_ok = 2131755566;

        public static int record_register_failed = 2131755567;

        public static int record_register_password_hide = 2131755568;

        public static int record_register_password_show = 2131755569;

        public static int record_register_privacy = 2131755570;

        public static int record_register_privacy_link = 2131755571;

        public static int record_register_submit = 2131755572;

        public static int record_register_title = 2131755573;

        public static int record_register_waitlist = 2131755574;

        public static int record_register_waitlist_question = 2131755575;

        public static int record_servertour_backfill_accept = 2131755576;

        public static int record_servertour_backfill_decline = 2131755577;

        public static int record_servertour_backfill_failed = 2131755578;

        public static int record_servertour_backfill_running = 2131755579;

        public static int record_servertour_delete = 2131755580;

        public static int record_servertour_delete_failed = 2131755581;

        public static int record_servertour_delete_text = 2131755582;

        public static int record_servertour_delete_title = 2131755583;

        public static int record_servertour_description_hint = 2131755584;

        public static int record_servertour_load_failed = 2131755585;

        public static int record_servertour_photo_delete = 2131755586;

        public static int record_servertour_photo_delete_text = 2131755587;

        public static int record_servertour_photo_delete_title = 2131755588;

        public static int record_servertour_photo_hint = 2131755589;

        public static int record_servertour_play = 2131755590;

        public static int record_servertour_processing = 2131755591;

        public static int record_servertour_route = 2131755592;

        public static int record_servertour_title_failed = 2131755593;

        public static int record_servertour_untitled = 2131755594;

        public static int record_servertour_video_delete = 2131755595;

        public static int record_servertour_video_delete_title = 2131755596;

        public static int record_share_chooser = 2131755597;

        public static int record_share_locked = 2131755598;

        public static int record_share_private_hint = 2131755599;

        public static int record_share_public_hint = 2131755600;

        public static int record_share_send = 2131755601;

        public static int record_share_subject = 2131755602;

        public static int record_share_title = 2131755603;

        public static int record_share_unlisted_hint = 2131755604;

        public static int record_shortcut_discover_long = 2131755605;

        public static int record_shortcut_discover_short = 2131755606;

        public static int record_shortcut_open_long = 2131755607;

        public static int record_shortcut_open_short = 2131755608;

        public static int record_shortcut_record_long = 2131755609;

        public static int record_shortcut_record_short = 2131755610;

        public static int record_tour_delete = 2131755611;

        public static int record_tour_delete_text = 2131755612;

        public static int record_tour_delete_title = 2131755613;

        public static int record_tour_description_hint = 2131755614;

        public static int record_tour_medium_fallback = 2131755615;

        public static int record_tour_menu = 2131755616;

        public static int record_tour_name = 2131755617;

        public static int record_tour_play = 2131755618;

        public static int record_tour_route = 2131755619;

        public static int record_tour_share = 2131755620;

        public static int record_tour_stat_distance = 2131755621;

        public static int record_tour_stat_duration = 2131755622;

        public static int record_tour_stat_gain = 2131755623;

        public static int record_tour_untitled = 2131755624;

        public static int record_tour_upload_failed = 2131755625;

        public static int record_tour_upload_retry = 2131755626;

        public static int record_tour_upload_running = 2131755627;

        public static int record_tour_upload_waiting = 2131755628;

        public static int record_tours_add = 2131755629;

        public static int record_tours_add_gpx = 2131755630;

        public static int record_tours_add_hint = 2131755631;

        public static int record_tours_count_filtered = 2131755632;

        public static int record_tours_count_filtered_spoken = 2131755633;

        public static int record_tours_empty_hint = 2131755634;

        public static int record_tours_empty_title = 2131755635;

        public static int record_tours_filter = 2131755636;

        public static int record_tours_filter_country = 2131755637;

        public static int record_tours_filter_mode = 2131755638;

        public static int record_tours_filter_reset = 2131755639;

        public static int record_tours_filter_unplaced = 2131755640;

        public static int record_tours_no_match = 2131755641;

        public static int record_tours_no_match_hint = 2131755642;

        public static int record_tours_own_title = 2131755643;

        public static int record_tours_record = 2131755644;

        public static int record_tours_recording_running = 2131755645;

        public static int record_tours_server_failed = 2131755646;

        public static int record_tours_server_processing = 2131755647;

        public static int record_tours_sort = 2131755648;

        public static int record_tours_sort_longest = 2131755649;

        public static int record_tours_sort_newest = 2131755650;

        public static int record_tours_sort_oldest = 2131755651;

        public static int record_tours_sort_title = 2131755652;

        public static int record_tours_state_failed = 2131755653;

        public static int record_tours_state_recording = 2131755654;

        public static int record_tours_state_uploading = 2131755655;

        public static int record_tours_state_waiting = 2131755656;

        public static int record_tours_title = 2131755657;

        public static int record_tours_untitled = 2131755658;

        public static int record_update_available = 2131755659;

        public static int record_update_later = 2131755660;

        public static int record_update_loading = 2131755661;

        public static int record_update_open = 2131755662;

        public static int record_update_ready = 2131755663;

        public static int record_update_restart = 2131755664;

        public static int record_upload_error_interrupted = 2131755665;

        public static int record_upload_error_points = 2131755666;

        public static int record_upload_error_server = 2131755667;

        public static int record_upload_error_session = 2131755668;

        public static int record_upload_error_status = 2131755669;

        public static int record_upload_error_stuck = 2131755670;

        public static int record_verify_continue = 2131755671;

        public static int record_verify_correct = 2131755672;

        public static int record_verify_done = 2131755673;

        public static int record_verify_mail = 2131755674;

        public static int record_verify_resend = 2131755675;

        public static int record_verify_resend_sent = 2131755676;

        public static int record_verify_resend_wait = 2131755677;

        public static int record_verify_text = 2131755678;

        public static int record_verify_title = 2131755679;

        public static int record_verify_wait_text = 2131755680;

        public static int record_verify_wait_title = 2131755681;

        public static int record_watch_connect = 2131755682;

        public static int record_watch_connected = 2131755683;

        public static int record_watch_empty = 2131755684;

        public static int record_watch_later = 2131755685;

        public static int record_watch_more = 2131755686;

        public static int record_watch_none_text = 2131755687;

        public static int record_watch_none_title = 2131755688;

        public static int record_watch_text = 2131755689;

        public static int record_watch_title = 2131755690;

        public static int record_web_offline_text = 2131755691;

        public static int record_web_offline_title = 2131755692;

        public static int record_web_retry = 2131755693;

        public static int record_web_session_text = 2131755694;

        public static int record_web_session_title = 2131755695;

        public static int record_widget_description = 2131755696;

        public static int record_widget_idle = 2131755697;

        public static int record_widget_label = 2131755698;

        public static int record_widget_record = 2131755699;

        public static int shared_back = 2131755702;

        public static int shared_cancel = 2131755703;

        public static int shared_close = 2131755704;

        public static int shared_delete = 2131755705;

        public static int shared_invitation_hello = 2131755706;

        public static int shared_invitation_invited = 2131755707;

        public static int shared_language_tag = 2131755708;

        public static int shared_password_hide = 2131755709;

        public static int shared_password_hint_almost = 2131755710;

        public static int shared_password_hint_common = 2131755711;

        public static int shared_password_hint_longer = 2131755712;

        public static int shared_password_hint_personal = 2131755713;

        public static int shared_password_hint_repetition = 2131755714;

        public static int shared_password_hint_sequence = 2131755715;

        public static int shared_password_label_good = 2131755716;

        public static int shared_password_label_strong = 2131755717;

        public static int shared_password_label_unusable = 2131755718;

        public static int shared_password_label_usable = 2131755719;

        public static int shared_password_label_weak = 2131755720;

        public static int shared_password_show = 2131755721;

        public static int shared_report_close = 2131755722;

        public static int shared_report_email_label = 2131755723;

        public static int shared_report_error_failed = 2131755724;

        public static int shared_report_error_not_found = 2131755725;

        public static int shared_report_error_too_many = 2131755726;

        public static int shared_report_optional = 2131755727;

        public static int shared_report_reason_copyright = 2131755728;

        public static int shared_report_reason_explicit = 2131755729;

        public static int shared_report_reason_harassment = 2131755730;

        public static int shared_report_reason_other = 2131755731;

        public static int shared_report_reason_privacy = 2131755732;

        public static int shared_report_reason_spam = 2131755733;

        public static int shared_report_send = 2131755734;

        public static int shared_report_sent_text = 2131755735;

        public static int shared_report_sent_title = 2131755736;

        public static int shared_report_text_label = 2131755737;

        public static int shared_report_text_placeholder = 2131755738;

        public static int shared_report_title = 2131755739;

        public static int shared_save = 2131755740;

        public static int shared_share_copied = 2131755741;

        public static int shared_share_copy = 2131755742;

        public static int shared_share_manual = 2131755743;

        public static int shared_share_share = 2131755744;

        private string() {
        }
    }

    public static final class xml {

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int netz_sicherheit = 2131951619;

        public static int record_widget_info = 2131951620;

        private xml() {
        }
    }

    public static final class style {

        public static int Theme_Soldaria = 2131820846;

        private style() {
        }
    }
}

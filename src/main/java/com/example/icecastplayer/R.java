package com.example.icecastplayer;

/**
 * Resource constants linked to resources defined in the component's resources.
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int app_background = 2131099677;
        public static int app_on_background = 2131099678;
        public static int app_on_primary = 2131099679;
        public static int app_on_primary_container = 2131099680;
        public static int app_on_secondary = 2131099681;
        public static int app_on_secondary_container = 2131099682;
        public static int app_on_surface = 2131099683;
        public static int app_on_surface_variant = 2131099684;
        public static int app_primary = 2131099685;
        public static int app_primary_container = 2131099686;
        public static int app_secondary = 2131099687;
        public static int app_secondary_container = 2131099688;
        public static int app_surface = 2131099689;
        public static int app_surface_variant = 2131099690;
        public static int card_stroke = 2131099705;
        public static int hero_on_surface = 2131099763;
        public static int hero_subtitle = 2131099764;
        public static int ic_launcher_background = 2131099767;
        public static int seed = 2131100439;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_app_gradient = 2131230841;
        public static int bg_hero_card = 2131230842;
        public static int bg_panel = 2131230843;
        public static int bg_station_badge = 2131230844;
        public static int bg_station_card = 2131230845;
        public static int ic_exit = 2131230949;
        public static int ic_refresh = 2131230958;
        public static int joyfm_logo = 2131230961;
    }

    public static final class id {
        private id() {
        }

        public static int addStationButton = 2131361865;
        public static int adminButton = 2131361866;
        public static int adminContainer = 2131361867;
        public static int adminNextPageButton = 2131361868;
        public static int adminPaginationText = 2131361869;
        public static int adminPreviousPageButton = 2131361870;
        public static int adminStationList = 2131361871;
        public static int appSubtitle = 2131361881;
        public static int appTitle = 2131361882;
        public static int cardRoot = 2131361908;
        public static int closeLoginButton = 2131361926;
        public static int deleteStationButton = 2131361950;
        public static int editStationButton = 2131361980;
        public static int emptyStationsText = 2131361985;
        public static int exitButton = 2131361992;
        public static int groupText = 2131362073;
        public static int headerCard = 2131362077;
        public static int headerLogo = 2131362078;
        public static int helperText = 2131362080;
        public static int loadingIndicator = 2131362115;
        public static int loginButton = 2131362116;
        public static int loginContainer = 2131362117;
        public static int logoutButton = 2131362118;
        public static int nextStationPageButton = 2131362191;
        public static int noSearchResultsText = 2131362193;
        public static int nowPlayingCard = 2131362201;
        public static int nowPlayingGroup = 2131362202;
        public static int nowPlayingLabel = 2131362203;
        public static int nowPlayingTitle = 2131362204;
        public static int passwordInput = 2131362232;
        public static int passwordLayout = 2131362233;
        public static int permissionInfoCard = 2131362239;
        public static int permissionStatusText = 2131362240;
        public static int playerControls = 2131362242;
        public static int previousStationPageButton = 2131362247;
        public static int refreshButton = 2131362253;
        public static int resetStationsButton = 2131362255;
        public static int stationListenerCountText = 2131362320;
        public static int stationNameText = 2131362321;
        public static int stationPaginationText = 2131362322;
        public static int stationSearchInput = 2131362323;
        public static int stationSearchLayout = 2131362324;
        public static int stationStatusSwitch = 2131362325;
        public static int stationStatusText = 2131362326;
        public static int stationUrlText = 2131362327;
        public static int stationsLabel = 2131362328;
        public static int statusText = 2131362329;
        public static int streamList = 2131362332;
        public static int streamStatusBadgeText = 2131362333;
        public static int titleText = 2131362373;
        public static int usernameInput = 2131362395;
        public static int usernameLayout = 2131362396;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_admin = 2131558428;
        public static int activity_main = 2131558429;
        public static int item_admin_station = 2131558458;
        public static int item_stream = 2131558459;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int admin_listener_count = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int add_station = 2131820571;
        public static int admin_default_login_note = 2131820572;
        public static int admin_listener_count_disabled = 2131820573;
        public static int admin_listener_count_loading = 2131820574;
        public static int admin_listener_count_unavailable = 2131820575;
        public static int admin_login_failed = 2131820576;
        public static int admin_login_title = 2131820577;
        public static int admin_menu = 2131820578;
        public static int admin_password = 2131820579;
        public static int admin_subtitle = 2131820580;
        public static int admin_title = 2131820581;
        public static int admin_username = 2131820582;
        public static int allow_now = 2131820583;
        public static int app_name = 2131820585;
        public static int app_settings_opened = 2131820586;
        public static int app_subtitle = 2131820587;
        public static int back = 2131820589;
        public static int background_data_data_saver = 2131820590;
        public static int background_data_prompt_message = 2131820591;
        public static int background_data_prompt_title = 2131820592;
        public static int background_data_settings_opened = 2131820593;
        public static int background_data_unknown = 2131820594;
        public static int background_data_unrestricted = 2131820595;
        public static int battery_already_unrestricted = 2131820596;
        public static int battery_prompt_message = 2131820597;
        public static int battery_prompt_title = 2131820598;
        public static int battery_request_opened = 2131820599;
        public static int battery_unrestricted_off = 2131820600;
        public static int battery_unrestricted_on = 2131820601;
        public static int cancel = 2131820615;
        public static int delete = 2131820621;
        public static int delete_station_message = 2131820622;
        public static int delete_station_title = 2131820623;
        public static int downloading_update_message = 2131820624;
        public static int downloading_update_title = 2131820625;
        public static int edit = 2131820626;
        public static int edit_station = 2131820627;
        public static int exit = 2131820647;
        public static int failed_connect = 2131820703;
        public static int failed_load = 2131820704;
        public static int group_placeholder = 2131820705;
        public static int install_permission_message = 2131820708;
        public static int install_permission_opened = 2131820709;
        public static int install_permission_title = 2131820710;
        public static int installer_failed_open = 2131820711;
        public static int installer_opened = 2131820712;
        public static int latest_version = 2131820714;
        public static int loaded_count = 2131820715;
        public static int loading_streams = 2131820716;
        public static int login = 2131820717;
        public static int logout = 2131820718;
        public static int network_permission_ready = 2131820825;
        public static int next_page = 2131820826;
        public static int no_admin_stations = 2131820827;
        public static int no_streams = 2131820828;
        public static int not_now = 2131820829;
        public static int nothing_selected = 2131820830;
        public static int now_playing_label = 2131820831;
        public static int open_settings = 2131820832;
        public static int pagination_empty = 2131820833;
        public static int pagination_status = 2131820834;
        public static int permission_popup_notice = 2131820840;
        public static int permission_status_loading = 2131820841;
        public static int permission_summary_title = 2131820842;
        public static int previous_page = 2131820843;
        public static int ready_suffix = 2131820844;
        public static int refresh = 2131820845;
        public static int reloaded_suffix = 2131820846;
        public static int reset = 2131820847;
        public static int reset_default_stations = 2131820848;
        public static int reset_stations_message = 2131820849;
        public static int reset_stations_title = 2131820850;
        public static int retry = 2131820851;
        public static int save = 2131820852;
        public static int search_radio_helper = 2131820854;
        public static int search_radio_hint = 2131820855;
        public static int search_radio_no_results = 2131820856;
        public static int settings_not_available = 2131820860;
        public static int station_deleted = 2131820863;
        public static int station_disabled = 2131820864;
        public static int station_enabled = 2131820865;
        public static int station_enabled_switch = 2131820866;
        public static int station_manager = 2131820867;
        public static int station_manager_help = 2131820868;
        public static int station_name_hint = 2131820869;
        public static int station_name_required = 2131820870;
        public static int station_saved = 2131820871;
        public static int station_status_disabled = 2131820872;
        public static int station_status_online = 2131820873;
        public static int station_type_m3u = 2131820874;
        public static int station_url_helper = 2131820875;
        public static int station_url_hint = 2131820876;
        public static int station_url_required = 2131820877;
        public static int stations_label = 2131820878;
        public static int stations_reset = 2131820879;
        public static int status_buffering = 2131820881;
        public static int status_ended = 2131820894;
        public static int status_error = 2131820895;
        public static int status_paused = 2131820896;
        public static int status_playing = 2131820882;
        public static int status_ready_playing = 2131820883;
        public static int stream_offline_helper = 2131820884;
        public static int stream_status_checking = 2131820885;
        public static int stream_status_offline = 2131820886;
        public static int stream_status_online = 2131820887;
        public static int tap_to_pause_or_switch = 2131820888;
        public static int tap_to_play = 2131820889;
        public static int update_check_config_note = 2131820890;
        public static int update_download_failed_message = 2131820891;
        public static int update_download_failed_title = 2131820892;
        public static int update_now = 2131820893;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_IcecastPlayer = 2131886668;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;
    }
}

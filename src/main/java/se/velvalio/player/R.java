package se.velvalio.player;

public final class R {
    private R() {}

    public static final class animator {
        private animator() {}
        public static int btn_focus = 2130771968;
    }

    public static final class color {
        private color() {}
        public static int bg = 2130968578;
        public static int btn_on_volt_text = 2130968579;
        public static int btn_text = 2130968580;
        public static int line = 2130968590;
        public static int surface = 2130968596;
        public static int text = 2130968597;
        public static int text_muted = 2130968598;
        public static int text_secondary = 2130968599;
        public static int volt = 2130968600;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131099648;
        public static int btn_bg = 2131099649;
        public static int btn_icon_bg = 2131099650;
        public static int btn_on_volt_bg = 2131099651;
        public static int ic_archive = 2131099733;
        public static int ic_back = 2131099734;
        public static int ic_dot = 2131099741;
        public static int ic_download = 2131099742;
        public static int ic_fullscreen = 2131099743;
        public static int ic_home = 2131099744;
        public static int ic_info = 2131099745;
        public static int ic_launcher = 2131099746;
        public static int ic_lock = 2131099747;
        public static int ic_phone = 2131099748;
        public static int ic_play = 2131099749;
        public static int ic_qr = 2131099750;
        public static int ic_refresh = 2131099751;
        public static int ic_search = 2131099752;
        public static int ic_shield = 2131099753;
        public static int ic_star = 2131099754;
        public static int ic_star_filled = 2131099755;
        public static int ic_warning = 2131099756;
        public static int ic_watch = 2131099757;
        public static int ic_web = 2131099758;
        public static int input_bg = 2131099759;
        public static int pair_card_bg = 2131099773;
        public static int qr_fjarr = 2131099774;
        public static int update_bg = 2131099775;
    }

    public static final class font {
        private font() {}
        public static int archivo = 2131165184;
        public static int jetbrainsmono = 2131165185;
    }

    public static final class id {
        private id() {}
        public static int address = 2131230759;
        public static int archive = 2131230762;
        public static int archives_list = 2131230763;
        public static int archives_title = 2131230764;
        public static int back = 2131230766;
        public static int browse = 2131230769;
        public static int cursor = 2131230773;
        public static int favorites_list = 2131230827;
        public static int fullscreen = 2131230833;
        public static int fullscreen_container = 2131230834;
        public static int go = 2131230835;
        public static int home = 2131230837;
        public static int pair = 2131230856;
        public static int pair_address = 2131230857;
        public static int pair_card = 2131230858;
        public static int pair_code = 2131230859;
        public static int pair_qr = 2131230860;
        public static int pair_qr_text = 2131230861;
        public static int pair_size = 2131230862;
        public static int pair_toggle = 2131230863;
        public static int play = 2131230864;
        public static int play_detected = 2131230865;
        public static int player_view = 2131230866;
        public static int preload = 2131230868;
        public static int reload = 2131230869;
        public static int save_favorite = 2131230872;
        public static int shield = 2131230873;
        public static int status = 2131230875;
        public static int toolbar = 2131230896;
        public static int toolbar_row = 2131230897;
        public static int toolbar_row2 = 2131230898;
        public static int toolbar_row3 = 2131230899;
        public static int update_banner = 2131230900;
        public static int update_button = 2131230901;
        public static int update_text = 2131230902;
        public static int url = 2131230903;
        public static int version = 2131230904;
        public static int watch = 2131230907;
        public static int watches_list = 2131230908;
        public static int watches_title = 2131230909;
        public static int web_view = 2131230910;
    }

    public static final class layout {
        private layout() {}
        public static int activity_browser = 2131361792;
        public static int activity_main = 2131361793;
        public static int activity_player = 2131361794;
        public static int pair_card = 2131361823;
        public static int update_banner = 2131361824;
    }

    public static final class plurals {
        private plurals() {}
        public static int archive_count = 2131427328;
        public static int watch_no_video = 2131427331;
        public static int watch_site_header = 2131427332;
    }

    public static final class string {
        private string() {}
        public static int adblock_off_for = 2131492864;
        public static int adblock_on_for = 2131492865;
        public static int archive_button = 2131492867;
        public static int archive_choose_title = 2131492868;
        public static int archive_group = 2131492869;
        public static int archive_group_unnamed = 2131492870;
        public static int archive_header = 2131492871;
        public static int archive_none_found = 2131492872;
        public static int archive_open_page = 2131492873;
        public static int archive_pick_cancelled = 2131492874;
        public static int archive_pick_hint = 2131492875;
        public static int archive_pick_no_link = 2131492876;
        public static int archive_pick_no_list = 2131492877;
        public static int archive_reading = 2131492878;
        public static int archive_refresh = 2131492879;
        public static int archive_refreshing = 2131492880;
        public static int archive_remove = 2131492881;
        public static int archive_remove_title = 2131492882;
        public static int archive_save = 2131492883;
        public static int archive_save_message = 2131492884;
        public static int archive_save_title = 2131492885;
        public static int archive_saved = 2131492886;
        public static int archive_saved_list = 2131492887;
        public static int archive_searching = 2131492888;
        public static int archives_title = 2131492889;
        public static int cancel = 2131492897;
        public static int close = 2131492898;
        public static int consent_answered = 2131492899;
        public static int corner_hits = 2131492900;
        public static int dns_tip_message = 2131492901;
        public static int dns_tip_retry = 2131492902;
        public static int dns_tip_title = 2131492903;
        public static int dns_watch_error = 2131492904;
        public static int download_blocked = 2131492905;
        public static int drm_in_page = 2131492906;
        public static int favorite_remove = 2131492959;
        public static int favorite_remove_title = 2131492960;
        public static int favorite_save = 2131492961;
        public static int favorite_saved = 2131492962;
        public static int favorites_empty = 2131492963;
        public static int favorites_title = 2131492964;
        public static int immersive_hint = 2131492965;
        public static int loading_back_hint = 2131492966;
        public static int loading_in_page = 2131492967;
        public static int loading_refresh = 2131492968;
        public static int loading_starting = 2131492969;
        public static int main_tip = 2131492970;
        public static int nav_back = 2131492971;
        public static int nav_home = 2131492972;
        public static int no_page_video = 2131492973;
        public static int no_video = 2131492974;
        public static int pair_address = 2131492975;
        public static int pair_bigger = 2131492976;
        public static int pair_button = 2131492977;
        public static int pair_code_label = 2131492978;
        public static int pair_connected = 2131492979;
        public static int pair_dialog_code = 2131492980;
        public static int pair_dialog_title = 2131492981;
        public static int pair_no_network = 2131492982;
        public static int pair_qr_app = 2131492983;
        public static int pair_qr_desc = 2131492984;
        public static int pair_qr_web = 2131492985;
        public static int pair_show_app = 2131492986;
        public static int pair_show_web = 2131492987;
        public static int pair_title = 2131492988;
        public static int play_mode_page_last_time = 2131492989;
        public static int play_protected = 2131492990;
        public static int play_video = 2131492991;
        public static int player_error_dns = 2131492992;
        public static int player_error_http = 2131492993;
        public static int player_error_network = 2131492994;
        public static int player_error_other = 2131492995;
        public static int player_retry = 2131492996;
        public static int player_waiting_net = 2131492997;
        public static int playing_in_page = 2131492998;
        public static int preload_button = 2131492999;
        public static int redirect_blocked = 2131493000;
        public static int revive_checking = 2131493001;
        public static int search_no_video = 2131493002;
        public static int search_video = 2131493003;
        public static int searching_video = 2131493004;
        public static int searching_video_hint = 2131493005;
        public static int stream_ended = 2131493007;
        public static int stream_ended_button = 2131493008;
        public static int stream_ended_gone = 2131493009;
        public static int stream_refresh_failed = 2131493010;
        public static int stream_refreshed = 2131493011;
        public static int stream_refreshing = 2131493012;
        public static int trying_http = 2131493013;
        public static int unplayable_drm = 2131493014;
        public static int unplayable_format = 2131493015;
        public static int unplayable_here = 2131493016;
        public static int unplayable_in_page = 2131493017;
        public static int unplayable_never_started = 2131493018;
        public static int update_available = 2131493019;
        public static int update_button = 2131493020;
        public static int version_label = 2131493021;
        public static int video_found_hint = 2131493022;
        public static int watch_button = 2131493023;
        public static int watch_camera = 2131493024;
        public static int watch_check_now = 2131493025;
        public static int watch_checked = 2131493026;
        public static int watch_checking = 2131493027;
        public static int watch_checking_all = 2131493028;
        public static int watch_choose_title = 2131493029;
        public static int watch_error = 2131493030;
        public static int watch_header = 2131493031;
        public static int watch_info = 2131493032;
        public static int watch_info_cameras = 2131493033;
        public static int watch_info_existing = 2131493034;
        public static int watch_info_meta = 2131493035;
        public static int watch_info_none = 2131493036;
        public static int watch_info_open = 2131493037;
        public static int watch_info_seen = 2131493038;
        public static int watch_info_start = 2131493039;
        public static int watch_info_start_live = 2131493040;
        public static int watch_live = 2131493041;
        public static int watch_live_desc = 2131493042;
        public static int watch_new = 2131493043;
        public static int watch_new_more = 2131493044;
        public static int watch_new_toast = 2131493045;
        public static int watch_no_video = 2131493046;
        public static int watch_nothing = 2131493047;
        public static int watch_opening = 2131493048;
        public static int watch_own_word = 2131493049;
        public static int watch_remove = 2131493050;
        public static int watch_remove_title = 2131493051;
        public static int watch_start = 2131493052;
        public static int watch_started = 2131493053;
        public static int watch_suggestion = 2131493054;
        public static int watch_upcoming_desc = 2131493055;
        public static int watch_word_hint = 2131493056;
        public static int watch_word_title = 2131493057;
        public static int watches_title = 2131493058;
    }

    public static final class style {
        private style() {}
        public static int EnkelButton = 2131558400;
        public static int EnkelButton_Dialog = 2131558401;
        public static int EnkelButton_OnVolt = 2131558402;
        public static int EnkelDialog = 2131558403;
        public static int EnkelEditText = 2131558404;
        public static int EnkelIconButton = 2131558405;
        public static int Text = 2131558438;
        public static int Text_Body = 2131558439;
        public static int Text_Mono = 2131558440;
        public static int Text_Muted = 2131558441;
        public static int Text_Secondary = 2131558442;
        public static int Text_Section = 2131558443;
        public static int Text_Title = 2131558444;
        public static int Theme_Enkel = 2131558455;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 2131689472;
    }

}

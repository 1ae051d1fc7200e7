package co.ixtara.reader;

public final class R {
    private R() {
    }

    public static final class anim {

        public static final int fade_in = 2130772001;
        public static final int fade_out = 2130772002;
        public static final int move_in_left = 2130772018;
        public static final int move_in_right = 2130772019;
        public static final int move_out_right = 2130772020;

        private anim() {
        }
    }

    public static final class attr {
        public static final int image = 2130969308;
        public static final int text = 2130969922;

        private attr() {
        }
    }

    public static final class color {
        public static final int background = 2131099691;

        public static final int black_ = 2131099696;
        public static final int brand = 2131099697;

        public static final int clicked_brand = 2131099717;
        public static final int clicked_white = 2131099718;

        public static final int dark_grey = 2131099747;

        public static final int disabled_brand = 2131099793;

        public static final int fixed_accent_brown = 2131099804;

        public static final int fixed_accent_green = 2131099805;
        public static final int fixed_accent_light_brand = 2131099806;
        public static final int fixed_always_dark_gray = 2131099807;
        public static final int fixed_black_ = 2131099808;
        public static final int fixed_brand = 2131099809;

        public static final int fixed_dark_grey = 2131099810;
        public static final int fixed_light_brand = 2131099811;
        public static final int fixed_light_grey = 2131099812;
        public static final int fixed_med_grey = 2131099813;

        public static final int fixed_transparent_cover_bg_dark = 2131099814;
        public static final int fixed_white = 2131099815;

        public static final int light_brand = 2131099832;
        public static final int light_grey = 2131099833;
        public static final int med_grey = 2131100433;
        public static final int page_indicator = 2131100492;

        public static final int toolbar = 2131100515;
        public static final int transeparent_bg_player = 2131100518;
        public static final int transeparent_profile = 2131100519;
        public static final int transparent_black = 2131100520;

        public static final int transparent_cover_bg = 2131100521;
        public static final int transparent_separator = 2131100522;
        public static final int white = 2131100563;

        private color() {
        }
    }

    public static final class dimen {
        public static final int book_cover_height = 2131165266;
        public static final int book_cover_width = 2131165267;

        public static final int cover_corner_radius = 2131165297;
        public static final int devices_list_scrolling_height = 2131165349;
        public static final int devices_list_width = 2131165350;
        public static final int item_padding_10 = 2131165410;
        public static final int item_padding_20 = 2131165411;

        public static final int item_padding_5 = 2131165412;

        public static final int main_books_cover_radius = 2131165804;
        public static final int main_books_cover_radius_4 = 2131165805;

        public static final int mixer_image_size = 2131165843;

        public static final int popup_width = 2131166057;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ab_back = 2131230760;

        public static final int ab_bookmark = 2131230761;
        public static final int ab_notes = 2131230762;
        public static final int ab_search = 2131230763;
        public static final int ab_sounds = 2131230764;
        public static final int ab_toc = 2131230765;
        public static final int animation_0 = 2131230848;

        public static final int animation_1 = 2131230849;
        public static final int animation_10 = 2131230850;
        public static final int animation_2 = 2131230851;
        public static final int animation_3 = 2131230852;
        public static final int animation_4 = 2131230853;
        public static final int animation_5 = 2131230854;
        public static final int animation_6 = 2131230855;
        public static final int animation_7 = 2131230856;
        public static final int animation_8 = 2131230857;
        public static final int animation_9 = 2131230858;
        public static final int arrow_down = 2131230870;
        public static final int black_bg = 2131230879;
        public static final int brand_boarder_button = 2131230883;
        public static final int brand_button = 2131230885;

        public static final int brown_background = 2131230886;
        public static final int brown_background_boarder = 2131230887;
        public static final int button = 2131230896;
        public static final int cancel_button = 2131230899;
        public static final int circle = 2131230903;
        public static final int circle_button = 2131230904;

        public static final int click_feedback_darker = 2131230905;
        public static final int close = 2131230908;
        public static final int context_menu_head = 2131230949;
        public static final int custom_progressbar = 2131230955;
        public static final int dark_background = 2131230956;

        public static final int dark_background_boarder = 2131230957;
        public static final int flip = 2131231058;
        public static final int green_background = 2131231074;
        public static final int green_background_boarder = 2131231075;
        public static final int green_bg = 2131231076;
        public static final int hightlight_blue = 2131231078;

        public static final int hightlight_green = 2131231079;

        public static final int hightlight_orange = 2131231080;
        public static final int hightlight_yellow = 2131231081;
        public static final int ic_arrow_forward = 2131231088;

        public static final int ic_audio_alarm = 2131231089;
        public static final int ic_audio_bookmark = 2131231090;
        public static final int ic_audio_toc = 2131231091;
        public static final int ic_audio_volume = 2131231092;
        public static final int ic_brightness_down = 2131231095;
        public static final int ic_bwd = 2131231096;
        public static final int ic_bwd_30 = 2131231097;
        public static final int ic_chevron_left_white_24dp = 2131231106;

        public static final int ic_chevron_right_white_24dp = 2131231107;
        public static final int ic_close_white_24dp = 2131231110;
        public static final int ic_context_menu_back = 2131231114;
        public static final int ic_context_menu_front = 2131231115;
        public static final int ic_context_menu_pointer = 2131231116;
        public static final int ic_decrement_size = 2131231120;
        public static final int ic_fab = 2131231126;
        public static final int ic_filled_bookmark = 2131231127;

        public static final int ic_format_size_white_24dp = 2131231128;
        public static final int ic_fwd = 2131231129;
        public static final int ic_increment_size = 2131231133;
        public static final int ic_justified = 2131231134;
        public static final int ic_keyboard_arrow_left_white_24dp = 2131231135;
        public static final int ic_large_spacing = 2131231137;
        public static final int ic_link_white_24dp = 2131231139;
        public static final int ic_med_spacing = 2131231145;

        public static final int ic_next_chapter = 2131231150;
        public static final int ic_page_settings = 2131231154;
        public static final int ic_play = 2131231158;
        public static final int ic_player_close = 2131231159;
        public static final int ic_player_expand = 2131231160;
        public static final int ic_player_play = 2131231161;
        public static final int ic_player_volume = 2131231162;
        public static final int ic_prev_chapter = 2131231163;

        public static final int ic_read = 2131231170;
        public static final int ic_reader_more = 2131231171;
        public static final int ic_save = 2131231174;

        public static final int ic_saved = 2131231175;
        public static final int ic_scroll_horizontal = 2131231176;
        public static final int ic_scroll_vertical = 2131231177;
        public static final int ic_search_white_24dp = 2131231179;
        public static final int ic_share_white_24dp = 2131231181;
        public static final int ic_small_spacing = 2131231182;
        public static final int ic_stop_point = 2131231188;

        public static final int ic_sync_brand_left = 2131231189;
        public static final int ic_sync_brand_right = 2131231190;
        public static final int ic_sync_brown_left = 2131231191;
        public static final int ic_sync_brown_right = 2131231192;
        public static final int ic_sync_green_left = 2131231193;
        public static final int ic_sync_green_right = 2131231194;
        public static final int ic_sync_light_brand_left = 2131231195;

        public static final int ic_sync_light_brand_right = 2131231196;
        public static final int ic_toc_white_24dp = 2131231199;
        public static final int ic_undo_brand = 2131231200;

        public static final int ic_undo_brand_left = 2131231201;
        public static final int ic_undo_brown = 2131231202;
        public static final int ic_undo_brown_left = 2131231203;
        public static final int ic_undo_green = 2131231204;
        public static final int ic_undo_green_left = 2131231205;

        public static final int ic_undo_light_brand = 2131231206;
        public static final int ic_undo_light_brand_left = 2131231207;
        public static final int ic_unjustified = 2131231208;
        public static final int icon_close = 2131231210;

        public static final int icon_pause = 2131231212;
        public static final int left_menu_settings = 2131231218;
        public static final int light_background = 2131231220;
        public static final int light_background_boarder = 2131231221;

        public static final int light_gray_boarder = 2131231222;
        public static final int magnifier_boarder = 2131231246;
        public static final int more_menu_bg_large = 2131231259;
        public static final int more_menu_bg_medium = 2131231260;
        public static final int more_menu_bg_small = 2131231261;

        public static final int options_menu = 2131231315;
        public static final int page_flip_background = 2131231316;
        public static final int page_flip_image_background = 2131231317;
        public static final int page_indicator = 2131231318;

        public static final int progressbar_holo = 2131231330;
        public static final int progressbar_holo_empty = 2131231331;

        public static final int progressbar_indeterminate_holo1 = 2131231332;

        public static final int progressbar_indeterminate_holo2 = 2131231333;

        public static final int progressbar_indeterminate_holo3 = 2131231334;

        public static final int progressbar_indeterminate_holo4 = 2131231335;

        public static final int progressbar_indeterminate_holo5 = 2131231336;

        public static final int progressbar_indeterminate_holo6 = 2131231337;

        public static final int progressbar_indeterminate_holo7 = 2131231338;

        public static final int progressbar_indeterminate_holo8 = 2131231339;
        public static final int reader_context_menu_button = 2131231347;
        public static final int reader_controls_bg = 2131231348;

        public static final int reader_menu = 2131231349;
        public static final int reader_style_menu_bg = 2131231350;

        public static final int red_scrubber_progress = 2131231351;
        public static final int rounded_corners_gray = 2131231358;

        public static final int rounded_corners_reader_dialog = 2131231359;
        public static final int rounded_reader_menu = 2131231362;
        public static final int rr_pink_out_line = 2131231363;

        public static final int rr_progress_drawable = 2131231364;
        public static final int rr_progress_indeterminate_horizontal = 2131231365;
        public static final int rr_toggle_widget_background = 2131231366;

        public static final int seek_line = 2131231367;

        public static final int seek_thumb = 2131231368;
        public static final int sepia_bg = 2131231370;
        public static final int style_hand_btn = 2131231378;
        public static final int volume_high = 2131231414;

        public static final int volume_low = 2131231415;
        public static final int white_bg = 2131231416;
        public static final int white_circle_button = 2131231418;
        public static final int yr_bottom_sheet_top = 2131231426;

        public static final int yr_red_scrubber_progress_redirection = 2131231427;

        private drawable() {
        }
    }

    public static final class font {

        public static final int bold = 2131296256;

        public static final int light = 2131296257;

        public static final int numbers = 2131296258;
        public static final int regular = 2131296259;

        private font() {
        }
    }

    public static final class id {
        public static final int ab_ambient_sound = 2131361808;

        public static final int ab_bookmark = 2131361809;
        public static final int ab_font_settings = 2131361810;
        public static final int ab_settings = 2131361811;
        public static final int action_ambient_sound = 2131361865;

        public static final int action_book_details = 2131361873;
        public static final int action_download_book = 2131361878;
        public static final int action_layout_10pt = 2131361881;
        public static final int action_layout_11pt = 2131361882;
        public static final int action_layout_12pt = 2131361883;
        public static final int action_layout_13pt = 2131361884;
        public static final int action_layout_14pt = 2131361885;
        public static final int action_layout_15pt = 2131361886;
        public static final int action_layout_16pt = 2131361887;
        public static final int action_layout_6pt = 2131361888;
        public static final int action_layout_7pt = 2131361889;
        public static final int action_layout_8pt = 2131361890;
        public static final int action_layout_9pt = 2131361891;
        public static final int action_more = 2131361898;
        public static final int action_notes_and_marks = 2131361899;
        public static final int action_save = 2131361900;
        public static final int action_save_icon = 2131361901;
        public static final int action_save_label = 2131361902;
        public static final int action_settings = 2131361904;
        public static final int action_share = 2131361905;
        public static final int action_toc = 2131361907;
        public static final int action_toggle_bookmarks = 2131361908;
        public static final int action_toggle_note = 2131361909;
        public static final int animation_0 = 2131361933;

        public static final int animation_1 = 2131361934;
        public static final int animation_10 = 2131361935;
        public static final int animation_2 = 2131361936;
        public static final int animation_3 = 2131361937;
        public static final int animation_4 = 2131361938;
        public static final int animation_5 = 2131361939;
        public static final int animation_6 = 2131361940;
        public static final int animation_7 = 2131361941;
        public static final int animation_8 = 2131361942;
        public static final int animation_9 = 2131361943;
        public static final int background = 2131361970;
        public static final int book_cover = 2131362001;

        public static final int book_download_progress = 2131362003;

        public static final int book_mark_icon = 2131362011;
        public static final int book_navigation_bar = 2131362012;
        public static final int brightness = 2131362036;
        public static final int brightness_opacity = 2131362037;
        public static final int brightness_seek_bar = 2131362038;
        public static final int bwd_seconds_button = 2131362061;

        public static final int bwd_time_text = 2131362063;
        public static final int cancel = 2131362067;

        public static final int card_view_book_cover = 2131362071;

        public static final int chapter_name = 2131362090;
        public static final int close = 2131362104;
        public static final int close_timer = 2131362106;
        public static final int close_timer_check = 2131362107;
        public static final int collapse = 2131362111;

        public static final int confirm = 2131362133;
        public static final int context_menu_addNoteButton = 2131362150;
        public static final int context_menu_changeColorButton = 2131362151;
        public static final int context_menu_closeColorButton = 2131362152;

        public static final int context_menu_colorBlueButton = 2131362153;
        public static final int context_menu_colorGreenButton = 2131362154;
        public static final int context_menu_colorOrangeButton = 2131362155;
        public static final int context_menu_colorYellowButton = 2131362156;
        public static final int context_menu_deleteMarkButton = 2131362157;
        public static final int context_menu_searchButton = 2131362158;
        public static final int context_menu_shareButton = 2131362159;
        public static final int cover = 2131362184;

        public static final int cover_bg = 2131362185;
        public static final int cover_bg_2 = 2131362186;

        public static final int current_chapter = 2131362195;

        public static final int current_duration_label = 2131362196;

        public static final int decrement_size_button = 2131362213;

        public static final int docNameText = 2131362253;
        public static final int download_button = 2131362313;

        public static final int download_desc = 2131362314;
        public static final int download_layout = 2131362315;

        public static final int download_offline_progress = 2131362316;
        public static final int download_size = 2131362317;
        public static final int edit_text = 2131362336;
        public static final int eight_mins = 2131362338;

        public static final int empty_hint = 2131362350;
        public static final int enableProgress = 2131362354;
        public static final int enable_progress_info = 2131362355;

        public static final int enable_progress_title = 2131362356;
        public static final int end_of_chapter = 2131362359;

        public static final int expandable_layout = 2131362421;
        public static final int fifteen_mins = 2131362427;

        public static final int focus = 2131362455;
        public static final int focus_radio_button = 2131362456;

        public static final int font_size_label = 2131362457;
        public static final int font_type_label = 2131362458;

        public static final int footer_color = 2131362459;
        public static final int fragmentContainer = 2131362462;

        public static final int fragment_reader_ixtaraProgressBar = 2131362465;

        public static final int fwd_seconds_button = 2131362473;

        public static final int fwd_time_text = 2131362475;
        public static final int horizontal_scroll = 2131362506;

        public static final int image = 2131362522;

        public static final int imageView = 2131362523;
        public static final int image_display_layout = 2131362528;
        public static final int increment_size_button = 2131362537;

        public static final int isKeepAwakeUsed = 2131362562;

        public static final int isProgressEnabled = 2131362566;

        public static final int isVolumeUsed = 2131362569;
        public static final int justified = 2131362576;

        public static final int keepAwake = 2131362577;
        public static final int keepAwake_info = 2131362578;

        public static final int keepAwake_title = 2131362579;
        public static final int label = 2131362581;
        public static final int large_space = 2131362590;
        public static final int layout = 2131362594;

        public static final int layout1 = 2131362595;
        public static final int layoutButton = 2131362596;
        public static final int linkButton = 2131362615;
        public static final int list = 2131362616;
        public static final int loading_progress = 2131362619;
        public static final int lowerButtons = 2131362630;
        public static final int mainBar = 2131362636;
        public static final int media_player_buttons = 2131362678;
        public static final int medium_space = 2131362679;
        public static final int miniplayer = 2131362688;
        public static final int mixer_layout = 2131362697;
        public static final int more = 2131362711;

        public static final int more_menu = 2131362712;
        public static final int negative_button = 2131362749;
        public static final int next_button = 2131362757;
        public static final int notes_bookmarks_color_icon = 2131362769;
        public static final int notes_bookmarks_detail_text = 2131362770;
        public static final int notes_bookmarks_header_text = 2131362771;
        public static final int notes_bookmarks_icon = 2131362772;
        public static final int notes_bookmarks_location = 2131362773;
        public static final int notes_list = 2131362774;
        public static final int offer = 2131362783;
        public static final int outlineButton = 2131362823;
        public static final int pageNumber = 2131362833;
        public static final int pageSlider = 2131362834;
        public static final int page_context_menu = 2131362835;

        public static final int page_context_menu_back = 2131362836;
        public static final int page_context_menu_front = 2131362837;
        public static final int page_context_menu_pointerBack = 2131362838;

        public static final int page_context_menu_pointerFront = 2131362839;
        public static final int page_infoTextLinearLayout = 2131362840;
        public static final int page_mainTextView = 2131362841;

        public static final int page_noteHolderRelativeLayout = 2131362842;
        public static final int page_number = 2131362843;

        public static final int page_number_info = 2131362844;

        public static final int page_number_title = 2131362845;
        public static final int page_number_tv = 2131362846;

        public static final int page_progressTextView = 2131362847;
        public static final int page_slider = 2131362848;

        public static final int page_timeTextView = 2131362849;
        public static final int pager = 2131362850;
        public static final int pager_title_strip = 2131362851;
        public static final int pages = 2131362852;
        public static final int pdf_fragment = 2131362873;
        public static final int pdf_frame = 2131362874;

        public static final int percentage = 2131362877;

        public static final int play_button = 2131362888;

        public static final int play_progress = 2131362890;

        public static final int player_close = 2131362891;

        public static final int player_footer = 2131362892;
        public static final int player_footer_color = 2131362893;
        public static final int player_play_toggle = 2131362894;

        public static final int player_skip_time = 2131362895;
        public static final int player_skip_time_info = 2131362896;

        public static final int player_skip_time_title = 2131362897;
        public static final int player_speedup = 2131362898;

        public static final int player_volume = 2131362899;
        public static final int positive_button = 2131362903;
        public static final int previous_button = 2131362906;
        public static final int progress = 2131362917;
        public static final int progressBar = 2131362918;
        public static final int progress_footer = 2131362921;
        public static final int reader = 2131362945;
        public static final int reader_animation = 2131362946;

        public static final int reader_animation_info = 2131362947;
        public static final int reader_animation_title = 2131362948;

        public static final int reader_style_front = 2131362949;
        public static final int reader_text = 2131362950;
        public static final int redo = 2131362952;
        public static final int relax = 2131362959;

        public static final int relax_radio_button = 2131362960;

        public static final int remaining_pages_tv = 2131362962;
        public static final int remaining_time = 2131362963;
        public static final int search = 2131363010;
        public static final int searchBack = 2131363011;
        public static final int searchBar = 2131363012;
        public static final int searchButton = 2131363013;
        public static final int searchClose = 2131363014;

        public static final int searchForward = 2131363016;
        public static final int searchProgress = 2131363017;
        public static final int searchText = 2131363018;
        public static final int search_bar = 2131363020;

        public static final int search_location = 2131363025;
        public static final int search_result = 2131363028;
        public static final int sec_10 = 2131363032;

        public static final int sec_15 = 2131363033;
        public static final int sec_30 = 2131363034;
        public static final int sec_60 = 2131363035;
        public static final int sec_90 = 2131363036;
        public static final int seekBar_text = 2131363038;
        public static final int seekbar = 2131363040;

        public static final int seek_bar = 2131363039;
        public static final int settings_change_font = 2131363055;
        public static final int settings_dialog = 2131363056;
        public static final int settings_fragment_scroll_holder = 2131363057;

        public static final int settings_mode_black_selected = 2131363059;
        public static final int settings_mode_brown = 2131363060;

        public static final int settings_mode_brown_selected = 2131363061;
        public static final int settings_mode_dark = 2131363062;

        public static final int settings_mode_green = 2131363063;
        public static final int settings_mode_green_selected = 2131363064;

        public static final int settings_mode_light = 2131363065;
        public static final int settings_mode_white_selected = 2131363066;
        public static final int sixty_mins = 2131363089;

        public static final int skip_list = 2131363091;
        public static final int small_space = 2131363095;
        public static final int sounds_switch = 2131363105;

        public static final int speed_clicked = 2131363109;
        public static final int speedup = 2131363110;
        public static final int speedup_1_25x = 2131363111;

        public static final int speedup_1_5x = 2131363112;
        public static final int speedup_1x = 2131363113;
        public static final int speedup_2x = 2131363114;
        public static final int speedup_75x = 2131363115;
        public static final int speedup_bg = 2131363116;
        public static final int speedup_icon = 2131363117;

        public static final int stop = 2131363143;
        public static final int switch_title = 2131363194;
        public static final int switcher = 2131363195;
        public static final int syn_audio = 2131363196;

        public static final int table_of_content_chapter_location = 2131363199;
        public static final int table_of_content_chapter_title = 2131363200;
        public static final int test_image_view = 2131363222;
        public static final int theme = 2131363245;

        public static final int thirty_mins = 2131363248;
        public static final int timer_container = 2131363257;
        public static final int timer_icon = 2131363258;
        public static final int timer_text = 2131363259;
        public static final int timer_view = 2131363260;
        public static final int title = 2131363261;
        public static final int toc = 2131363266;
        public static final int toc_text = 2131363267;
        public static final int toggle = 2131363268;
        public static final int tool_bar_cover_bg = 2131363270;
        public static final int toolbar = 2131363271;
        public static final int toolbar_container = 2131363272;

        public static final int toolbar_title = 2131363273;
        public static final int toolbar_transeparent = 2131363274;
        public static final int total_duration_label = 2131363280;
        public static final int undo = 2131363303;
        public static final int unjustified = 2131363305;
        public static final int vertical_scroll = 2131363324;

        public static final int view_image_closeButton = 2131363328;

        public static final int view_image_touchImageView = 2131363329;
        public static final int volumeUsed = 2131363340;
        public static final int volume_Keys_info = 2131363341;

        public static final int volume_Keys_title = 2131363342;
        public static final int volume_icon = 2131363343;

        public static final int volume_seek_bar = 2131363344;
        public static final int volume_view = 2131363345;
        public static final int webview = 2131363349;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_reader = 2131558437;

        public static final int activity_settings = 2131558439;
        public static final int activity_web_dictionary = 2131558441;
        public static final int ambient_sound_list_expanded = 2131558445;

        public static final int ambient_sounds_list_parent_layout = 2131558446;
        public static final int audio_volume_controller_reader = 2131558451;
        public static final int document_activity = 2131558497;

        public static final int fragment_mixer_dialog = 2131558534;
        public static final int fragment_note_bookmarks = 2131558535;
        public static final int fragment_page_flip_dialog = 2131558536;
        public static final int fragment_pages_options_dialog = 2131558537;
        public static final int fragment_pdf_reader = 2131558540;
        public static final int fragment_reader = 2131558554;
        public static final int fragment_reader_settings = 2131558555;

        public static final int fragment_search_results = 2131558558;

        public static final int fragment_skip_time_dialog = 2131558564;

        public static final int fragment_table_of_content = 2131558570;
        public static final int fragment_view_image = 2131558573;
        public static final int mini_player_layout = 2131558628;
        public static final int moreover = 2131558629;
        public static final int notes_and_marks_row_list = 2131558663;
        public static final int page_flip_item = 2131558682;
        public static final int pages_footer = 2131558683;

        public static final int reader_add_note_dialog = 2131558689;
        public static final int reader_page = 2131558690;
        public static final int rr_audio_sleep_timer = 2131558693;
        public static final int search_result_row_list = 2131558694;
        public static final int sounder_mixer_item = 2131558700;
        public static final int style_control = 2131558703;
        public static final int table_of_content_row_list = 2131558706;
        public static final int tabs_layout = 2131558707;
        public static final int toolbar = 2131558709;
        public static final int yr_audio_volume_controller = 2131558732;
        public static final int yr_player_fragment_2 = 2131558733;

        private layout() {
        }
    }

    public static final class menu {

        public static final int epub_reader_menu_2 = 2131689474;
        public static final int layout_menu = 2131689476;
        public static final int pdf_reader_menu = 2131689480;

        private menu() {
        }
    }

    public static final class string {
        public static final int _00_00 = 2131886081;
        public static final int add = 2131886113;
        public static final int add_note = 2131886116;
        public static final int ambient_desc = 2131886125;
        public static final int ambient_size = 2131886126;
        public static final int ambient_sounds = 2131886127;
        public static final int ambient_sounds_swith = 2131886128;
        public static final int and = 2131886129;
        public static final int animation_0 = 2131886133;
        public static final int animation_1 = 2131886134;
        public static final int animation_10 = 2131886135;
        public static final int animation_2 = 2131886136;
        public static final int animation_3 = 2131886137;
        public static final int animation_4 = 2131886138;
        public static final int animation_5 = 2131886139;
        public static final int animation_6 = 2131886140;
        public static final int animation_7 = 2131886141;
        public static final int animation_8 = 2131886142;
        public static final int animation_9 = 2131886143;
        public static final int animation_style = 2131886144;
        public static final int app_name = 2131886145;
        public static final int book_details = 2131886160;
        public static final int book_search = 2131886166;
        public static final int bookmark = 2131886167;
        public static final int bookmarks = 2131886168;
        public static final int brightness = 2131886176;
        public static final int brown = 2131886177;
        public static final int can_not_do_search_toast = 2131886188;
        public static final int cancel = 2131886189;
        public static final int cannot_open_document = 2131886190;
        public static final int cannot_open_document_Reason = 2131886191;
        public static final int chapter = 2131886194;
        public static final int close = 2131886204;
        public static final int confirm = 2131886250;
        public static final int dark = 2131886273;

        public static final int delete_note_or_mark = 2131886284;

        public static final int dictionary_search = 2131886293;
        public static final int dismiss = 2131886298;
        public static final int download = 2131886300;
        public static final int download_book = 2131886301;

        public static final int eight_min = 2131886311;

        public static final int eight_minutes = 2131886312;
        public static final int eight_seconds_timer = 2131886313;
        public static final int end_of_chapter = 2131886320;

        public static final int enter_password = 2131886327;
        public static final int error = 2131886329;
        public static final int error_loading_image = 2131886333;
        public static final int fifteen_mins = 2131886417;
        public static final int fifteen_minutes = 2131886418;

        public static final int fifteen_sec = 2131886419;
        public static final int file_management = 2131886420;
        public static final int file_management_desc = 2131886421;
        public static final int focus = 2131886429;
        public static final int font_size = 2131886430;
        public static final int font_type = 2131886431;
        public static final int for_end_of_chapter = 2131886432;
        public static final int from = 2131886444;
        public static final int green = 2131886546;
        public static final int highlight = 2131886551;

        public static final int highlights = 2131886552;
        public static final int hour = 2131886553;
        public static final int hours = 2131886555;
        public static final int internet_search = 2131886560;
        public static final int justification = 2131886562;
        public static final int keep_awake_info = 2131886563;

        public static final int keep_awake_title = 2131886564;
        public static final int less_than_one_minute = 2131886573;
        public static final int light = 2131886575;
        public static final int line_spacing = 2131886576;
        public static final int minute = 2131886636;

        public static final int minutes = 2131886637;
        public static final int more = 2131886639;

        public static final int ninety_sec = 2131886716;
        public static final int no_further_occurrences_found = 2131886722;
        public static final int no_marks_and_notes = 2131886724;

        public static final int no_search_results = 2131886726;
        public static final int not_supported = 2131886728;
        public static final int note = 2131886729;
        public static final int notes = 2131886730;

        public static final int notes_and_marks = 2131886731;
        public static final int ok = 2131886738;
        public static final int okay = 2131886739;

        public static final int one_page = 2131886744;

        public static final int page = 2131886749;
        public static final int page_number = 2131886750;
        public static final int page_number_info = 2131886751;
        public static final int pages = 2131886752;
        public static final int pause = 2131886762;
        public static final int play = 2131886777;

        public static final int please_wait2 = 2131886780;
        public static final int position = 2131886782;
        public static final int progress_bar_info = 2131886785;

        public static final int progress_bar_key = 2131886786;
        public static final int reader_animation_info = 2131886805;
        public static final int relax = 2131886813;

        public static final int remaining = 2131886814;
        public static final int save = 2131886827;
        public static final int save_on_shelf = 2131886831;
        public static final int saved = 2131886834;

        public static final int saved_on_shelf = 2131886835;
        public static final int scroll_direction = 2131886837;
        public static final int search = 2131886838;

        public static final int searching_ = 2131886843;
        public static final int settings = 2131886852;
        public static final int share = 2131886855;
        public static final int short_query = 2131886862;
        public static final int sixty_mins = 2131886867;
        public static final int sixty_minutes = 2131886868;
        public static final int sixty_sec = 2131886869;
        public static final int skip_time = 2131886870;
        public static final int skip_time_info = 2131886871;
        public static final int sleep_timert = 2131886872;
        public static final int speed1 = 2131886874;
        public static final int speed1_25 = 2131886875;
        public static final int speed1_5 = 2131886876;
        public static final int speed2x = 2131886877;
        public static final int stop = 2131886881;

        public static final int sync_dialog_message_1 = 2131886908;
        public static final int sync_dialog_message_2 = 2131886909;

        public static final int sync_dialog_title = 2131886910;
        public static final int table_of_content = 2131886912;

        public static final int table_of_contents = 2131886913;
        public static final int ten_sec = 2131886915;
        public static final int text_not_found = 2131886917;

        public static final int theme = 2131886918;

        public static final int thirty_mins = 2131886920;
        public static final int thirty_minutes = 2131886921;

        public static final int thirty_sec = 2131886922;
        public static final int timer_finished = 2131886926;

        public static final int toast_note_deleted_successfully = 2131886930;
        public static final int two_hours = 2131886938;
        public static final int two_minutes = 2131886939;
        public static final int two_pages = 2131886940;

        public static final int unable_to_load_book = 2131886949;
        public static final int view_page_number = 2131886956;
        public static final int view_percentage = 2131886957;
        public static final int volume_info = 2131886958;

        public static final int volume_title = 2131886959;
        public static final int wikipedia_search = 2131886965;

        private string() {
        }
    }

    public static final class style {

        public static final int ActionButtonOverflow = 2131951616;
        public static final int AlertDialogCustom = 2131951619;
        public static final int DarkTheme = 2131951910;

        public static final int LightTheme = 2131951999;
        public static final int NoDividerNumberPicker = 2131952020;
        public static final int OverlayActionBar = 2131952021;
        public static final int Widget_BottomNavigationView = 2131952539;

        private style() {
        }
    }

    public static final class styleable {
        public static final int PageFlipItemView_image = 0;
        public static final int PageFlipItemView_text = 1;
        public static final int[] PageFlipItemView = {2130969308, 2130969922};

        private styleable() {
        }
    }
}

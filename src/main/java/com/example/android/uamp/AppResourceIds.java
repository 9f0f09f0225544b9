/*
 * Holds fixed int identifiers as named constants in three static holders, with nothing computed at
 * run time. Each value is a literal, so callers refer to an entry by name and the compiler copies
 * the number into their code. Within each holder the values rise in declaration order and never
 * repeat. The three holders occupy separate numeric ranges that do not overlap. There are no
 * methods and no shared state, so there is no call order to respect.
 */
package com.example.android.uamp;

/**
 * Declared final and given only static members, so it serves purely as a namespace and nothing
 * here reads or writes instance state.
 */
public final class AppResourceIds {
    /**
     * Private and empty so no code outside the class can create an instance; every member is
     * reached statically instead.
     */
    private AppResourceIds() {
    }

    /**
     * Values here run from 2131230726 up to 2131231244, rising in declaration order but with many
     * unused numbers in between, so the holder cannot be treated as a dense table indexed by
     * offset.
     */
    public static final class DrawableIds {
        /**
         * Each field is a static final int with a literal initializer, which makes it a
         * compile-time constant: callers inline the number, so changing a value here does not
         * reach already compiled callers until they are rebuilt, and the fields are valid as
         * switch case labels.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_material_anim = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
        public static final int abc_btn_colored_material = 2131230733;
        public static final int abc_btn_default_mtrl_shape = 2131230734;
        public static final int abc_btn_radio_material = 2131230735;
        public static final int abc_btn_radio_material_anim = 2131230736;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;
        public static final int abc_cab_background_internal_bg = 2131230741;
        public static final int abc_cab_background_top_material = 2131230742;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230743;
        public static final int abc_control_background_material = 2131230744;
        public static final int abc_dialog_material_background = 2131230745;
        public static final int abc_edit_text_material = 2131230746;
        public static final int abc_ic_ab_back_material = 2131230747;
        /**
         * A gap sits just above: 2131230747 is followed by 2131230749, so adding one to
         * abc_ic_ab_back_material does not give this entry; look ids up by name, never by
         * arithmetic on a neighbour.
         */
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
        public static final int abc_ic_clear_material = 2131230750;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
        public static final int abc_ic_go_search_api_material = 2131230752;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_overflow_material = 2131230755;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
        public static final int abc_ic_search_api_material = 2131230759;
        public static final int abc_ic_star_black_16dp = 2131230760;
        public static final int abc_ic_star_black_36dp = 2131230761;
        public static final int abc_ic_star_black_48dp = 2131230762;
        public static final int abc_ic_star_half_black_16dp = 2131230763;
        public static final int abc_ic_star_half_black_36dp = 2131230764;
        public static final int abc_ic_star_half_black_48dp = 2131230765;
        public static final int abc_ic_voice_search_api_material = 2131230766;
        public static final int abc_item_background_holo_dark = 2131230767;
        public static final int abc_item_background_holo_light = 2131230768;
        public static final int abc_list_divider_material = 2131230769;
        public static final int abc_list_divider_mtrl_alpha = 2131230770;
        public static final int abc_list_focused_holo = 2131230771;
        public static final int abc_list_longpressed_holo = 2131230772;
        public static final int abc_list_pressed_holo_dark = 2131230773;
        public static final int abc_list_pressed_holo_light = 2131230774;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230775;
        public static final int abc_list_selector_background_transition_holo_light = 2131230776;
        public static final int abc_list_selector_disabled_holo_dark = 2131230777;
        public static final int abc_list_selector_disabled_holo_light = 2131230778;
        public static final int abc_list_selector_holo_dark = 2131230779;
        public static final int abc_list_selector_holo_light = 2131230780;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;
        public static final int abc_popup_background_mtrl_mult = 2131230782;
        public static final int abc_ratingbar_indicator_material = 2131230783;
        public static final int abc_ratingbar_material = 2131230784;
        public static final int abc_ratingbar_small_material = 2131230785;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230790;
        public static final int abc_seekbar_thumb_material = 2131230791;
        public static final int abc_seekbar_tick_mark_material = 2131230792;
        public static final int abc_seekbar_track_material = 2131230793;
        public static final int abc_spinner_mtrl_am_alpha = 2131230794;
        public static final int abc_spinner_textfield_background_material = 2131230795;
        public static final int abc_switch_thumb_material = 2131230796;
        public static final int abc_switch_track_mtrl_alpha = 2131230797;
        public static final int abc_tab_indicator_material = 2131230798;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230799;
        public static final int abc_text_cursor_material = 2131230800;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230802;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230806;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230807;
        public static final int abc_textfield_default_mtrl_alpha = 2131230808;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;
        public static final int abc_textfield_search_material = 2131230811;
        /**
         * Ends the run of abc_ entries; the next value, 2131230856, lies 44 numbers further on.
         */
        public static final int abc_vector_test = 2131230812;
        /**
         * In this btn_ group 2131230858 and 2131230861 are absent, so the eight entries span ten
         * numbers.
         */
        public static final int btn_checkbox_checked_mtrl = 2131230856;
        public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230857;
        public static final int btn_checkbox_unchecked_mtrl = 2131230859;
        public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230860;
        public static final int btn_radio_off_mtrl = 2131230862;
        public static final int btn_radio_off_to_on_mtrl_animation = 2131230863;
        public static final int btn_radio_on_mtrl = 2131230864;
        public static final int btn_radio_on_to_off_mtrl_animation = 2131230865;
        /**
         * The two fullscreen_ values, 2131230954 and 2131230956, are not adjacent, so neither can
         * be derived from the other.
         */
        public static final int fullscreen_bg_gradient = 2131230954;
        public static final int fullscreen_toolbar_bg_gradient = 2131230956;
        /**
         * The ic_ entries below are spread thinly from 2131231006 to 2131231091, each with its own
         * literal; only a few pairs, such as ic_star_off and ic_star_on, are consecutive.
         */
        public static final int ic_default_art = 2131231006;
        public static final int ic_launcher = 2131231033;
        public static final int ic_notification = 2131231049;
        public static final int ic_pause_black_36dp = 2131231057;
        public static final int ic_play_arrow_black_36dp = 2131231065;
        public static final int ic_skip_next_white_24dp = 2131231083;
        public static final int ic_skip_next_white_48dp = 2131231084;
        public static final int ic_skip_previous_white_24dp = 2131231086;
        public static final int ic_skip_previous_white_48dp = 2131231087;
        public static final int ic_star_off = 2131231090;
        public static final int ic_star_on = 2131231091;
        /**
         * From here twelve notification entries take the consecutive values 2131231205 through
         * 2131231216, one per line in declaration order.
         */
        public static final int notification_action_background = 2131231205;
        public static final int notification_bg = 2131231206;
        public static final int notification_bg_low = 2131231207;
        public static final int notification_bg_low_normal = 2131231208;
        public static final int notification_bg_low_pressed = 2131231209;
        public static final int notification_bg_normal = 2131231210;
        public static final int notification_bg_normal_pressed = 2131231211;
        public static final int notification_icon_background = 2131231212;
        public static final int notification_template_icon_bg = 2131231213;
        public static final int notification_template_icon_low_bg = 2131231214;
        public static final int notification_tile_bg = 2131231215;
        public static final int notify_panel_notification_icon_bg = 2131231216;
        /**
         * The two tooltip_ entries are consecutive, 2131231238 and 2131231239.
         */
        public static final int tooltip_frame_dark = 2131231238;
        public static final int tooltip_frame_light = 2131231239;
        /**
         * The last four entries fill 2131231241 to 2131231244; the final one is the largest value
         * in this holder and still far below the smallest value in StringIds, 2131820544.
         */
        public static final int uamp_ic_pause_white_24dp = 2131231241;
        public static final int uamp_ic_pause_white_48dp = 2131231242;
        public static final int uamp_ic_play_arrow_white_24dp = 2131231243;
        public static final int uamp_ic_play_arrow_white_48dp = 2131231244;
    }

    /**
     * Values here rise from 2131820544 to 2131821301 in declaration order, entirely above the
     * DrawableIds range and below MiscIds, so a number from one holder never equals one from
     * another.
     */
    public static final class StringIds {
        /**
         * The first 27 entries, all abc_ names, take the consecutive values 2131820544 through
         * 2131820570 with no gaps.
         */
        public static final int abc_action_bar_home_description = 2131820544;
        public static final int abc_action_bar_up_description = 2131820545;
        public static final int abc_action_menu_overflow_description = 2131820546;
        public static final int abc_action_mode_done = 2131820547;
        public static final int abc_activity_chooser_view_see_all = 2131820548;
        public static final int abc_activitychooserview_choose_application = 2131820549;
        public static final int abc_capital_off = 2131820550;
        public static final int abc_capital_on = 2131820551;
        public static final int abc_menu_alt_shortcut_label = 2131820552;
        public static final int abc_menu_ctrl_shortcut_label = 2131820553;
        public static final int abc_menu_delete_shortcut_label = 2131820554;
        public static final int abc_menu_enter_shortcut_label = 2131820555;
        public static final int abc_menu_function_shortcut_label = 2131820556;
        public static final int abc_menu_meta_shortcut_label = 2131820557;
        public static final int abc_menu_shift_shortcut_label = 2131820558;
        public static final int abc_menu_space_shortcut_label = 2131820559;
        public static final int abc_menu_sym_shortcut_label = 2131820560;
        public static final int abc_prepend_shortcut_label = 2131820561;
        public static final int abc_search_hint = 2131820562;
        public static final int abc_searchview_description_clear = 2131820563;
        public static final int abc_searchview_description_query = 2131820564;
        public static final int abc_searchview_description_search = 2131820565;
        public static final int abc_searchview_description_submit = 2131820566;
        public static final int abc_searchview_description_voice = 2131820567;
        public static final int abc_shareactionprovider_share_with = 2131820568;
        public static final int abc_shareactionprovider_share_with_application = 2131820569;
        public static final int abc_toolbar_collapse_description = 2131820570;
        /**
         * After the abc_ run the numbering jumps from 2131820570 to 2131820599, and larger gaps
         * follow, so the remaining entries are not contiguous.
         */
        public static final int background_image_str = 2131820599;
        /**
         * These three share a prefix and take the consecutive values 2131820696 to 2131820698.
         */
        public static final int currently_playing_artist = 2131820696;
        public static final int currently_playing_extra_info = 2131820697;
        public static final int currently_playing_song = 2131820698;
        public static final int error_no_metadata = 2131820832;
        public static final int favorite = 2131820901;
        /**
         * The four label_ entries fill 2131820966 to 2131820969 in a row.
         */
        public static final int label_next = 2131820966;
        public static final int label_pause = 2131820967;
        public static final int label_play = 2131820968;
        public static final int label_previous = 2131820969;
        public static final int music_player = 2131821167;
        public static final int play_pause = 2131821210;
        public static final int search_menu_title = 2131821256;
        /**
         * skip_next and skip_prev are adjacent numbers, 2131821287 and 2131821288, and the last
         * two entries are likewise adjacent at 2131821300 and 2131821301.
         */
        public static final int skip_next = 2131821287;
        public static final int skip_prev = 2131821288;
        public static final int status_bar_notification_info_overflow = 2131821300;
        public static final int stop_casting = 2131821301;
    }

    /**
     * Holds a single constant whose value, 2132017152, is above every value in the other two
     * holders.
     */
    public static final class MiscIds {
        public static final int allowed_media_browser_callers = 2132017152;
    }
}

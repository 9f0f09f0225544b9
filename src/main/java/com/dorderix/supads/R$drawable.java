/*
 * Maps drawable resource names to the int IDs that Android resource calls take, with one public
 * static final int per drawable and no methods or other state. Callers pass a field such as
 * R$drawable.supads_ic_close wherever a drawable resource ID is expected, and the framework
 * resolves that number against the resource table packaged with the app. Each value is a
 * compile-time constant, so javac copies the number into every class that reads it, and those
 * classes keep the old number until they are recompiled themselves. Fields run in alphabetical
 * order of name, not in order of value, so neighbouring lines can hold far-apart numbers.
 */
package com.dorderix.supads;

/**
 * The class holds only static constants and is final, so it is read through its name and cannot be
 * subclassed. Each number has to agree with the resource table built alongside it: a number that
 * points at another entry silently yields the wrong drawable, and one with no entry makes
 * Resources.getDrawable throw Resources.NotFoundException. Because the fields are compile-time
 * constants, they can also serve as case labels in a switch over a resource ID.
 */
public final class R$drawable {
	/**
	 * Values follow Android's 0xPPTTEEEE resource ID layout. For 0x7f080006 the top byte 0x7f is
	 * the package ID, the next byte 0x08 is the type ID, and the low 16 bits 0x0006 are the entry
	 * index within that type.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
	public static final int abc_action_bar_item_background_material = 0x7f080007;
	public static final int abc_btn_borderless_material = 0x7f080008;
	public static final int abc_btn_check_material = 0x7f080009;
	/**
	 * Entry indexes are not all one apart: 0x7f080009 is followed by 0x7f08000b, and 0x7f080011
	 * follows 0x7f08000f. So one ID can never be worked out by adding an offset to another; each
	 * drawable has to be named through its own field.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000b;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000c;
	public static final int abc_btn_colored_material = 0x7f08000d;
	public static final int abc_btn_default_mtrl_shape = 0x7f08000e;
	public static final int abc_btn_radio_material = 0x7f08000f;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080011;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080012;
	/**
	 * The two switch frames are separate constants, 0x7f080013 and 0x7f080014. This class does
	 * nothing to tie them into a sequence, so code that steps through frames must list the fields
	 * itself.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080013;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080014;
	public static final int abc_cab_background_internal_bg = 0x7f080015;
	public static final int abc_cab_background_top_material = 0x7f080016;
	public static final int abc_cab_background_top_mtrl_alpha = 0x7f080017;
	public static final int abc_control_background_material = 0x7f080018;
	public static final int abc_dialog_material_background = 0x7f080019;
	public static final int abc_edit_text_material = 0x7f08001a;
	public static final int abc_ic_ab_back_material = 0x7f08001b;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;
	public static final int abc_ic_clear_material = 0x7f08001e;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;
	public static final int abc_ic_go_search_api_material = 0x7f080020;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;
	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;
	public static final int abc_ic_menu_overflow_material = 0x7f080023;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;
	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;
	public static final int abc_ic_search_api_material = 0x7f080027;
	/**
	 * The 16dp, 36dp and 48dp star variants are three unrelated ints, here 0x7f080028 to
	 * 0x7f08002a. This class offers no lookup by size, so choosing a size means naming the
	 * matching field.
	 */
	public static final int abc_ic_star_black_16dp = 0x7f080028;
	public static final int abc_ic_star_black_36dp = 0x7f080029;
	public static final int abc_ic_star_black_48dp = 0x7f08002a;
	public static final int abc_ic_star_half_black_16dp = 0x7f08002b;
	public static final int abc_ic_star_half_black_36dp = 0x7f08002c;
	public static final int abc_ic_star_half_black_48dp = 0x7f08002d;
	public static final int abc_ic_voice_search_api_material = 0x7f08002e;
	public static final int abc_item_background_holo_dark = 0x7f08002f;
	public static final int abc_item_background_holo_light = 0x7f080030;
	public static final int abc_list_divider_material = 0x7f080031;
	public static final int abc_list_divider_mtrl_alpha = 0x7f080032;
	public static final int abc_list_focused_holo = 0x7f080033;
	public static final int abc_list_longpressed_holo = 0x7f080034;
	public static final int abc_list_pressed_holo_dark = 0x7f080035;
	public static final int abc_list_pressed_holo_light = 0x7f080036;
	/**
	 * The dark and light list selector variants come in pairs with adjacent IDs, dark first
	 * (0x7f080037 then 0x7f080038). The pairing shows only in the names and numbers; nothing here
	 * links them.
	 */
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f080039;
	public static final int abc_list_selector_disabled_holo_light = 0x7f08003a;
	public static final int abc_list_selector_holo_dark = 0x7f08003b;
	public static final int abc_list_selector_holo_light = 0x7f08003c;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003d;
	public static final int abc_popup_background_mtrl_mult = 0x7f08003e;
	public static final int abc_ratingbar_indicator_material = 0x7f08003f;
	public static final int abc_ratingbar_material = 0x7f080040;
	public static final int abc_ratingbar_small_material = 0x7f080041;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080042;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080043;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080044;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080045;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f080046;
	public static final int abc_seekbar_thumb_material = 0x7f080047;
	public static final int abc_seekbar_tick_mark_material = 0x7f080048;
	public static final int abc_seekbar_track_material = 0x7f080049;
	public static final int abc_spinner_mtrl_am_alpha = 0x7f08004a;
	public static final int abc_spinner_textfield_background_material = 0x7f08004b;
	public static final int abc_switch_thumb_material = 0x7f08004c;
	public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;
	public static final int abc_tab_indicator_material = 0x7f08004e;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;
	public static final int abc_text_cursor_material = 0x7f080050;
	public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080051;
	public static final int abc_text_select_handle_left_mtrl_light = 0x7f080052;
	public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080053;
	public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080054;
	public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080055;
	public static final int abc_text_select_handle_right_mtrl_light = 0x7f080056;
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f080057;
	public static final int abc_textfield_default_mtrl_alpha = 0x7f080058;
	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080059;
	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005a;
	public static final int abc_textfield_search_material = 0x7f08005b;
	/**
	 * abc_vector_test at 0x7f08005c is the last and highest of the abc_ entries, which run from
	 * 0x7f080006 upward in name order.
	 */
	public static final int abc_vector_test = 0x7f08005c;
	/**
	 * Name order puts bg_round_blue (0x7f080243) directly after abc_vector_test (0x7f08005c),
	 * while live_loading_anim (0x7f080241), further down the file, is numerically smaller than
	 * both bg_round_ values. A field's place in the file therefore says nothing about its number.
	 */
	public static final int bg_round_blue = 0x7f080243;
	public static final int bg_round_white = 0x7f080244;
	/**
	 * The gdt_ pause and play icons are adjacent IDs, 0x7f0802c2 and 0x7f0802c3. They sit
	 * numerically just after the ttdownloader_ run and just before tt_ad_logo at 0x7f0802c4.
	 */
	public static final int gdt_ic_express_pause = 0x7f0802c2;
	public static final int gdt_ic_express_play = 0x7f0802c3;
	/**
	 * These two ic_launcher_ fields have 0x06 in the type byte, while every other field in this
	 * class has 0x08. So sorting or grouping these values by type byte would separate them from
	 * the rest of the class.
	 */
	public static final int ic_launcher_background = 0x7f060059;
	public static final int ic_launcher_foreground = 0x7f06005a;
	/**
	 * live_loading_anim and live_loading_background (0x7f080241 and 0x7f080242) directly precede
	 * bg_round_blue and bg_round_white (0x7f080243 and 0x7f080244) in numeric order. The supads_
	 * entries then continue from 0x7f080245.
	 */
	public static final int live_loading_anim = 0x7f080241;
	public static final int live_loading_background = 0x7f080242;
	/**
	 * The eleven notification_ fields and notify_panel_notification_icon_bg form one unbroken run
	 * from 0x7f0801e5 to 0x7f0801f0, each value one above the previous line's.
	 */
	public static final int notification_action_background = 0x7f0801e5;
	public static final int notification_bg = 0x7f0801e6;
	public static final int notification_bg_low = 0x7f0801e7;
	public static final int notification_bg_low_normal = 0x7f0801e8;
	public static final int notification_bg_low_pressed = 0x7f0801e9;
	public static final int notification_bg_normal = 0x7f0801ea;
	public static final int notification_bg_normal_pressed = 0x7f0801eb;
	public static final int notification_icon_background = 0x7f0801ec;
	public static final int notification_template_icon_bg = 0x7f0801ed;
	public static final int notification_template_icon_low_bg = 0x7f0801ee;
	public static final int notification_tile_bg = 0x7f0801ef;
	public static final int notify_panel_notification_icon_bg = 0x7f0801f0;
	/**
	 * supads_check_agree_pp_ua_selector at 0x7f080245 opens a run of supads_ IDs that climbs by
	 * one per line up to supads_ic_del_account at 0x7f08025d. The run is broken only by the four
	 * supads_ic_exchange_ fields.
	 */
	public static final int supads_check_agree_pp_ua_selector = 0x7f080245;
	/**
	 * The comment header exists as a base drawable plus seven suffixed variants: bird, dots,
	 * niuniu, noya, rain, show and snowy. supads_round_button_5star further down carries the same
	 * seven suffixes on its own eight IDs. The two sets are matched only by name; no table in this
	 * class pairs a header with its button.
	 */
	public static final int supads_comment_header = 0x7f080246;
	public static final int supads_comment_header_bird = 0x7f080247;
	public static final int supads_comment_header_dots = 0x7f080248;
	public static final int supads_comment_header_niuniu = 0x7f080249;
	public static final int supads_comment_header_noya = 0x7f08024a;
	public static final int supads_comment_header_rain = 0x7f08024b;
	public static final int supads_comment_header_show = 0x7f08024c;
	public static final int supads_comment_header_snowy = 0x7f08024d;
	public static final int supads_edittext_bottom_line = 0x7f08024e;
	public static final int supads_enjoy_vip_open = 0x7f08024f;
	public static final int supads_ic_about = 0x7f080250;
	public static final int supads_ic_adscore = 0x7f080251;
	public static final int supads_ic_backward = 0x7f080252;
	public static final int supads_ic_check_circle = 0x7f080253;
	/**
	 * The blue check circle has separate checked (0x7f080254) and unchecked (0x7f080255) IDs.
	 * Showing a state change therefore means swapping one int for the other, since neither
	 * constant carries a state.
	 */
	public static final int supads_ic_check_circle_blue_checked = 0x7f080254;
	public static final int supads_ic_check_circle_blue_unchecked = 0x7f080255;
	public static final int supads_ic_check_circle_green = 0x7f080256;
	public static final int supads_ic_close = 0x7f080257;
	public static final int supads_ic_close_circle = 0x7f080258;
	public static final int supads_ic_comment = 0x7f080259;
	public static final int supads_ic_crown = 0x7f08025a;
	public static final int supads_ic_crown_black_16 = 0x7f08025b;
	public static final int supads_ic_crown_gold_16 = 0x7f08025c;
	public static final int supads_ic_del_account = 0x7f08025d;
	/**
	 * The four supads_ic_exchange_ fields hold 0x7f08032c to 0x7f08032f, the highest values in the
	 * class, above tt_white_slide_up at 0x7f08032b. In the file they sit between
	 * supads_ic_del_account (0x7f08025d) and supads_ic_feedback (0x7f08025e), whose numbers are
	 * consecutive with each other.
	 */
	public static final int supads_ic_exchange_1 = 0x7f08032c;
	public static final int supads_ic_exchange_2 = 0x7f08032d;
	public static final int supads_ic_exchange_3 = 0x7f08032e;
	public static final int supads_ic_exchange_4 = 0x7f08032f;
	public static final int supads_ic_feedback = 0x7f08025e;
	public static final int supads_ic_permission = 0x7f08025f;
	public static final int supads_ic_personalize = 0x7f080260;
	public static final int supads_ic_pp = 0x7f080261;
	public static final int supads_ic_sdk_collect = 0x7f080262;
	public static final int supads_ic_ua = 0x7f080263;
	public static final int supads_ic_user = 0x7f080264;
	public static final int supads_ic_user_collect = 0x7f080265;
	public static final int supads_ic_vertical_block = 0x7f080266;
	public static final int supads_ic_wxpay = 0x7f080267;
	/**
	 * The avatar and header images come in pairs with adjacent IDs, 0x7f080268 and 0x7f080269 for
	 * the avatar, then 0x7f08026a and 0x7f08026b for the header. The suffixes fit and 2 are part
	 * of the names and carry no meaning in this class.
	 */
	public static final int supads_image_account_avatar = 0x7f080268;
	public static final int supads_image_account_fit_avatar = 0x7f080269;
	public static final int supads_image_account_header = 0x7f08026a;
	public static final int supads_image_account_header2 = 0x7f08026b;
	public static final int supads_image_vip_right_items = 0x7f08026c;
	public static final int supads_pic_vipicon = 0x7f08026d;
	public static final int supads_radio_vip_selector = 0x7f08026e;
	/**
	 * These eight 5star buttons occupy 0x7f08026f through 0x7f080276, in the same suffix order as
	 * the comment headers at 0x7f080246 through 0x7f08024d. Both sets are consecutive, and each
	 * button's ID is exactly 0x29 above its header's. For example, supads_round_button_5star_bird
	 * is 0x7f080270 and supads_comment_header_bird is 0x7f080247. Nothing in this class ensures
	 * that offset, so code should not rely on it.
	 */
	public static final int supads_round_button_5star = 0x7f08026f;
	public static final int supads_round_button_5star_bird = 0x7f080270;
	public static final int supads_round_button_5star_dots = 0x7f080271;
	public static final int supads_round_button_5star_niuniu = 0x7f080272;
	public static final int supads_round_button_5star_noya = 0x7f080273;
	public static final int supads_round_button_5star_rain = 0x7f080274;
	public static final int supads_round_button_5star_show = 0x7f080275;
	public static final int supads_round_button_5star_snowy = 0x7f080276;
	public static final int supads_round_button_adscore = 0x7f080277;
	public static final int supads_round_button_agree = 0x7f080278;
	public static final int supads_round_button_commit = 0x7f080279;
	public static final int supads_round_button_disagree = 0x7f08027a;
	public static final int supads_round_button_pay = 0x7f08027b;
	public static final int supads_round_button_prime = 0x7f08027c;
	public static final int supads_round_button_white = 0x7f08027d;
	/**
	 * The supads_round_ group ends at supads_round_yellow_20 (0x7f08028b), and supads_vip_header
	 * at 0x7f08028c is the last supads_ value before the tt_ numbers start at 0x7f08028d.
	 */
	public static final int supads_round_colors = 0x7f08027e;
	public static final int supads_round_dialog_adscore = 0x7f08027f;
	public static final int supads_round_dialog_adscore_item = 0x7f080280;
	public static final int supads_round_dialog_comment = 0x7f080281;
	public static final int supads_round_dialog_exit = 0x7f080282;
	public static final int supads_round_dialog_login = 0x7f080283;
	public static final int supads_round_gray5 = 0x7f080284;
	public static final int supads_round_gray_10 = 0x7f080285;
	public static final int supads_round_logout = 0x7f080286;
	public static final int supads_round_orange = 0x7f080287;
	public static final int supads_round_transparent = 0x7f080288;
	public static final int supads_round_transparent_20 = 0x7f080289;
	public static final int supads_round_yellow_10 = 0x7f08028a;
	public static final int supads_round_yellow_20 = 0x7f08028b;
	public static final int supads_vip_header = 0x7f08028c;
	/**
	 * The two tooltip frame IDs, 0x7f080206 and 0x7f080207, sit on their own between the
	 * notification run ending at 0x7f0801f0 and the live_loading_ values starting at 0x7f080241.
	 */
	public static final int tooltip_frame_dark = 0x7f080206;
	public static final int tooltip_frame_light = 0x7f080207;
	/**
	 * Every tt_ value lies in one of two numeric ranges, 0x7f08028d to 0x7f0802b6 or 0x7f0802c4 to
	 * 0x7f08032b, and in name order the two ranges interleave. For example, tt_ad_skip_btn_bg
	 * (0x7f08028e) comes right after tt_ad_logo_small (0x7f0802c7) in the file.
	 */
	public static final int tt_ad_download_progress_bar_horizontal = 0x7f08028d;
	public static final int tt_ad_logo = 0x7f0802c4;
	public static final int tt_ad_logo_backup = 0x7f0802c5;
	public static final int tt_ad_logo_new = 0x7f0802c6;
	public static final int tt_ad_logo_small = 0x7f0802c7;
	public static final int tt_ad_skip_btn_bg = 0x7f08028e;
	/**
	 * The three tt_adapter_ logo fields are consecutive, 0x7f0802c8 to 0x7f0802ca. As with the
	 * other fields, their names are the only thing that marks them as a set.
	 */
	public static final int tt_adapter_baidu_logo = 0x7f0802c8;
	public static final int tt_adapter_gdt_logo = 0x7f0802c9;
	public static final int tt_adapter_ks_logo = 0x7f0802ca;
	public static final int tt_adl_action_bg = 0x7f08028f;
	public static final int tt_adl_action_new_bg = 0x7f080290;
	public static final int tt_adl_download_progress_bar_horizontal = 0x7f080291;
	public static final int tt_adl_download_progress_bar_horizontal_new = 0x7f080292;
	public static final int tt_adl_install_action_bg = 0x7f080293;
	public static final int tt_app_detail_back_btn = 0x7f0802cb;
	public static final int tt_app_detail_black = 0x7f0802cc;
	public static final int tt_app_detail_info = 0x7f0802cd;
	/**
	 * The tt_appdownloader_ fields run without a break from 0x7f080294 to 0x7f08029a. The plain,
	 * _new and _night progress bar variants are three unrelated ints that the caller picks between
	 * by name.
	 */
	public static final int tt_appdownloader_action_bg = 0x7f080294;
	public static final int tt_appdownloader_action_new_bg = 0x7f080295;
	public static final int tt_appdownloader_ad_detail_download_progress = 0x7f080296;
	public static final int tt_appdownloader_detail_download_success_bg = 0x7f080297;
	public static final int tt_appdownloader_download_progress_bar_horizontal = 0x7f080298;
	public static final int tt_appdownloader_download_progress_bar_horizontal_new = 0x7f080299;
	public static final int tt_appdownloader_download_progress_bar_horizontal_night = 0x7f08029a;
	public static final int tt_arrow_down = 0x7f0802ce;
	public static final int tt_arrow_left = 0x7f0802cf;
	public static final int tt_arrow_right = 0x7f0802d0;
	public static final int tt_arrow_up = 0x7f0802d1;
	public static final int tt_back_video = 0x7f0802d2;
	public static final int tt_blue_hand = 0x7f0802d3;
	public static final int tt_browser_progress_style = 0x7f08029b;
	public static final int tt_close_btn = 0x7f0802d4;
	public static final int tt_close_move_details_normal = 0x7f0802d5;
	public static final int tt_copy_privacy_url_btn = 0x7f0802d6;
	public static final int tt_coupon_bg = 0x7f0802d7;
	public static final int tt_dislike_icon = 0x7f0802d8;
	public static final int tt_dislike_icon2 = 0x7f0802d9;
	/**
	 * The dislike icon has day and night forms, for example tt_dislike_icon (0x7f0802d8) and
	 * tt_dislike_icon_night (0x7f0802db). Nothing here switches between them by theme, so the
	 * caller passes whichever constant fits.
	 */
	public static final int tt_dislike_icon_inter_night = 0x7f0802da;
	public static final int tt_dislike_icon_night = 0x7f0802db;
	public static final int tt_download_btn_bg = 0x7f0802dc;
	public static final int tt_download_dialog_btn_bg = 0x7f0802dd;
	public static final int tt_ecomm_page_backup_img = 0x7f0802de;
	public static final int tt_ecomm_page_btn_bg = 0x7f0802df;
	public static final int tt_ecomm_page_line = 0x7f0802e0;
	public static final int tt_enlarge_video = 0x7f0802e1;
	public static final int tt_forward_video = 0x7f0802e2;
	public static final int tt_ic_back_light = 0x7f08029c;
	public static final int tt_ic_top_again_bg = 0x7f08029d;
	public static final int tt_ic_top_arrow_right = 0x7f08029e;
	public static final int tt_icon_live_video = 0x7f0802e3;
	public static final int tt_im_fs_handle = 0x7f0802e4;
	public static final int tt_im_fs_tip = 0x7f0802e5;
	public static final int tt_live_ad_loading_btn_status = 0x7f0802e6;
	public static final int tt_live_ad_status_icon = 0x7f0802e7;
	public static final int tt_live_avatar_bg = 0x7f0802e8;
	public static final int tt_live_feed_status_icon = 0x7f0802e9;
	public static final int tt_live_icon_red = 0x7f0802ea;
	public static final int tt_live_loading = 0x7f0802eb;
	public static final int tt_live_video_loading_progress = 0x7f08029f;
	public static final int tt_lu_backup_img = 0x7f0802ec;
	public static final int tt_mute = 0x7f0802ed;
	public static final int tt_new_pause_video = 0x7f0802ee;
	public static final int tt_new_play_video = 0x7f0802ef;
	public static final int tt_normalscreen_loading = 0x7f0802f0;
	public static final int tt_open_app_detail_download_btn_bg = 0x7f0802f1;
	public static final int tt_open_app_detail_list_item = 0x7f0802f2;
	public static final int tt_play_movebar_textpage = 0x7f0802a0;
	public static final int tt_playable_btn_bk = 0x7f0802a1;
	public static final int tt_playable_game_icon = 0x7f0802f3;
	/**
	 * Empty and full rating stars are adjacent IDs, 0x7f0802f4 and 0x7f0802f5. Code drawing a
	 * partial rating has to combine the two itself, because each constant names one whole
	 * drawable.
	 */
	public static final int tt_ratingbar_empty_star2 = 0x7f0802f4;
	public static final int tt_ratingbar_full_star2 = 0x7f0802f5;
	public static final int tt_refreshing_video_textpage = 0x7f0802a2;
	public static final int tt_refreshing_video_textpage_normal = 0x7f0802f6;
	public static final int tt_refreshing_video_textpage_pressed = 0x7f0802f7;
	public static final int tt_retain_gift = 0x7f0802f8;
	public static final int tt_reward_again_gift = 0x7f0802f9;
	/**
	 * tt_reward_auth_gold_icon (0x7f0802a3) belongs to the lower tt_ range, yet its name
	 * neighbours tt_reward_again_gift (0x7f0802f9) and tt_reward_box_time_bg (0x7f0802fa) in the
	 * upper range. This is one case of the two ranges interleaving in the file.
	 */
	public static final int tt_reward_auth_gold_icon = 0x7f0802a3;
	public static final int tt_reward_box_time_bg = 0x7f0802fa;
	public static final int tt_reward_browse_multi_icon = 0x7f0802fb;
	public static final int tt_reward_chest_box = 0x7f0802fc;
	public static final int tt_reward_chest_btn_bg = 0x7f0802a4;
	public static final int tt_reward_chest_gift2 = 0x7f0802fd;
	public static final int tt_reward_chest_gift_open2 = 0x7f0802fe;
	public static final int tt_reward_chest_tip = 0x7f0802a5;
	public static final int tt_reward_coin = 0x7f0802ff;
	public static final int tt_reward_dislike_icon = 0x7f080300;
	public static final int tt_reward_full_feedback = 0x7f080301;
	public static final int tt_reward_full_mute = 0x7f080302;
	public static final int tt_reward_full_unmute = 0x7f080303;
	public static final int tt_right_arrow = 0x7f080304;
	public static final int tt_saas_close = 0x7f080305;
	public static final int tt_shadow_fullscreen_top = 0x7f080306;
	public static final int tt_shop_page_red_bag = 0x7f080307;
	public static final int tt_shop_page_return = 0x7f080308;
	public static final int tt_shrink_fullscreen = 0x7f080309;
	public static final int tt_shrink_video = 0x7f08030a;
	public static final int tt_skip_btn = 0x7f08030b;
	/**
	 * Among the tt_splash_ fields, the ones from tt_splash_ad_backup_bg to tt_splash_card_shake
	 * use 0x7f0802a6 to 0x7f0802ac, and the rest use 0x7f08030c upward. So one name prefix does
	 * not mean one block of numbers.
	 */
	public static final int tt_splash_ad_backup_bg = 0x7f0802a6;
	public static final int tt_splash_ad_backup_btn_bg = 0x7f0802a7;
	public static final int tt_splash_arrow = 0x7f0802a8;
	public static final int tt_splash_card_btn_bg = 0x7f0802a9;
	public static final int tt_splash_card_close = 0x7f0802aa;
	public static final int tt_splash_card_feedback_bg = 0x7f0802ab;
	public static final int tt_splash_card_shake = 0x7f0802ac;
	public static final int tt_splash_click_bar_go = 0x7f08030c;
	public static final int tt_splash_hand = 0x7f08030d;
	public static final int tt_splash_hand2 = 0x7f08030e;
	public static final int tt_splash_hand3 = 0x7f08030f;
	public static final int tt_splash_mute = 0x7f080310;
	public static final int tt_splash_rock = 0x7f080311;
	public static final int tt_splash_shake_hand = 0x7f080312;
	public static final int tt_splash_slide_right_bg = 0x7f080313;
	public static final int tt_splash_slide_right_circle = 0x7f080314;
	public static final int tt_splash_slide_up_10 = 0x7f080315;
	public static final int tt_splash_slide_up_arrow = 0x7f080316;
	public static final int tt_splash_slide_up_bg = 0x7f080317;
	public static final int tt_splash_slide_up_circle = 0x7f080318;
	public static final int tt_splash_slide_up_finger = 0x7f080319;
	public static final int tt_splash_twist = 0x7f08031a;
	public static final int tt_splash_unlock_btn_bg = 0x7f08031b;
	public static final int tt_splash_unlock_icon_empty = 0x7f08031c;
	public static final int tt_splash_unlock_image_arrow = 0x7f08031d;
	public static final int tt_splash_unlock_image_go = 0x7f08031e;
	public static final int tt_splash_unmute = 0x7f08031f;
	public static final int tt_star = 0x7f080320;
	public static final int tt_star_empty_bg = 0x7f080321;
	public static final int tt_star_full_bg = 0x7f080322;
	public static final int tt_star_thick = 0x7f080323;
	public static final int tt_stop_movebar_textpage = 0x7f0802ad;
	public static final int tt_suggestion_logo = 0x7f080324;
	public static final int tt_tooltip_people = 0x7f080325;
	/**
	 * The six tt_ugen_ fields form one unbroken run from 0x7f0802ae to 0x7f0802b3 in the lower tt_
	 * range.
	 */
	public static final int tt_ugen_back = 0x7f0802ae;
	public static final int tt_ugen_close = 0x7f0802af;
	public static final int tt_ugen_logo = 0x7f0802b0;
	public static final int tt_ugen_muted = 0x7f0802b1;
	public static final int tt_ugen_rating_star = 0x7f0802b2;
	public static final int tt_ugen_unmuted = 0x7f0802b3;
	public static final int tt_unmute = 0x7f080326;
	public static final int tt_user = 0x7f080327;
	public static final int tt_video_close_drawable = 0x7f080328;
	public static final int tt_video_loading_progress_bar = 0x7f0802b4;
	public static final int tt_white_hand = 0x7f080329;
	public static final int tt_white_righterbackicon_titlebar = 0x7f08032a;
	public static final int tt_white_slide_up = 0x7f08032b;
	/**
	 * The two tt_wriggle_union_ fields, 0x7f0802b5 and 0x7f0802b6, are the top of the lower tt_
	 * range. The next value up, 0x7f0802b7, belongs to the ttdownloader_ group.
	 */
	public static final int tt_wriggle_union = 0x7f0802b5;
	public static final int tt_wriggle_union_white = 0x7f0802b6;
	/**
	 * The eleven ttdownloader_ fields run without a break from 0x7f0802b7 to 0x7f0802c1,
	 * numerically between the two tt_ ranges. Even so, the longer prefix sorts them after every
	 * tt_ name in the file.
	 */
	public static final int ttdownloader_bg_appinfo_btn = 0x7f0802b7;
	public static final int ttdownloader_bg_appinfo_dialog = 0x7f0802b8;
	public static final int ttdownloader_bg_button_blue_corner = 0x7f0802b9;
	public static final int ttdownloader_bg_kllk_btn1 = 0x7f0802ba;
	public static final int ttdownloader_bg_kllk_btn2 = 0x7f0802bb;
	public static final int ttdownloader_bg_transparent = 0x7f0802bc;
	public static final int ttdownloader_bg_white_corner = 0x7f0802bd;
	public static final int ttdownloader_dash_line = 0x7f0802be;
	public static final int ttdownloader_icon_back_arrow = 0x7f0802bf;
	public static final int ttdownloader_icon_download = 0x7f0802c0;
	/**
	 * ttdownloader_icon_yes (0x7f0802c1) is last in name order but not the largest value. That is
	 * supads_ic_exchange_4 at 0x7f08032f, so code that needs the highest or lowest ID must compare
	 * the values rather than take the first or last field.
	 */
	public static final int ttdownloader_icon_yes = 0x7f0802c1;
}

/*
 * Maps each string resource name to the 32-bit ID that Android lookups such as Resources.getString
 * expect, with one public static final int per name. The class has no state and no behaviour
 * beyond a private constructor, so code reaches it only through its constants. Each value packs
 * three fields: the top byte 0x7f is the package, the next byte 0x0f is the string type, and the
 * low 16 bits are the entry index within that type. Names are listed in ascending character-code
 * order, and their entry indices rise in that same order, so the list also serves as an ordered
 * index into the compiled string table.
 */
package com.elvator.recorder;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor instantiated
 * from outside. Every member is a compile-time constant, and javac copies such values into each
 * class that reads them. A value changed here therefore reaches a caller only after that caller is
 * recompiled.
 */
public final class R$string {
	/**
	 * Worked decode: 0x7f0f0002 splits into package 0x7f, type 0x0f and entry 0x0002. As a decimal
	 * int that is 2130706432 + 983040 + 2 = 2131689474, which stays positive because the top byte
	 * 0x7f is below 0x80. Each value here must equal the ID in the packaged resource table, or a
	 * lookup returns a different string or throws Resources.NotFoundException.
	 */
	public static final int abc_action_bar_home_description = 0x7f0f0002;
	public static final int abc_action_bar_up_description = 0x7f0f0003;
	public static final int abc_action_menu_overflow_description = 0x7f0f0004;
	public static final int abc_action_mode_done = 0x7f0f0005;
	public static final int abc_activity_chooser_view_see_all = 0x7f0f0006;
	public static final int abc_activitychooserview_choose_application = 0x7f0f0007;
	public static final int abc_capital_off = 0x7f0f0008;
	public static final int abc_capital_on = 0x7f0f0009;
	/**
	 * The twelve abc_font_family_ names run without a gap from 0x000a to 0x0015, so neighbours in
	 * this run differ by exactly one. They sort by the characters after the shared prefix, for
	 * example body_1 before body_2 before button.
	 */
	public static final int abc_font_family_body_1_material = 0x7f0f000a;
	public static final int abc_font_family_body_2_material = 0x7f0f000b;
	public static final int abc_font_family_button_material = 0x7f0f000c;
	public static final int abc_font_family_caption_material = 0x7f0f000d;
	public static final int abc_font_family_display_1_material = 0x7f0f000e;
	public static final int abc_font_family_display_2_material = 0x7f0f000f;
	public static final int abc_font_family_display_3_material = 0x7f0f0010;
	public static final int abc_font_family_display_4_material = 0x7f0f0011;
	public static final int abc_font_family_headline_material = 0x7f0f0012;
	public static final int abc_font_family_menu_material = 0x7f0f0013;
	public static final int abc_font_family_subhead_material = 0x7f0f0014;
	public static final int abc_font_family_title_material = 0x7f0f0015;
	public static final int abc_menu_alt_shortcut_label = 0x7f0f0016;
	public static final int abc_menu_ctrl_shortcut_label = 0x7f0f0017;
	public static final int abc_menu_delete_shortcut_label = 0x7f0f0018;
	public static final int abc_menu_enter_shortcut_label = 0x7f0f0019;
	public static final int abc_menu_function_shortcut_label = 0x7f0f001a;
	public static final int abc_menu_meta_shortcut_label = 0x7f0f001b;
	public static final int abc_menu_shift_shortcut_label = 0x7f0f001c;
	public static final int abc_menu_space_shortcut_label = 0x7f0f001d;
	public static final int abc_menu_sym_shortcut_label = 0x7f0f001e;
	public static final int abc_prepend_shortcut_label = 0x7f0f001f;
	public static final int abc_search_hint = 0x7f0f0020;
	public static final int abc_searchview_description_clear = 0x7f0f0021;
	public static final int abc_searchview_description_query = 0x7f0f0022;
	public static final int abc_searchview_description_search = 0x7f0f0023;
	public static final int abc_searchview_description_submit = 0x7f0f0024;
	public static final int abc_searchview_description_voice = 0x7f0f0025;
	public static final int abc_shareactionprovider_share_with = 0x7f0f0026;
	public static final int abc_shareactionprovider_share_with_application = 0x7f0f0027;
	/**
	 * This is the last abc_ name and holds 0x0028, while the next constant jumps to 0x002e. Entry
	 * indices are not contiguous, so no value can be worked out by adding one to its neighbour;
	 * each must match the table on its own.
	 */
	public static final int abc_toolbar_collapse_description = 0x7f0f0028;
	public static final int adjust_media_volume = 0x7f0f002e;
	/**
	 * In each base and _desc pair shown here, the _desc name sits exactly one index above its
	 * base, as 0x002f follows 0x002e. The longer name sorts directly after the name it extends,
	 * because nothing else in the list starts with that base followed by a character lower than
	 * the underscore.
	 */
	public static final int adjust_media_volume_desc = 0x7f0f002f;
	public static final int adjust_ring_volume = 0x7f0f0030;
	public static final int adjust_ring_volume_desc = 0x7f0f0031;
	public static final int adjust_speed = 0x7f0f0032;
	public static final int adjust_speed_desc = 0x7f0f0033;
	public static final int adjust_volume = 0x7f0f0034;
	public static final int adjust_volume_desc = 0x7f0f0035;
	public static final int alert_dialog_cancel = 0x7f0f0036;
	public static final int alert_dialog_ok = 0x7f0f0037;
	public static final int alert_title_failure = 0x7f0f0038;
	public static final int alert_title_success = 0x7f0f0039;
	/**
	 * Here the value jumps from 0x0039 to 0x0050. Names compare character by character, so amr
	 * comes after the alert_ names: they match on the first letter, and m (109) is above l (108).
	 */
	public static final int amr = 0x7f0f0050;
	public static final int answer_key_long_press = 0x7f0f0055;
	/**
	 * The answer_key_plus_ digits 0 to 9 take the ten consecutive indices 0x0056 through 0x005f.
	 * The word suffixes continue from 0x0060 because digit characters have lower codes than
	 * letters. The whole group of sixteen names ends at 0x0065.
	 */
	public static final int answer_key_plus_0 = 0x7f0f0056;
	public static final int answer_key_plus_1 = 0x7f0f0057;
	public static final int answer_key_plus_2 = 0x7f0f0058;
	public static final int answer_key_plus_3 = 0x7f0f0059;
	public static final int answer_key_plus_4 = 0x7f0f005a;
	public static final int answer_key_plus_5 = 0x7f0f005b;
	public static final int answer_key_plus_6 = 0x7f0f005c;
	public static final int answer_key_plus_7 = 0x7f0f005d;
	public static final int answer_key_plus_8 = 0x7f0f005e;
	public static final int answer_key_plus_9 = 0x7f0f005f;
	/**
	 * The word suffixes follow plain alphabetical order, down, left, pound, right, star, up, and
	 * each takes the next index from 0x0060 to 0x0065.
	 */
	public static final int answer_key_plus_down = 0x7f0f0060;
	public static final int answer_key_plus_left = 0x7f0f0061;
	public static final int answer_key_plus_pound = 0x7f0f0062;
	public static final int answer_key_plus_right = 0x7f0f0063;
	public static final int answer_key_plus_star = 0x7f0f0064;
	public static final int answer_key_plus_up = 0x7f0f0065;
	public static final int app_name = 0x7f0f0067;
	/**
	 * app_name_recorder sorts after app_name because a name that is a prefix of another comes
	 * first. Their values, 0x0067 and 0x0070, differ by nine, so prefix order does not mean the
	 * indices are adjacent.
	 */
	public static final int app_name_recorder = 0x7f0f0070;
	public static final int append_copy_to_clipboard = 0x7f0f0075;
	public static final int audio_to_text = 0x7f0f0087;
	public static final int audiorecord_edit = 0x7f0f0088;
	public static final int back = 0x7f0f00a0;
	public static final int bad_extension_error = 0x7f0f00a4;
	public static final int bitrate = 0x7f0f00c6;
	public static final int bookfilelist_w = 0x7f0f00cc;
	public static final int calling = 0x7f0f00f6;
	public static final int cancel = 0x7f0f00f7;
	public static final int canceldelete = 0x7f0f00fa;
	public static final int changefilename = 0x7f0f0105;
	public static final int changeform = 0x7f0f0106;
	public static final int changepath = 0x7f0f0107;
	public static final int channel = 0x7f0f0109;
	public static final int click = 0x7f0f011b;
	public static final int click_f3 = 0x7f0f011c;
	public static final int close_button_report = 0x7f0f0122;
	public static final int close_button_report_desc = 0x7f0f0123;
	public static final int close_dmphoneapp = 0x7f0f0124;
	public static final int close_dmphoneapp_desc = 0x7f0f0125;
	public static final int close_image_report = 0x7f0f0126;
	public static final int close_image_report_desc = 0x7f0f0127;
	public static final int close_screen_dim_state = 0x7f0f0128;
	public static final int close_screen_dim_state_desc = 0x7f0f0129;
	public static final int close_voice = 0x7f0f012a;
	public static final int close_voice_desc = 0x7f0f012b;
	public static final int clv_ntf_empty_list = 0x7f0f012f;
	public static final int clv_ntf_has_to_bottom = 0x7f0f0130;
	public static final int clv_ntf_has_to_top = 0x7f0f0131;
	public static final int clv_serial_num_report = 0x7f0f0132;
	public static final int confirmdialog_w = 0x7f0f013e;
	public static final int content_detail_view_help = 0x7f0f013f;
	public static final int contentdetailview_w = 0x7f0f0140;
	public static final int continuerecord = 0x7f0f0143;
	public static final int continuerecord_unmute = 0x7f0f0144;
	public static final int copy_to_clipboard = 0x7f0f0150;
	public static final int cp_has_been_max = 0x7f0f0154;
	public static final int cp_has_been_min = 0x7f0f0155;
	public static final int create_activity = 0x7f0f0158;
	public static final int createrecord = 0x7f0f015d;
	public static final int day = 0x7f0f0160;
	public static final int decibellevel = 0x7f0f0162;
	public static final int decrease_granularity = 0x7f0f0166;
	public static final int decrease_granularity_desc = 0x7f0f0167;
	public static final int deleteallmsg = 0x7f0f0178;
	public static final int deletefailed = 0x7f0f0179;
	public static final int deletemsg = 0x7f0f017b;
	public static final int deleteok = 0x7f0f017c;
	public static final int deleterecord = 0x7f0f017e;
	public static final int deleting = 0x7f0f017f;
	public static final int dmapps = 0x7f0f019c;
	public static final int dmrecord_w = 0x7f0f01a6;
	public static final int doubleclick = 0x7f0f01a9;
	public static final int doubleclick_f3 = 0x7f0f01aa;
	public static final int doubleclick_volume_down = 0x7f0f01ab;
	public static final int doubleclick_volume_up = 0x7f0f01ac;
	/**
	 * dummyTagId is the only mixed-case name in this list. Its position is settled at the second
	 * character: u comes after the o of doubleclick and the d is below the e of empty, which
	 * places 0x01cd between 0x01ac and 0x01d4. The capital T never enters the comparison.
	 */
	public static final int dummyTagId = 0x7f0f01cd;
	public static final int empty_content = 0x7f0f01d4;
	public static final int end_label = 0x7f0f01db;
	public static final int end_marker = 0x7f0f01dc;
	public static final int enter = 0x7f0f01ea;
	public static final int enter_dm_settings = 0x7f0f01eb;
	public static final int enter_dm_settings_desc = 0x7f0f01ec;
	public static final int explain_current = 0x7f0f0223;
	public static final int explain_current_desc = 0x7f0f0224;
	public static final int extract_phone_url = 0x7f0f022a;
	/**
	 * The f3_key_plus_ group has the same sixteen-name layout as the answer_key_plus_ group,
	 * running from 0x022d to 0x023c. The digits take 0x022d through 0x0236 and the word suffixes
	 * take the six indices after them.
	 */
	public static final int f3_key_plus_0 = 0x7f0f022d;
	public static final int f3_key_plus_1 = 0x7f0f022e;
	public static final int f3_key_plus_2 = 0x7f0f022f;
	public static final int f3_key_plus_3 = 0x7f0f0230;
	public static final int f3_key_plus_4 = 0x7f0f0231;
	public static final int f3_key_plus_5 = 0x7f0f0232;
	public static final int f3_key_plus_6 = 0x7f0f0233;
	public static final int f3_key_plus_7 = 0x7f0f0234;
	public static final int f3_key_plus_8 = 0x7f0f0235;
	public static final int f3_key_plus_9 = 0x7f0f0236;
	public static final int f3_key_plus_down = 0x7f0f0237;
	public static final int f3_key_plus_left = 0x7f0f0238;
	public static final int f3_key_plus_pound = 0x7f0f0239;
	public static final int f3_key_plus_right = 0x7f0f023a;
	public static final int f3_key_plus_star = 0x7f0f023b;
	public static final int f3_key_plus_up = 0x7f0f023c;
	public static final int ffwd = 0x7f0f0241;
	public static final int file_list = 0x7f0f0242;
	public static final int filename_change = 0x7f0f0247;
	public static final int finish = 0x7f0f0257;
	public static final int focused_touch_click = 0x7f0f025a;
	public static final int form = 0x7f0f025f;
	public static final int format_input_max = 0x7f0f0260;
	public static final int format_input_prefix = 0x7f0f0261;
	public static final int format_input_remain = 0x7f0f0262;
	public static final int g3p = 0x7f0f0266;
	public static final int image_or_button_translation = 0x7f0f029c;
	public static final int image_or_button_translation_desc = 0x7f0f029d;
	public static final int increase_granularity = 0x7f0f02a4;
	public static final int increase_granularity_desc = 0x7f0f02a5;
	public static final int item_about_faq = 0x7f0f02cc;
	public static final int item_about_history = 0x7f0f02cd;
	public static final int item_about_permission = 0x7f0f02ce;
	public static final int item_about_version = 0x7f0f02cf;
	public static final int item_backup = 0x7f0f02d1;
	public static final int item_list_sync_manage = 0x7f0f02d3;
	public static final int item_recover = 0x7f0f02d6;
	public static final int launch_dmvoice = 0x7f0f0313;
	public static final int left_fling = 0x7f0f0316;
	public static final int left_fling_edit = 0x7f0f0317;
	public static final int list_item_voice_effect = 0x7f0f0349;
	public static final int list_item_voice_effect_prompt = 0x7f0f034a;
	public static final int list_item_voice_numberic = 0x7f0f034b;
	public static final int list_item_voice_numberic_prompt = 0x7f0f034c;
	public static final int list_item_voice_pitch = 0x7f0f034d;
	public static final int list_item_voice_role = 0x7f0f034e;
	public static final int list_item_voice_role_prompt = 0x7f0f034f;
	public static final int list_item_voice_speed = 0x7f0f0350;
	public static final int list_item_voice_style = 0x7f0f0351;
	public static final int list_item_voice_style_prompt = 0x7f0f0352;
	public static final int list_item_voice_volume = 0x7f0f0353;
	public static final int list_item_voice_word = 0x7f0f0354;
	public static final int list_item_voice_word_prompt = 0x7f0f0355;
	/**
	 * long_press_key_ names sort before longpress_ names because at the fifth character the
	 * underscore (95) is below p (112). That is why long_press_key_star ends at 0x0397 and
	 * longpress_f3 follows at 0x0398.
	 */
	public static final int long_press_key_0 = 0x7f0f038b;
	public static final int long_press_key_1 = 0x7f0f038c;
	public static final int long_press_key_2 = 0x7f0f038d;
	public static final int long_press_key_3 = 0x7f0f038e;
	public static final int long_press_key_4 = 0x7f0f038f;
	public static final int long_press_key_5 = 0x7f0f0390;
	public static final int long_press_key_6 = 0x7f0f0391;
	public static final int long_press_key_7 = 0x7f0f0392;
	public static final int long_press_key_8 = 0x7f0f0393;
	public static final int long_press_key_9 = 0x7f0f0394;
	/**
	 * After the ten digits from 0x038b to 0x0394, f2 takes 0x0395 ahead of pound and star. Digits
	 * sort first, and f comes before p and s.
	 */
	public static final int long_press_key_f2 = 0x7f0f0395;
	public static final int long_press_key_pound = 0x7f0f0396;
	public static final int long_press_key_star = 0x7f0f0397;
	public static final int longpress_f3 = 0x7f0f0398;
	public static final int longpress_volume_down = 0x7f0f0399;
	public static final int longpress_volume_up = 0x7f0f039a;
	public static final int marks = 0x7f0f03a6;
	public static final int month = 0x7f0f03b4;
	public static final int mp3 = 0x7f0f03b9;
	public static final int music_w = 0x7f0f03bc;
	public static final int musicfilelist_w = 0x7f0f03bd;
	public static final int nextpage = 0x7f0f040b;
	public static final int nextstep = 0x7f0f040c;
	public static final int no_extension_error = 0x7f0f0410;
	public static final int no_space_error = 0x7f0f0413;
	public static final int no_unique_filename = 0x7f0f0414;
	/**
	 * The three num_report_mode_ suffixes, auto, num and value, hold consecutive indices from
	 * 0x042f to 0x0431 in alphabetical order.
	 */
	public static final int num_report_mode_auto = 0x7f0f042f;
	public static final int num_report_mode_num = 0x7f0f0430;
	public static final int num_report_mode_value = 0x7f0f0431;
	public static final int ok = 0x7f0f0434;
	public static final int open_button_report = 0x7f0f043a;
	public static final int open_button_report_desc = 0x7f0f043b;
	public static final int open_file = 0x7f0f043d;
	public static final int open_image_report = 0x7f0f043f;
	public static final int open_image_report_desc = 0x7f0f0440;
	public static final int open_screen_dim_state = 0x7f0f0441;
	public static final int open_screen_dim_state_desc = 0x7f0f0442;
	public static final int openclose_button_report = 0x7f0f0448;
	public static final int openclose_button_report_desc = 0x7f0f0449;
	public static final int openclose_image_report = 0x7f0f044a;
	public static final int openclose_image_report_desc = 0x7f0f044b;
	public static final int openmsg = 0x7f0f044d;
	public static final int operate_level = 0x7f0f0450;
	public static final int play = 0x7f0f0472;
	public static final int playrecord = 0x7f0f0481;
	public static final int playwithspeed = 0x7f0f0483;
	public static final int press_volume_down_up_at_the_same_time = 0x7f0f0487;
	public static final int previouspage = 0x7f0f0488;
	public static final int progress_dialog_loading = 0x7f0f0490;
	public static final int progress_dialog_saving = 0x7f0f0491;
	public static final int pushmsgactivity = 0x7f0f0493;
	public static final int pushmsgoperate = 0x7f0f0494;
	public static final int quit_select_all = 0x7f0f049e;
	public static final int read_error = 0x7f0f04b5;
	public static final int recording_w = 0x7f0f04c4;
	public static final int recordlist_w = 0x7f0f04c5;
	public static final int recordlistmenu_w = 0x7f0f04c6;
	public static final int recordset = 0x7f0f04c7;
	public static final int rename = 0x7f0f04d2;
	public static final int repeat_current = 0x7f0f04d4;
	public static final int repeat_current_desc = 0x7f0f04d5;
	public static final int rewind = 0x7f0f04f1;
	public static final int right_fling = 0x7f0f04f2;
	public static final int samplerate = 0x7f0f052d;
	public static final int save = 0x7f0f052f;
	public static final int savefailed = 0x7f0f053a;
	public static final int saveok = 0x7f0f053b;
	public static final int saving = 0x7f0f053c;
	public static final int search = 0x7f0f0542;
	public static final int search_menu_title = 0x7f0f0549;
	public static final int searchrecord = 0x7f0f0552;
	public static final int select_all = 0x7f0f0559;
	public static final int send = 0x7f0f0563;
	public static final int sendfailed = 0x7f0f0565;
	public static final int sending = 0x7f0f0566;
	public static final int sendok = 0x7f0f0567;
	public static final int set_path = 0x7f0f056a;
	public static final int setactivity = 0x7f0f056b;
	public static final int share = 0x7f0f0575;
	public static final int sharemsg = 0x7f0f0579;
	public static final int sildeleft = 0x7f0f058b;
	public static final int slidedown = 0x7f0f0590;
	public static final int slideright = 0x7f0f0591;
	public static final int slideup = 0x7f0f0592;
	public static final int speaker_separator_short = 0x7f0f05a0;
	/**
	 * The st_ names form one unbroken run of 51 constants. The values go from 0x05aa to 0x05dc,
	 * and 0x05dc - 0x05aa + 1 = 51, so each value is the one before it plus one.
	 */
	public static final int st_call_someone = 0x7f0f05aa;
	public static final int st_content_changed_prompt = 0x7f0f05ab;
	public static final int st_dmvoice_notepad = 0x7f0f05ac;
	public static final int st_focus_first_edittext = 0x7f0f05ad;
	public static final int st_focus_last_edittext = 0x7f0f05ae;
	public static final int st_input_password = 0x7f0f05af;
	public static final int st_launch_iflytek_yudian = 0x7f0f05b0;
	public static final int st_launch_mm = 0x7f0f05b1;
	public static final int st_launch_qq = 0x7f0f05b2;
	public static final int st_launch_system_settings = 0x7f0f05b3;
	public static final int st_list_scroll_last_page = 0x7f0f05b4;
	public static final int st_list_scroll_next_page = 0x7f0f05b5;
	public static final int st_move_focus_bottom = 0x7f0f05b6;
	public static final int st_move_focus_top = 0x7f0f05b7;
	public static final int st_next_frequency_fmradio = 0x7f0f05b8;
	public static final int st_notify_state = 0x7f0f05b9;
	public static final int st_open_close_data_roaming = 0x7f0f05ba;
	public static final int st_open_close_fmradio = 0x7f0f05bb;
	public static final int st_open_close_wifi = 0x7f0f05bc;
	public static final int st_open_dm_apps = 0x7f0f05bd;
	public static final int st_open_notification_bar = 0x7f0f05be;
	public static final int st_open_system_apps = 0x7f0f05bf;
	public static final int st_open_virtual_window = 0x7f0f05c0;
	public static final int st_openclose_dmphoneapp = 0x7f0f05c1;
	public static final int st_openclose_revert_counter = 0x7f0f05c2;
	public static final int st_openclose_voice = 0x7f0f05c3;
	public static final int st_popup_menu = 0x7f0f05c4;
	public static final int st_previous_frequency_fmradio = 0x7f0f05c5;
	public static final int st_recent_apps = 0x7f0f05c6;
	public static final int st_recognize = 0x7f0f05c7;
	public static final int st_repeat_all = 0x7f0f05c8;
	public static final int st_repeat_remain = 0x7f0f05c9;
	public static final int st_report_time_and_revertcounter = 0x7f0f05ca;
	public static final int st_screencap = 0x7f0f05cb;
	public static final int st_show_app_shortcut_menu = 0x7f0f05cc;
	public static final int st_simulate_longpress = 0x7f0f05cd;
	public static final int st_start_pause_dmbook = 0x7f0f05ce;
	public static final int st_start_pause_dmmusic = 0x7f0f05cf;
	public static final int st_start_record = 0x7f0f05d0;
	public static final int st_start_stop_dmrecord = 0x7f0f05d1;
	public static final int st_start_universal_gestures = 0x7f0f05d2;
	public static final int st_start_voice_assistant = 0x7f0f05d3;
	public static final int st_super_editor = 0x7f0f05d4;
	public static final int st_super_reading = 0x7f0f05d5;
	public static final int st_suspendcontinue_revert_counter = 0x7f0f05d6;
	public static final int st_switch_mm_msg = 0x7f0f05d7;
	public static final int st_switch_qq_msg = 0x7f0f05d8;
	public static final int st_switch_screen_dim_state = 0x7f0f05d9;
	public static final int st_third_app_handup_activation = 0x7f0f05da;
	public static final int st_toggle_audio_output_fmradio = 0x7f0f05db;
	public static final int st_undefined = 0x7f0f05dc;
	/**
	 * start_label comes after every st_ name because the underscore (95) sorts below a (97). That
	 * gives st_undefined 0x05dc and start_label 0x05df.
	 */
	public static final int start_label = 0x7f0f05df;
	public static final int start_marker = 0x7f0f05e0;
	public static final int start_stop_with_prompt = 0x7f0f05e1;
	public static final int startrecord = 0x7f0f05e2;
	public static final int startrecord_unmute = 0x7f0f05e3;
	public static final int status_bar_notification_info_overflow = 0x7f0f05e4;
	public static final int stop = 0x7f0f05f1;
	/**
	 * t9_shortcut_managerment sorts before tap_key_mm because the digit 9 (57) is below a (97),
	 * giving 0x05fa ahead of 0x0600.
	 */
	public static final int t9_shortcut_managerment = 0x7f0f05fa;
	public static final int tap_key_mm = 0x7f0f0600;
	public static final int tap_key_qq = 0x7f0f0601;
	public static final int time_seconds = 0x7f0f0617;
	public static final int toggle_bluetooth_enable = 0x7f0f0622;
	public static final int toggle_flashlight = 0x7f0f0623;
	public static final int toggle_locationservice_enable = 0x7f0f0624;
	public static final int toggle_tp_state = 0x7f0f0625;
	public static final int too_small_error = 0x7f0f0627;
	public static final int use_last_pos = 0x7f0f063e;
	public static final int viewrecord = 0x7f0f0657;
	public static final int welcome = 0x7f0f066b;
	public static final int write_error = 0x7f0f0677;
	/**
	 * year holds the highest index in the list, 0x0682, which is 1666 and well inside the 16-bit
	 * entry field's limit of 65535. Its full value is 2131689472 + 1666 = 2131691138.
	 */
	public static final int year = 0x7f0f0682;

	/**
	 * The constructor is empty and private, so the constants are always read through the class
	 * name and never through an instance.
	 */
	private R$string() {}
}

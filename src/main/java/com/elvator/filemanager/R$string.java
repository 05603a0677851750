/*
 * Holds one public int constant per named string entry, so other code can refer to each entry by
 * name instead of writing its number. Nothing is computed or stored at run time: every field is
 * static final with a literal initializer, so the class has no changing state and no order of
 * calls to respect. Values rise strictly from 2131689474 at the top to 2131691138 at the bottom,
 * so no two names share a number. The class is final and its only constructor is private, so all
 * use goes through static field reads such as R$string.cancel.
 */
package com.elvator.filemanager;

/**
 * Final, and its only constructor is private, so it can be neither subclassed nor instantiated
 * from outside. It declares 454 fields, and reading them never needs an object.
 */
public final class R$string {
    /**
     * The first 39 fields, abc_action_bar_home_description through
     * abc_toolbar_collapse_description, are contiguous. Each is exactly one above the field
     * before, so the run spans 2131689474 to 2131689512, a difference of 38, which is one less
     * than the count. Because each field is static final with a constant initializer, it is a
     * compile-time constant in Java. A class that reads it holds the literal, so changing a number
     * here only reaches other classes after they are recompiled too.
     */
    public static final int abc_action_bar_home_description = 2131689474;
    public static final int abc_action_bar_up_description = 2131689475;
    public static final int abc_action_menu_overflow_description = 2131689476;
    public static final int abc_action_mode_done = 2131689477;
    public static final int abc_activity_chooser_view_see_all = 2131689478;
    public static final int abc_activitychooserview_choose_application = 2131689479;
    public static final int abc_capital_off = 2131689480;
    public static final int abc_capital_on = 2131689481;
    public static final int abc_font_family_body_1_material = 2131689482;
    public static final int abc_font_family_body_2_material = 2131689483;
    public static final int abc_font_family_button_material = 2131689484;
    public static final int abc_font_family_caption_material = 2131689485;
    public static final int abc_font_family_display_1_material = 2131689486;
    public static final int abc_font_family_display_2_material = 2131689487;
    public static final int abc_font_family_display_3_material = 2131689488;
    public static final int abc_font_family_display_4_material = 2131689489;
    public static final int abc_font_family_headline_material = 2131689490;
    public static final int abc_font_family_menu_material = 2131689491;
    public static final int abc_font_family_subhead_material = 2131689492;
    public static final int abc_font_family_title_material = 2131689493;
    public static final int abc_menu_alt_shortcut_label = 2131689494;
    public static final int abc_menu_ctrl_shortcut_label = 2131689495;
    public static final int abc_menu_delete_shortcut_label = 2131689496;
    public static final int abc_menu_enter_shortcut_label = 2131689497;
    public static final int abc_menu_function_shortcut_label = 2131689498;
    public static final int abc_menu_meta_shortcut_label = 2131689499;
    public static final int abc_menu_shift_shortcut_label = 2131689500;
    public static final int abc_menu_space_shortcut_label = 2131689501;
    public static final int abc_menu_sym_shortcut_label = 2131689502;
    public static final int abc_prepend_shortcut_label = 2131689503;
    public static final int abc_search_hint = 2131689504;
    public static final int abc_searchview_description_clear = 2131689505;
    public static final int abc_searchview_description_query = 2131689506;
    public static final int abc_searchview_description_search = 2131689507;
    public static final int abc_searchview_description_submit = 2131689508;
    public static final int abc_searchview_description_voice = 2131689509;
    public static final int abc_shareactionprovider_share_with = 2131689510;
    public static final int abc_shareactionprovider_share_with_application = 2131689511;
    public static final int abc_toolbar_collapse_description = 2131689512;
    /**
     * Numbering is not contiguous across the whole file. add_quick_access is 2131689516, four
     * above the 2131689512 on the line before, so 2131689513 through 2131689515 belong to no name
     * here. Code that steps from one identifier to the next by adding 1 therefore lands on a
     * listed name only inside a contiguous run.
     */
    public static final int add_quick_access = 2131689516;
    /**
     * Each adjust_ name is followed by a _desc twin exactly one higher. For example,
     * adjust_media_volume is 2131689518 and adjust_media_volume_desc is 2131689519. The same holds
     * for the ring volume, speed and volume pairs through 2131689525.
     */
    public static final int adjust_media_volume = 2131689518;
    public static final int adjust_media_volume_desc = 2131689519;
    public static final int adjust_ring_volume = 2131689520;
    public static final int adjust_ring_volume_desc = 2131689521;
    public static final int adjust_speed = 2131689522;
    public static final int adjust_speed_desc = 2131689523;
    public static final int adjust_volume = 2131689524;
    public static final int adjust_volume_desc = 2131689525;
    public static final int alert_dialog_cancel = 2131689526;
    public static final int alert_dialog_ok = 2131689527;
    /**
     * After alert_dialog_ok at 2131689527 the numbering jumps by 8 to allapp at 2131689535. Short
     * contiguous runs such as allcompressionfile and alldocument at 2131689536 and 2131689537 are
     * separated by gaps of varying size.
     */
    public static final int allapp = 2131689535;
    public static final int allcompressionfile = 2131689536;
    public static final int alldocument = 2131689537;
    public static final int allmusic = 2131689540;
    public static final int allow_change_file_suffix = 2131689541;
    public static final int allow_change_file_suffix_w = 2131689542;
    public static final int allphoto = 2131689543;
    public static final int allvideo = 2131689549;
    /**
     * answer_key_long_press at 2131689557 directly precedes sixteen contiguous answer_key_plus_
     * fields. The digits 0 to 9 come first, then down, left, pound, right, star and up. Because
     * the digits are consecutive, answer_key_plus_0 plus n equals answer_key_plus_n for n from 0
     * to 9. For example, 2131689558 + 3 = 2131689561, which is answer_key_plus_3. Past 9 the
     * sequence switches to the named keys, so adding 10 gives answer_key_plus_down, not another
     * digit.
     */
    public static final int answer_key_long_press = 2131689557;
    public static final int answer_key_plus_0 = 2131689558;
    public static final int answer_key_plus_1 = 2131689559;
    public static final int answer_key_plus_2 = 2131689560;
    public static final int answer_key_plus_3 = 2131689561;
    public static final int answer_key_plus_4 = 2131689562;
    public static final int answer_key_plus_5 = 2131689563;
    public static final int answer_key_plus_6 = 2131689564;
    public static final int answer_key_plus_7 = 2131689565;
    public static final int answer_key_plus_8 = 2131689566;
    public static final int answer_key_plus_9 = 2131689567;
    public static final int answer_key_plus_down = 2131689568;
    public static final int answer_key_plus_left = 2131689569;
    public static final int answer_key_plus_pound = 2131689570;
    public static final int answer_key_plus_right = 2131689571;
    public static final int answer_key_plus_star = 2131689572;
    public static final int answer_key_plus_up = 2131689573;
    /**
     * From apklistview at 2131689574 onward the steps widen. app_name_filemanager is 4 above
     * app_name, append_copy_to_clipboard is 10 above that, and attribute is 17 further on.
     */
    public static final int apklistview = 2131689574;
    public static final int app_name = 2131689575;
    public static final int app_name_filemanager = 2131689579;
    public static final int append_copy_to_clipboard = 2131689589;
    public static final int attribute = 2131689606;
    public static final int audio_to_text = 2131689607;
    /**
     * back at 2131689632 sits 25 above audio_to_text. The following bluetooth_recv, bookfilelist_w
     * and booklistview step by 40, 4 and 4, so none of these neighbours can be reached from
     * another by adding 1.
     */
    public static final int back = 2131689632;
    public static final int bluetooth_recv = 2131689672;
    public static final int bookfilelist_w = 2131689676;
    public static final int booklistview = 2131689680;
    public static final int calling = 2131689718;
    public static final int cancel = 2131689719;
    public static final int canceldelete = 2131689722;
    public static final int click = 2131689755;
    public static final int click_f3 = 2131689756;
    public static final int clipboard_report = 2131689758;
    public static final int close = 2131689761;
    /**
     * The close_ entries form name and _desc pairs one apart. close_button_report is 2131689762
     * and close_button_report_desc is 2131689763, and the dmphoneapp, image_report,
     * screen_dim_state and voice pairs continue the run without a break up to 2131689771.
     */
    public static final int close_button_report = 2131689762;
    public static final int close_button_report_desc = 2131689763;
    public static final int close_dmphoneapp = 2131689764;
    public static final int close_dmphoneapp_desc = 2131689765;
    public static final int close_image_report = 2131689766;
    public static final int close_image_report_desc = 2131689767;
    public static final int close_screen_dim_state = 2131689768;
    public static final int close_screen_dim_state_desc = 2131689769;
    public static final int close_voice = 2131689770;
    public static final int close_voice_desc = 2131689771;
    /**
     * The four clv_ fields run contiguously from 2131689775 to 2131689778, and cn_en_traslate
     * follows at 2131689779 with no gap. The names are kept exactly as spelled, since every reader
     * refers to them by these identifiers.
     */
    public static final int clv_ntf_empty_list = 2131689775;
    public static final int clv_ntf_has_to_bottom = 2131689776;
    public static final int clv_ntf_has_to_top = 2131689777;
    public static final int clv_serial_num_report = 2131689778;
    public static final int cn_en_traslate = 2131689779;
    public static final int cn_en_traslate_selection = 2131689780;
    public static final int compression_file = 2131689787;
    public static final int compressionfilelistview = 2131689788;
    public static final int confirmdialog_w = 2131689790;
    public static final int content_detail_view_help = 2131689791;
    public static final int contentdetailview_w = 2131689792;
    /**
     * Several copy_ names have a _with_append partner exactly one higher. copy_all and
     * copy_all_with_append are 2131689797 and 2131689798, copy_lastread and its partner are
     * 2131689800 and 2131689801, and copy_selection and its partner are 2131689805 and 2131689806.
     */
    public static final int copy_all = 2131689797;
    public static final int copy_all_with_append = 2131689798;
    public static final int copy_file = 2131689799;
    public static final int copy_lastread = 2131689800;
    public static final int copy_lastread_with_append = 2131689801;
    public static final int copy_multiple_file = 2131689803;
    public static final int copy_selection = 2131689805;
    public static final int copy_selection_with_append = 2131689806;
    public static final int copy_to_clipboard = 2131689808;
    public static final int copyprogress_w = 2131689809;
    public static final int count_line_charater = 2131689810;
    public static final int cp_has_been_max = 2131689812;
    public static final int cp_has_been_min = 2131689813;
    public static final int day = 2131689824;
    public static final int decompression_file = 2131689827;
    public static final int decompression_file_increatedir = 2131689828;
    public static final int decompression_file_incurrentdir = 2131689829;
    public static final int decrease_granularity = 2131689830;
    public static final int decrease_granularity_desc = 2131689831;
    public static final int del_selection = 2131689832;
    /**
     * Among the delete entries, delete at 2131689833 and delete_file at 2131689840 are 7 apart.
     * deletefailed and deletemsg differ by 2, so related names here do not share a fixed offset.
     */
    public static final int delete = 2131689833;
    public static final int delete_file = 2131689840;
    public static final int delete_multiple_file = 2131689842;
    public static final int deleteallmsg = 2131689848;
    public static final int deletefailed = 2131689849;
    public static final int deletemsg = 2131689851;
    public static final int deleteok = 2131689852;
    public static final int deleting = 2131689855;
    public static final int dianmingbook_open = 2131689871;
    public static final int dianmingnote_open = 2131689872;
    public static final int direct_access_to_dir = 2131689874;
    public static final int dirname_inputview = 2131689875;
    public static final int diroperatemenu_w = 2131689876;
    public static final int dmapps = 2131689884;
    public static final int dmeditor_open = 2131689888;
    public static final int dmrmb_open = 2131689895;
    public static final int doubleclick = 2131689897;
    public static final int doubleclick_f3 = 2131689898;
    public static final int doubleclick_volume_down = 2131689899;
    public static final int doubleclick_volume_up = 2131689900;
    /**
     * dummyTagId is the only name in the class written with capital letters. Its value,
     * 2131689933, lies 33 above doubleclick_volume_up, and it is referenced like any other field.
     */
    public static final int dummyTagId = 2131689933;
    public static final int edit = 2131689936;
    public static final int edit_selection = 2131689937;
    public static final int effect_theme = 2131689939;
    public static final int empty_content = 2131689940;
    public static final int enter = 2131689962;
    public static final int enter_dm_settings = 2131689963;
    public static final int enter_dm_settings_desc = 2131689964;
    /**
     * explain_current at 2131690019 is 55 above enter_dm_settings_desc at 2131689964, one of the
     * wider gaps. It still pairs with explain_current_desc one higher, and the extract_ run that
     * follows is contiguous up to 2131690028.
     */
    public static final int explain_current = 2131690019;
    public static final int explain_current_desc = 2131690020;
    public static final int extract_bank_num = 2131690021;
    public static final int extract_content = 2131690022;
    public static final int extract_dmrc_code = 2131690023;
    public static final int extract_email = 2131690024;
    public static final int extract_id = 2131690025;
    public static final int extract_phone_url = 2131690026;
    public static final int extract_tel = 2131690027;
    public static final int extract_url = 2131690028;
    /**
     * The sixteen f3_key_plus_ fields repeat the answer_key_plus_ layout: digits 0 to 9, then
     * down, left, pound, right, star and up. They run from 2131690029 to 2131690044, so
     * f3_key_plus_0 + 7 = 2131690036, which is f3_key_plus_7. The base differs from
     * answer_key_plus_0 by 471, so an offset from one series does not carry over to the other.
     */
    public static final int f3_key_plus_0 = 2131690029;
    public static final int f3_key_plus_1 = 2131690030;
    public static final int f3_key_plus_2 = 2131690031;
    public static final int f3_key_plus_3 = 2131690032;
    public static final int f3_key_plus_4 = 2131690033;
    public static final int f3_key_plus_5 = 2131690034;
    public static final int f3_key_plus_6 = 2131690035;
    public static final int f3_key_plus_7 = 2131690036;
    public static final int f3_key_plus_8 = 2131690037;
    public static final int f3_key_plus_9 = 2131690038;
    public static final int f3_key_plus_down = 2131690039;
    public static final int f3_key_plus_left = 2131690040;
    public static final int f3_key_plus_pound = 2131690041;
    public static final int f3_key_plus_right = 2131690042;
    public static final int f3_key_plus_star = 2131690043;
    public static final int f3_key_plus_up = 2131690044;
    public static final int filemanager_related = 2131690052;
    public static final int filemanager_related_w = 2131690053;
    public static final int filemanager_w = 2131690054;
    public static final int filename_explan_mode = 2131690057;
    public static final int filename_explan_mode_w = 2131690058;
    public static final int filename_inputview = 2131690059;
    public static final int filenamefirst = 2131690060;
    public static final int fileoperatemenu_w = 2131690061;
    public static final int filesorttype = 2131690062;
    public static final int filesorttype_w = 2131690063;
    public static final int filetypefirst = 2131690064;
    public static final int find = 2131690070;
    public static final int finish = 2131690071;
    public static final int focused_touch_click = 2131690074;
    /**
     * format_input_max, format_input_prefix and format_input_remain are contiguous at 2131690080
     * to 2131690082. hide follows 47 higher, at 2131690129.
     */
    public static final int format_input_max = 2131690080;
    public static final int format_input_prefix = 2131690081;
    public static final int format_input_remain = 2131690082;
    public static final int hide = 2131690129;
    public static final int hide_empty_lines = 2131690130;
    public static final int image_desc = 2131690139;
    public static final int image_or_button_translation = 2131690140;
    public static final int image_or_button_translation_desc = 2131690141;
    public static final int image_recognition = 2131690142;
    public static final int increase_granularity = 2131690148;
    public static final int increase_granularity_desc = 2131690149;
    public static final int input_decompression_filename = 2131690157;
    public static final int input_makedir_name = 2131690158;
    public static final int input_newfile_name = 2131690160;
    public static final int input_search_keyword = 2131690163;
    public static final int inputname_w = 2131690168;
    public static final int inputsearchname_s = 2131690169;
    public static final int inputsearchname_w = 2131690170;
    public static final int item_about_faq = 2131690188;
    public static final int item_about_history = 2131690189;
    public static final int item_about_permission = 2131690190;
    public static final int item_about_version = 2131690191;
    public static final int item_backup = 2131690193;
    public static final int item_list_sync_manage = 2131690195;
    public static final int item_recover = 2131690198;
    public static final int launch_dmvoice = 2131690259;
    public static final int left_fling = 2131690262;
    public static final int left_fling_edit = 2131690263;
    public static final int line_switch = 2131690265;
    /**
     * The thirteen list_item_voice_ fields run contiguously from 2131690313 to 2131690325. Some
     * names have a _prompt partner one higher, such as effect at 313 and its prompt at 314, while
     * pitch, speed and volume have none. So the next value after a name is not always its prompt.
     */
    public static final int list_item_voice_effect = 2131690313;
    public static final int list_item_voice_effect_prompt = 2131690314;
    public static final int list_item_voice_numberic = 2131690315;
    public static final int list_item_voice_numberic_prompt = 2131690316;
    public static final int list_item_voice_pitch = 2131690317;
    public static final int list_item_voice_role = 2131690318;
    public static final int list_item_voice_role_prompt = 2131690319;
    public static final int list_item_voice_speed = 2131690320;
    public static final int list_item_voice_style = 2131690321;
    public static final int list_item_voice_style_prompt = 2131690322;
    public static final int list_item_voice_volume = 2131690323;
    public static final int list_item_voice_word = 2131690324;
    public static final int list_item_voice_word_prompt = 2131690325;
    /**
     * The thirteen long_press_key_ fields run from 2131690379 to 2131690391, in the order digits 0
     * to 9, then f2, pound and star. long_press_key_0 + 9 = 2131690388 is long_press_key_9. The
     * longpress_ names without the middle underscore continue the run at 2131690392 to 2131690394.
     */
    public static final int long_press_key_0 = 2131690379;
    public static final int long_press_key_1 = 2131690380;
    public static final int long_press_key_2 = 2131690381;
    public static final int long_press_key_3 = 2131690382;
    public static final int long_press_key_4 = 2131690383;
    public static final int long_press_key_5 = 2131690384;
    public static final int long_press_key_6 = 2131690385;
    public static final int long_press_key_7 = 2131690386;
    public static final int long_press_key_8 = 2131690387;
    public static final int long_press_key_9 = 2131690388;
    public static final int long_press_key_f2 = 2131690389;
    public static final int long_press_key_pound = 2131690390;
    public static final int long_press_key_star = 2131690391;
    public static final int longpress_f3 = 2131690392;
    public static final int longpress_volume_down = 2131690393;
    public static final int longpress_volume_up = 2131690394;
    public static final int make_dir = 2131690403;
    public static final int month = 2131690420;
    public static final int move_file = 2131690421;
    public static final int move_multiple_file = 2131690422;
    public static final int multipleselect_setting = 2131690427;
    public static final int musicfilelist_w = 2131690429;
    public static final int musiclistview = 2131690432;
    public static final int nextpage = 2131690507;
    public static final int nextstep = 2131690508;
    /**
     * The three num_report_mode_ fields are contiguous from 2131690543 to 2131690545. ocr follows
     * at 546 and then ok at 548, so the run ends before the one-number gap at 547.
     */
    public static final int num_report_mode_auto = 2131690543;
    public static final int num_report_mode_num = 2131690544;
    public static final int num_report_mode_value = 2131690545;
    public static final int ocr = 2131690546;
    public static final int ok = 2131690548;
    public static final int open = 2131690551;
    /**
     * The open_ entries repeat the name and _desc pairing seen for close_. For example,
     * open_button_report is 2131690554 and its _desc is 2131690555, and the openclose_ pairs sit
     * at 568/569 and 570/571. open_file, open_history and open_with have no _desc partner.
     */
    public static final int open_button_report = 2131690554;
    public static final int open_button_report_desc = 2131690555;
    public static final int open_file = 2131690557;
    public static final int open_history = 2131690558;
    public static final int open_image_report = 2131690559;
    public static final int open_image_report_desc = 2131690560;
    public static final int open_screen_dim_state = 2131690561;
    public static final int open_screen_dim_state_desc = 2131690562;
    public static final int open_with = 2131690564;
    public static final int openclose_button_report = 2131690568;
    public static final int openclose_button_report_desc = 2131690569;
    public static final int openclose_image_report = 2131690570;
    public static final int openclose_image_report_desc = 2131690571;
    public static final int openfiledir = 2131690572;
    public static final int openmsg = 2131690573;
    public static final int otg_udisk = 2131690583;
    public static final int paste_file = 2131690591;
    public static final int photo = 2131690608;
    public static final int photolistview = 2131690609;
    public static final int press_volume_down_up_at_the_same_time = 2131690631;
    public static final int previouspage = 2131690632;
    public static final int pushmsgactivity = 2131690643;
    public static final int pushmsgoperate = 2131690644;
    public static final int qq = 2131690647;
    public static final int quit_edit = 2131690653;
    public static final int quit_select_all = 2131690654;
    public static final int quit_selection = 2131690655;
    public static final int recently = 2131690684;
    public static final int refresh = 2131690698;
    public static final int refresh_descrip = 2131690699;
    public static final int remove_allapp = 2131690704;
    public static final int rename_file = 2131690707;
    public static final int repeat_current = 2131690708;
    public static final int repeat_current_desc = 2131690709;
    public static final int replace = 2131690710;
    public static final int right_fling = 2131690738;
    public static final int rm_all_wrap = 2131690739;
    public static final int rm_excessive_wrap = 2131690740;
    public static final int rm_headtail_spaces = 2131690741;
    public static final int rm_punctuations = 2131690742;
    public static final int rm_quick_access = 2131690743;
    public static final int rm_spaces = 2131690744;
    public static final int rm_words = 2131690745;
    public static final int run = 2131690796;
    public static final int save = 2131690799;
    public static final int save_as = 2131690801;
    public static final int save_as_note = 2131690802;
    public static final int save_cloudclipboard = 2131690803;
    public static final int save_note = 2131690808;
    public static final int save_to_file = 2131690809;
    public static final int savefailed = 2131690810;
    public static final int saveok = 2131690811;
    public static final int saving = 2131690812;
    public static final int screenrecords = 2131690813;
    public static final int screenshots = 2131690814;
    /**
     * sdcard_1 to sdcard_3 are consecutive at 2131690815 to 2131690817. sdcard_1 + (n - 1) gives
     * sdcard_n, so sdcard_1 + 2 = 2131690817 is sdcard_3.
     */
    public static final int sdcard_1 = 2131690815;
    public static final int sdcard_2 = 2131690816;
    public static final int sdcard_3 = 2131690817;
    public static final int search = 2131690818;
    public static final int search_menu_title = 2131690825;
    public static final int searchfilelistview = 2131690829;
    public static final int searchfilelistviews = 2131690830;
    public static final int select_all = 2131690841;
    public static final int selection_from_head = 2131690844;
    public static final int selection_start = 2131690845;
    public static final int selection_to_end = 2131690846;
    public static final int send = 2131690851;
    public static final int send_file = 2131690852;
    public static final int sendfailed = 2131690853;
    public static final int sending = 2131690854;
    public static final int sendok = 2131690855;
    public static final int settings = 2131690865;
    public static final int share = 2131690869;
    public static final int share_selection = 2131690871;
    public static final int sharemsg = 2131690873;
    public static final int shear_selection = 2131690874;
    public static final int shortcut_paths = 2131690879;
    public static final int show = 2131690880;
    public static final int show_hidden_files = 2131690885;
    public static final int show_small_txt_files = 2131690886;
    /**
     * sildeleft at 2131690891 and slidedown at 2131690896 are kept under their exact spellings.
     * Callers use these names verbatim, so changing a spelling means changing every reader.
     */
    public static final int sildeleft = 2131690891;
    public static final int slidedown = 2131690896;
    public static final int slideright = 2131690897;
    public static final int slideup = 2131690898;
    public static final int sort = 2131690906;
    public static final int sortbyname = 2131690907;
    public static final int sortbytime = 2131690908;
    public static final int speaker_separator_short = 2131690912;
    public static final int speakorder_setting = 2131690913;
    public static final int speakorder_setting_w = 2131690914;
    /**
     * The six split_ fields run from 2131690916 to 2131690921, and st_call_someone continues
     * immediately at 2131690922.
     */
    public static final int split_custom = 2131690916;
    public static final int split_default = 2131690917;
    public static final int split_edit = 2131690918;
    public static final int split_paragraph = 2131690919;
    public static final int split_sentence = 2131690920;
    public static final int split_settings = 2131690921;
    /**
     * The fifty-one st_ fields form the longest unbroken run after the opening block, from
     * st_call_someone at 2131690922 to st_undefined at 2131690972. Each is one above the one
     * before, so st_call_someone + 50 equals st_undefined. Because no two fields here share a
     * value, all of them can appear as case labels in the same switch. A duplicate would make such
     * a switch fail to compile.
     */
    public static final int st_call_someone = 2131690922;
    public static final int st_content_changed_prompt = 2131690923;
    public static final int st_dmvoice_notepad = 2131690924;
    public static final int st_focus_first_edittext = 2131690925;
    public static final int st_focus_last_edittext = 2131690926;
    public static final int st_input_password = 2131690927;
    public static final int st_launch_iflytek_yudian = 2131690928;
    public static final int st_launch_mm = 2131690929;
    public static final int st_launch_qq = 2131690930;
    public static final int st_launch_system_settings = 2131690931;
    public static final int st_list_scroll_last_page = 2131690932;
    public static final int st_list_scroll_next_page = 2131690933;
    public static final int st_move_focus_bottom = 2131690934;
    public static final int st_move_focus_top = 2131690935;
    public static final int st_next_frequency_fmradio = 2131690936;
    public static final int st_notify_state = 2131690937;
    public static final int st_open_close_data_roaming = 2131690938;
    public static final int st_open_close_fmradio = 2131690939;
    public static final int st_open_close_wifi = 2131690940;
    public static final int st_open_dm_apps = 2131690941;
    public static final int st_open_notification_bar = 2131690942;
    public static final int st_open_system_apps = 2131690943;
    public static final int st_open_virtual_window = 2131690944;
    public static final int st_openclose_dmphoneapp = 2131690945;
    public static final int st_openclose_revert_counter = 2131690946;
    public static final int st_openclose_voice = 2131690947;
    public static final int st_popup_menu = 2131690948;
    public static final int st_previous_frequency_fmradio = 2131690949;
    public static final int st_recent_apps = 2131690950;
    public static final int st_recognize = 2131690951;
    public static final int st_repeat_all = 2131690952;
    public static final int st_repeat_remain = 2131690953;
    public static final int st_report_time_and_revertcounter = 2131690954;
    public static final int st_screencap = 2131690955;
    public static final int st_show_app_shortcut_menu = 2131690956;
    public static final int st_simulate_longpress = 2131690957;
    public static final int st_start_pause_dmbook = 2131690958;
    public static final int st_start_pause_dmmusic = 2131690959;
    public static final int st_start_record = 2131690960;
    public static final int st_start_stop_dmrecord = 2131690961;
    public static final int st_start_universal_gestures = 2131690962;
    public static final int st_start_voice_assistant = 2131690963;
    public static final int st_super_editor = 2131690964;
    public static final int st_super_reading = 2131690965;
    public static final int st_suspendcontinue_revert_counter = 2131690966;
    public static final int st_switch_mm_msg = 2131690967;
    public static final int st_switch_qq_msg = 2131690968;
    public static final int st_switch_screen_dim_state = 2131690969;
    public static final int st_third_app_handup_activation = 2131690970;
    public static final int st_toggle_audio_output_fmradio = 2131690971;
    public static final int st_undefined = 2131690972;
    /**
     * status_bar_notification_info_overflow at 2131690980 jumps 8 past st_undefined.
     * subdiroperatemenu_w then jumps another 15, to 2131690995.
     */
    public static final int status_bar_notification_info_overflow = 2131690980;
    public static final int subdiroperatemenu_w = 2131690995;
    public static final int super_search_selection = 2131690998;
    public static final int t9_shortcut_managerment = 2131691002;
    public static final int tap_key_mm = 2131691008;
    public static final int tap_key_qq = 2131691009;
    public static final int teleprompter = 2131691010;
    public static final int teleprompter_delay_setting = 2131691011;
    public static final int teleprompter_settings = 2131691012;
    /**
     * text_size_settings at 2131691025 is declared before telrolix at 2131691026. Declaration
     * order here follows the rising values, not strict alphabetical order of the names. Across all
     * 454 fields each value is greater than the one above it.
     */
    public static final int text_size_settings = 2131691025;
    public static final int telrolix = 2131691026;
    public static final int telrolix_selection = 2131691027;
    /**
     * The tobe_ entries run 2131691036 to 2131691039, skip 2131691040, and resume with
     * tobe_smsnotification at 2131691041. The four toggle_ fields then continue contiguously to
     * 2131691045.
     */
    public static final int tobe_notification = 2131691036;
    public static final int tobe_ringone = 2131691037;
    public static final int tobe_ringone_sim1 = 2131691038;
    public static final int tobe_ringone_sim2 = 2131691039;
    public static final int tobe_smsnotification = 2131691041;
    public static final int toggle_bluetooth_enable = 2131691042;
    public static final int toggle_flashlight = 2131691043;
    public static final int toggle_locationservice_enable = 2131691044;
    public static final int toggle_tp_state = 2131691045;
    public static final int update_clipboard = 2131691058;
    public static final int update_cloudclipboard = 2131691059;
    /**
     * use_tts_dm, use_tts_indepandent and use_tts_others are contiguous at 2131691073 to
     * 2131691075. videolistview follows 15 higher, at 2131691090.
     */
    public static final int use_tts_dm = 2131691073;
    public static final int use_tts_indepandent = 2131691074;
    public static final int use_tts_others = 2131691075;
    public static final int videolistview = 2131691090;
    public static final int view_dir = 2131691092;
    public static final int voice_vol_settings = 2131691101;
    public static final int weixin = 2131691112;
    public static final int welcome = 2131691115;
    public static final int word_switch = 2131691125;
    /**
     * year holds the largest value, 2131691138. The class spans 2131691138 - 2131689474 = 1664, or
     * 1665 numbers counting both ends, but only 454 are used. Every value is far below
     * Integer.MAX_VALUE of 2147483647, so none is negative.
     */
    public static final int year = 2131691138;

    /**
     * The private empty constructor is never called inside the class, so no instance ever exists.
     * Reading one of these constant fields from another class does not trigger this class's
     * initialization in Java, since the literal is already held by the reader.
     */
    private R$string() {
    }
}

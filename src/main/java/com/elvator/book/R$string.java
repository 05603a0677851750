/*
 * Holds 747 named int constants in a class that can be neither subclassed nor instantiated from
 * outside, so callers read each value as R$string.name; there are no methods, no mutable state and
 * no call order to keep. Every field is public static final and set from an int literal, which
 * makes it a compile-time constant that Java copies into each class that reads it, so a class
 * compiled against an older value keeps that value until it is itself recompiled. The values rise
 * strictly from the first field to the last, so no two are equal, and for long stretches they
 * follow the sorted order of the names. The numbering skips values in many places, so arithmetic
 * between fields holds only inside unbroken runs.
 */
package com.elvator.book;

public final class R$string {
    /**
     * The opening run through abc_toolbar_collapse_description has no gaps: 39 fields whose values
     * step by exactly one, from 2131689474 to 2131689512 (2131689512 - 2131689474 + 1 = 39), each
     * name landing in sorted order.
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
     * After account at 2131689513 the numbering skips four values and resumes at 2131689518 on the
     * next line, so adding one to a field's value does not reliably give the next field's value
     * across such a jump.
     */
    public static final int account = 2131689513;
    /**
     * Each adjust_*_desc field sits exactly one above its base: adjust_media_volume is 2131689518
     * and adjust_media_volume_desc is 2131689519, and the same +1 pairing holds for the ring
     * volume, speed and plain volume pairs, ending at 2131689525.
     */
    public static final int adjust_media_volume = 2131689518;
    public static final int adjust_media_volume_desc = 2131689519;
    public static final int adjust_ring_volume = 2131689520;
    public static final int adjust_ring_volume_desc = 2131689521;
    public static final int adjust_speed = 2131689522;
    public static final int adjust_speed_desc = 2131689523;
    public static final int adjust_volume = 2131689524;
    public static final int adjust_volume_desc = 2131689525;
    /**
     * alert_dialog_cancel and alert_dialog_ok take 2131689526 and 2131689527; the values then skip
     * 2131689528 and 2131689529 before all_books at 2131689530.
     */
    public static final int alert_dialog_cancel = 2131689526;
    public static final int alert_dialog_ok = 2131689527;
    /**
     * all_books_w is one above all_books (2131689530, 2131689531); every base name in this class
     * that also has a *_w form follows that +1 pattern, for example auto_read_next and bookmarks.
     */
    public static final int all_books = 2131689530;
    public static final int all_books_w = 2131689531;
    /**
     * answer_key_long_press at 2131689557 is 26 above all_books_w (2131689531), and the sixteen
     * answer_key_plus_* fields after it fill 2131689558 to 2131689573 with no break.
     */
    public static final int answer_key_long_press = 2131689557;
    /**
     * The digit fields 0 to 9 take ten consecutive values, so answer_key_plus_0 + 7 equals
     * answer_key_plus_7 (2131689558 + 7 = 2131689565); the fields down, left, pound, right, star
     * and up then follow in the sorted order of their names.
     */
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
    public static final int app_name = 2131689575;
    public static final int app_name_book = 2131689576;
    public static final int append_copy_to_clipboard = 2131689589;
    public static final int aqbookstore = 2131689590;
    public static final int author = 2131689614;
    public static final int auto_read_next = 2131689616;
    public static final int auto_read_next_w = 2131689617;
    /**
     * The nine auto_sleep_*min fields take 2131689618 to 2131689626 in name order, and that order
     * compares text rather than numbers: 10min, 120min, 15min, 20min, 30min, 45min, 5min, 60min,
     * 90min. So auto_sleep_5min (2131689624) is larger than auto_sleep_45min (2131689623), and a
     * larger value here does not go with a larger minute figure in the name.
     */
    public static final int auto_sleep_10min = 2131689618;
    public static final int auto_sleep_120min = 2131689619;
    public static final int auto_sleep_15min = 2131689620;
    public static final int auto_sleep_20min = 2131689621;
    public static final int auto_sleep_30min = 2131689622;
    public static final int auto_sleep_45min = 2131689623;
    public static final int auto_sleep_5min = 2131689624;
    public static final int auto_sleep_60min = 2131689625;
    public static final int auto_sleep_90min = 2131689626;
    /**
     * auto_sleep_time and auto_sleep_time_w take 2131689627 and 2131689628, directly after the
     * minute fields and again one apart.
     */
    public static final int auto_sleep_time = 2131689627;
    public static final int auto_sleep_time_w = 2131689628;
    public static final int back = 2131689632;
    public static final int baisemosha = 2131689656;
    public static final int bg_muisic_sel = 2131689662;
    public static final int bg_muisic_selview = 2131689663;
    public static final int bg_music_delete = 2131689665;
    public static final int bg_music_operate = 2131689666;
    public static final int bg_music_seted = 2131689667;
    public static final int bg_music_setting = 2131689668;
    public static final int book_source = 2131689673;
    public static final int bookcoin = 2131689674;
    public static final int bookencodesel = 2131689675;
    public static final int bookfilelist_w = 2131689676;
    public static final int bookfolderlist_w = 2131689677;
    public static final int bookitem_op_w = 2131689678;
    public static final int booklist_s = 2131689679;
    public static final int bookmarkoperate_w = 2131689681;
    public static final int bookmarks = 2131689682;
    public static final int bookmarks_w = 2131689683;
    public static final int booknetwork = 2131689684;
    public static final int booknetworkview = 2131689685;
    public static final int booknotes = 2131689686;
    public static final int bookoperate_w = 2131689687;
    public static final int bookoperateview = 2131689688;
    public static final int booksetsel_w = 2131689689;
    public static final int booksetslist = 2131689690;
    public static final int booksettings = 2131689691;
    public static final int bookshelf_w = 2131689692;
    public static final int booksigns = 2131689693;
    public static final int booksofset = 2131689694;
    public static final int booktoshelf = 2131689695;
    public static final int bqgbookstore = 2131689697;
    public static final int button_cancel_download = 2131689706;
    public static final int button_queue_for_wifi = 2131689707;
    public static final int button_start_now = 2131689708;
    public static final int buyrecord = 2131689709;
    public static final int bxwxbookstore = 2131689710;
    public static final int calling = 2131689718;
    public static final int cancel = 2131689719;
    public static final int cancel_running_download = 2131689721;
    public static final int canceldelete = 2131689722;
    /**
     * cate_s is two above cate (2131689724 and 2131689726), while downloadmanager_s and tag_s are
     * one above their bases and rank_s is four above rank (2131690657, 2131690661), so no fixed
     * offset links a *_s field to its base.
     */
    public static final int cate = 2131689724;
    public static final int cate_s = 2131689726;
    public static final int cfwxbookstore = 2131689729;
    public static final int chane_file_name = 2131689730;
    public static final int change_file_path = 2131689731;
    public static final int change_source = 2131689732;
    public static final int changxiao = 2131689736;
    public static final int chapter_cur = 2131689739;
    public static final int chapter_jump = 2131689740;
    public static final int chapter_s = 2131689741;
    public static final int chuanyue = 2131689751;
    public static final int click = 2131689755;
    public static final int click_f3 = 2131689756;
    public static final int clipboard_report = 2131689758;
    public static final int close = 2131689761;
    /**
     * Each close_*_desc field is one above its base: close_button_report is 2131689762 and its
     * _desc is 2131689763, and the dmphoneapp, image_report, screen_dim_state and voice pairs
     * continue the same pattern up to 2131689771.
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
    public static final int close_wifi = 2131689772;
    public static final int clv_ntf_empty_list = 2131689775;
    public static final int clv_ntf_has_to_bottom = 2131689776;
    public static final int clv_ntf_has_to_top = 2131689777;
    public static final int clv_serial_num_report = 2131689778;
    public static final int cn_en_traslate = 2131689779;
    public static final int cn_en_traslate_selection = 2131689780;
    public static final int complete_listview = 2131689786;
    public static final int confirmdialog_w = 2131689790;
    public static final int content_detail_view_help = 2131689791;
    public static final int contentdetailview_w = 2131689792;
    public static final int continue_read = 2131689793;
    public static final int continue_search = 2131689794;
    public static final int copy_all = 2131689797;
    public static final int copy_all_with_append = 2131689798;
    public static final int copy_lastread = 2131689800;
    public static final int copy_lastread_with_append = 2131689801;
    public static final int copy_selection = 2131689805;
    public static final int copy_selection_with_append = 2131689806;
    public static final int copy_to_clipboard = 2131689808;
    public static final int count_line_charater = 2131689810;
    public static final int cp_has_been_max = 2131689812;
    public static final int cp_has_been_min = 2131689813;
    public static final int day = 2131689824;
    public static final int ddbookstore = 2131689825;
    public static final int decrease_granularity = 2131689830;
    public static final int decrease_granularity_desc = 2131689831;
    public static final int del_selection = 2131689832;
    public static final int delete = 2131689833;
    public static final int delete_all_fail = 2131689834;
    public static final int delete_all_running = 2131689835;
    public static final int delete_all_successful = 2131689836;
    public static final int delete_all_successful_and_file = 2131689837;
    public static final int delete_bookitem = 2131689838;
    public static final int delete_download = 2131689839;
    public static final int delete_includefile = 2131689841;
    public static final int delete_my_download = 2131689843;
    public static final int delete_my_download_and_file = 2131689844;
    public static final int deleteall = 2131689845;
    public static final int deleteall_includefile = 2131689846;
    public static final int deleteallbookmarks = 2131689847;
    public static final int deleteallmsg = 2131689848;
    public static final int deletefailed = 2131689849;
    public static final int deletemsg = 2131689851;
    public static final int deleteok = 2131689852;
    public static final int deleting = 2131689855;
    public static final int deselect_all = 2131689856;
    public static final int detail = 2131689857;
    public static final int detailview = 2131689858;
    /**
     * The twelve dialog_* fields form an unbroken run from 2131689859 to 2131689870 (2131689870 -
     * 2131689859 + 1 = 12).
     */
    public static final int dialog_cannot_resume = 2131689859;
    public static final int dialog_failed_body = 2131689860;
    public static final int dialog_file_already_exists = 2131689861;
    public static final int dialog_file_missing_body = 2131689862;
    public static final int dialog_insufficient_space_on_cache = 2131689863;
    public static final int dialog_insufficient_space_on_external = 2131689864;
    public static final int dialog_media_not_found = 2131689865;
    public static final int dialog_paused_body = 2131689866;
    public static final int dialog_queued_body = 2131689867;
    public static final int dialog_running_body = 2131689868;
    public static final int dialog_title_not_available = 2131689869;
    public static final int dialog_title_queued_body = 2131689870;
    public static final int digitreadset_w = 2131689873;
    public static final int djdsybookstore = 2131689879;
    public static final int dlog_password_message = 2131689880;
    public static final int dlog_password_retry = 2131689881;
    public static final int dlog_password_title = 2131689882;
    public static final int dmapps = 2131689884;
    public static final int dmbookstore = 2131689886;
    public static final int dmbookstore_w = 2131689887;
    public static final int doubleclick = 2131689897;
    public static final int doubleclick_f3 = 2131689898;
    public static final int doubleclick_volume_down = 2131689899;
    public static final int doubleclick_volume_up = 2131689900;
    public static final int download = 2131689901;
    public static final int download_complete = 2131689904;
    public static final int download_downloading_status = 2131689905;
    public static final int download_error = 2131689906;
    public static final int download_failed_status = 2131689907;
    public static final int download_finish_status = 2131689908;
    public static final int download_ing = 2131689909;
    public static final int download_list = 2131689910;
    public static final int download_list_level = 2131689911;
    public static final int download_list_manager = 2131689912;
    public static final int download_menu_sort_by_date = 2131689914;
    public static final int download_menu_sort_by_size = 2131689915;
    public static final int download_no_application_title = 2131689916;
    public static final int download_pause_status = 2131689917;
    public static final int download_paused = 2131689918;
    public static final int download_queued = 2131689919;
    public static final int download_running = 2131689920;
    public static final int download_setting = 2131689921;
    public static final int download_setting_level = 2131689922;
    public static final int download_success = 2131689923;
    public static final int download_title = 2131689925;
    public static final int download_unknown_title = 2131689926;
    public static final int downloadcompletes = 2131689927;
    public static final int downloadfails = 2131689928;
    public static final int downloadings = 2131689930;
    public static final int downloadmanager = 2131689931;
    public static final int downloadmanager_s = 2131689932;
    public static final int dummyTagId = 2131689933;
    public static final int dushi = 2131689934;
    public static final int edit = 2131689936;
    public static final int edit_selection = 2131689937;
    public static final int empty_content = 2131689940;
    /**
     * encode_sel (2131689943) sits between encode_gb2312 and encode_utf16 because the values
     * follow name order, so the other five encode_* fields do not form one unbroken run of their
     * own.
     */
    public static final int encode_big5 = 2131689941;
    public static final int encode_gb2312 = 2131689942;
    public static final int encode_sel = 2131689943;
    public static final int encode_utf16 = 2131689944;
    public static final int encode_utf8 = 2131689945;
    public static final int encode_utf8_bom = 2131689946;
    public static final int enter = 2131689962;
    public static final int enter_dm_settings = 2131689963;
    public static final int enter_dm_settings_desc = 2131689964;
    /**
     * explain_current at 2131690019 is 55 above enter_dm_settings_desc (2131689964), one of the
     * widest skips in the file.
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
     * The f3_key_plus_* fields repeat the answer_key_plus_* layout at 2131690029 to 2131690044:
     * sixteen consecutive values with the same suffix order, so for any shared suffix the f3 field
     * is the answer_key field plus 471 (2131690044 - 2131689573 = 471 for the up pair).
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
    public static final int feisheng = 2131690047;
    public static final int fenhongjiyi = 2131690048;
    public static final int file_list = 2131690050;
    public static final int find = 2131690070;
    public static final int finish = 2131690071;
    public static final int focused_touch_click = 2131690074;
    /**
     * The three fontsize_* fields take 2131690076 to 2131690078; the numbers in their names double
     * each time while their values step by one.
     */
    public static final int fontsize_24 = 2131690076;
    public static final int fontsize_48 = 2131690077;
    public static final int fontsize_96 = 2131690078;
    public static final int format_input_max = 2131690080;
    public static final int format_input_prefix = 2131690081;
    public static final int format_input_remain = 2131690082;
    public static final int getverification = 2131690115;
    public static final int guanchang = 2131690122;
    public static final int guyan = 2131690123;
    public static final int hide_empty_lines = 2131690130;
    public static final int huadengchushang = 2131690136;
    public static final int huanxiang = 2131690137;
    public static final int huyanmoshi = 2131690138;
    public static final int image_or_button_translation = 2131690140;
    public static final int image_or_button_translation_desc = 2131690141;
    public static final int import_bookset_w = 2131690143;
    public static final int import_diffbookset = 2131690144;
    public static final int import_existbookset = 2131690145;
    public static final int import_newbookset = 2131690146;
    public static final int import_samebookset = 2131690147;
    public static final int increase_granularity = 2131690148;
    public static final int increase_granularity_desc = 2131690149;
    public static final int index_w = 2131690150;
    public static final int indexerror = 2131690151;
    public static final int ing_listview = 2131690153;
    public static final int input_booksetname = 2131690156;
    public static final int input_menupage = 2131690159;
    public static final int input_pagejump = 2131690161;
    public static final int input_search_word = 2131690164;
    public static final int inputmenupage_s = 2131690167;
    public static final int inputverification = 2131690171;
    public static final int intro = 2131690186;
    public static final int introduction = 2131690187;
    public static final int item_about_faq = 2131690188;
    public static final int item_about_history = 2131690189;
    public static final int item_about_permission = 2131690190;
    public static final int item_about_version = 2131690191;
    public static final int item_backup = 2131690193;
    public static final int item_list_sync_manage = 2131690195;
    public static final int item_recover = 2131690198;
    public static final int item_sync = 2131690199;
    /**
     * The 23 ivTTS_* fields run without a gap from 2131690202 to 2131690224; names that continue
     * with a letter right after READ sort before those with an underscore there, so the READDIGIT
     * and READWORD fields come before ivTTS_READ_DIGIT.
     */
    public static final int ivTTS_READDIGIT_AS_NUMBER = 2131690202;
    public static final int ivTTS_READDIGIT_AS_VALUE = 2131690203;
    public static final int ivTTS_READDIGIT_AUTO = 2131690204;
    public static final int ivTTS_READWORD_BY_ALPHA = 2131690205;
    public static final int ivTTS_READWORD_BY_AUTO = 2131690206;
    public static final int ivTTS_READWORD_BY_WORD = 2131690207;
    public static final int ivTTS_READ_DIGIT = 2131690208;
    public static final int ivTTS_READ_WORD = 2131690209;
    public static final int ivTTS_READ_WORD_w = 2131690210;
    public static final int ivTTS_SPEAK_STYLE = 2131690211;
    public static final int ivTTS_STYLE_NORMAL = 2131690212;
    public static final int ivTTS_STYLE_PLAIN = 2131690213;
    public static final int ivTTS_VEMODE = 2131690214;
    public static final int ivTTS_VEMODE_CHROUS = 2131690215;
    public static final int ivTTS_VEMODE_ECCENTRIC = 2131690216;
    public static final int ivTTS_VEMODE_ECHO = 2131690217;
    public static final int ivTTS_VEMODE_NONE = 2131690218;
    public static final int ivTTS_VEMODE_REVERB = 2131690219;
    public static final int ivTTS_VEMODE_ROBERT = 2131690220;
    public static final int ivTTS_VEMODE_UNDERWATER = 2131690221;
    public static final int ivTTS_VEMODE_WANDER = 2131690222;
    public static final int ivTTS_VOICE_PITCH = 2131690223;
    public static final int ivTTS_VOLUME = 2131690224;
    public static final int jingguan = 2131690226;
    public static final int jjbookstore = 2131690227;
    public static final int jzjybookstore = 2131690228;
    public static final int kafeishiguang = 2131690230;
    public static final int keep_queued_download = 2131690237;
    public static final int kehuan = 2131690238;
    public static final int label_dmbook = 2131690255;
    public static final int launch_dmvoice = 2131690259;
    public static final int left_fling = 2131690262;
    public static final int left_fling_edit = 2131690263;
    public static final int line_switch = 2131690265;
    public static final int lishi = 2131690266;
    /**
     * The thirteen list_item_voice_* fields fill 2131690313 to 2131690325, and each *_prompt field
     * is one above its base, as with list_item_voice_effect at 2131690313 and its prompt at
     * 2131690314.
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
    public static final int loading_fail = 2131690367;
    public static final int loading_success = 2131690368;
    public static final int loadmore = 2131690369;
    public static final int local_bookshelf = 2131690371;
    public static final int login = 2131690375;
    public static final int logincurrent = 2131690377;
    public static final int logout = 2131690378;
    /**
     * The thirteen long_press_key_* fields fill 2131690379 to 2131690391; the digits occupy the
     * first ten, so long_press_key_0 + 9 equals long_press_key_9 (2131690388), with f2, pound and
     * star after them.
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
    public static final int main_activity = 2131690402;
    public static final int menu_online = 2131690408;
    public static final int mession_manager_view = 2131690409;
    public static final int mingzhu = 2131690412;
    public static final int missing_title = 2131690413;
    public static final int month = 2131690420;
    public static final int movedown = 2131690423;
    public static final int moveup = 2131690424;
    public static final int musicfilelist_w = 2131690429;
    public static final int native_tts_settings = 2131690446;
    public static final int new_download = 2131690458;
    public static final int nextpage = 2131690507;
    public static final int nextstep = 2131690508;
    public static final int no_auto_sleep = 2131690510;
    public static final int no_downloads = 2131690511;
    public static final int no_load_file = 2131690513;
    public static final int no_sdcard = 2131690514;
    public static final int notification_download_complete = 2131690535;
    public static final int notification_download_failed = 2131690536;
    public static final int notification_filename_extras = 2131690537;
    public static final int notification_filename_separator = 2131690538;
    public static final int notification_need_wifi_for_size = 2131690539;
    public static final int novel_finish = 2131690540;
    public static final int novel_make = 2131690541;
    public static final int noveltype = 2131690542;
    public static final int num_report_mode_auto = 2131690543;
    public static final int num_report_mode_num = 2131690544;
    public static final int num_report_mode_value = 2131690545;
    public static final int ok = 2131690548;
    public static final int open = 2131690551;
    public static final int open_bookset = 2131690553;
    public static final int open_button_report = 2131690554;
    public static final int open_button_report_desc = 2131690555;
    public static final int open_file = 2131690557;
    public static final int open_history = 2131690558;
    public static final int open_image_report = 2131690559;
    public static final int open_image_report_desc = 2131690560;
    public static final int open_screen_dim_state = 2131690561;
    public static final int open_screen_dim_state_desc = 2131690562;
    public static final int open_wifi = 2131690563;
    public static final int openbookfolder = 2131690566;
    public static final int openbookmark = 2131690567;
    public static final int openclose_button_report = 2131690568;
    public static final int openclose_button_report_desc = 2131690569;
    public static final int openclose_image_report = 2131690570;
    public static final int openclose_image_report_desc = 2131690571;
    public static final int openmsg = 2131690573;
    public static final int operate_level = 2131690576;
    public static final int operateview = 2131690577;
    public static final int orderall = 2131690580;
    public static final int orderfinished = 2131690581;
    public static final int ordernotpay = 2131690582;
    public static final int pause = 2131690592;
    public static final int pause_download = 2131690593;
    public static final int pause_my_download = 2131690594;
    public static final int paused_search = 2131690595;
    public static final int pay_result_tip = 2131690596;
    /**
     * The five permdesc_* fields come first and the five permlab_* fields follow in the same
     * suffix order, so each permlab_x is permdesc_x + 5, for example 2131690597 and 2131690602 for
     * the accessAllDownloads pair.
     */
    public static final int permdesc_accessAllDownloads = 2131690597;
    public static final int permdesc_downloadCacheNonPurgeable = 2131690598;
    public static final int permdesc_downloadCompletedIntent = 2131690599;
    public static final int permdesc_downloadManager = 2131690600;
    public static final int permdesc_downloadManagerAdvanced = 2131690601;
    public static final int permlab_accessAllDownloads = 2131690602;
    public static final int permlab_downloadCacheNonPurgeable = 2131690603;
    public static final int permlab_downloadCompletedIntent = 2131690604;
    public static final int permlab_downloadManager = 2131690605;
    public static final int permlab_downloadManagerAdvanced = 2131690606;
    public static final int personalcenter = 2131690607;
    public static final int play_bg_music = 2131690611;
    public static final int play_bg_music_w = 2131690612;
    public static final int press_volume_down_up_at_the_same_time = 2131690631;
    public static final int previouspage = 2131690632;
    public static final int pushmsgactivity = 2131690643;
    public static final int pushmsgoperate = 2131690644;
    public static final int qingchun = 2131690645;
    public static final int quanben = 2131690651;
    public static final int quit_edit = 2131690653;
    public static final int quit_select_all = 2131690654;
    public static final int quit_selection = 2131690655;
    public static final int rank = 2131690657;
    public static final int rank_s = 2131690661;
    public static final int ranking_list_hot = 2131690671;
    public static final int rardownload = 2131690675;
    public static final int read = 2131690676;
    public static final int readcontent = 2131690678;
    public static final int readeffectset_w = 2131690679;
    public static final int reader_w = 2131690680;
    public static final int readmybooks = 2131690681;
    public static final int readrecords = 2131690682;
    public static final int recharge = 2131690685;
    public static final int regetverification = 2131690700;
    public static final int register = 2131690701;
    public static final int remember_last_reading = 2131690702;
    public static final int remove_download = 2131690705;
    public static final int repeat_current = 2131690708;
    public static final int repeat_current_desc = 2131690709;
    public static final int replace = 2131690710;
    public static final int resetpassword = 2131690730;
    public static final int resume_download = 2131690731;
    public static final int resume_my_download = 2131690732;
    public static final int retry_download = 2131690733;
    public static final int retry_my_download = 2131690734;
    public static final int retry_my_download2 = 2131690735;
    public static final int right_fling = 2131690738;
    public static final int rm_all_wrap = 2131690739;
    public static final int rm_excessive_wrap = 2131690740;
    public static final int rm_headtail_spaces = 2131690741;
    public static final int rm_punctuations = 2131690742;
    public static final int rm_spaces = 2131690744;
    public static final int rm_words = 2131690745;
    /**
     * The 44 role_* fields run without a break from 2131690747 to 2131690790; where a name has an
     * _HD form it is exactly one above the plain form, for example role_xiaoyan at 2131690785 and
     * role_xiaoyan_HD at 2131690786.
     */
    public static final int role_anita = 2131690747;
    public static final int role_anni = 2131690748;
    public static final int role_babyxu = 2131690749;
    public static final int role_babyxu_HD = 2131690750;
    public static final int role_bush = 2131690751;
    public static final int role_catherine = 2131690752;
    public static final int role_catherine_HD = 2131690753;
    public static final int role_dalong = 2131690754;
    public static final int role_dalong_HD = 2131690755;
    public static final int role_donaldduck = 2131690756;
    public static final int role_donaldduck_HD = 2131690757;
    public static final int role_duoxu = 2131690758;
    public static final int role_duoxu_HD = 2131690759;
    public static final int role_jiajia = 2131690760;
    public static final int role_jinger = 2131690761;
    public static final int role_jiuxu = 2131690762;
    public static final int role_jiuxu_HD = 2131690763;
    public static final int role_john = 2131690764;
    public static final int role_john_HD = 2131690765;
    public static final int role_laoma = 2131690766;
    public static final int role_nannan = 2131690767;
    public static final int role_sherri = 2131690768;
    public static final int role_terry = 2131690769;
    public static final int role_terryw = 2131690770;
    public static final int role_tianchang = 2131690771;
    public static final int role_wenjing = 2131690772;
    public static final int role_xiaofeng = 2131690773;
    public static final int role_xiaojin = 2131690774;
    public static final int role_xiaokun = 2131690775;
    public static final int role_xiaolin = 2131690776;
    public static final int role_xiaomei = 2131690777;
    public static final int role_xiaomei_HD = 2131690778;
    public static final int role_xiaomeng = 2131690779;
    public static final int role_xiaoping = 2131690780;
    public static final int role_xiaoping_HD = 2131690781;
    public static final int role_xiaoqian = 2131690782;
    public static final int role_xiaoqiang = 2131690783;
    public static final int role_xiaorong = 2131690784;
    public static final int role_xiaoyan = 2131690785;
    public static final int role_xiaoyan_HD = 2131690786;
    public static final int role_yanping = 2131690787;
    public static final int role_yuer = 2131690788;
    public static final int role_yufeng = 2131690789;
    public static final int role_yufeng_HD = 2131690790;
    public static final int save = 2131690799;
    public static final int save_as = 2131690801;
    public static final int save_as_note = 2131690802;
    public static final int save_cloudclipboard = 2131690803;
    public static final int save_note = 2131690808;
    public static final int save_to_file = 2131690809;
    public static final int savefailed = 2131690810;
    public static final int saveok = 2131690811;
    public static final int saving = 2131690812;
    public static final int search = 2131690818;
    public static final int search_books = 2131690822;
    public static final int search_edit_hint = 2131690823;
    public static final int search_menu_title = 2131690825;
    public static final int searchfail = 2131690828;
    public static final int searching = 2131690831;
    public static final int searchnomatch = 2131690833;
    public static final int searchresult = 2131690835;
    public static final int searchsuccess = 2131690839;
    public static final int select_all = 2131690841;
    public static final int selectbook_w = 2131690843;
    public static final int selection_from_head = 2131690844;
    public static final int selection_start = 2131690845;
    public static final int selection_to_end = 2131690846;
    public static final int send = 2131690851;
    public static final int sendfailed = 2131690853;
    public static final int sending = 2131690854;
    public static final int sendok = 2131690855;
    public static final int set_default_path = 2131690856;
    public static final int set_just_wifi = 2131690857;
    public static final int set_path = 2131690858;
    public static final int setbackgroundmode = 2131690860;
    public static final int setbackgroundmode_w = 2131690861;
    public static final int setfontsize = 2131690862;
    public static final int setfontsize_w = 2131690863;
    public static final int setvolum = 2131690866;
    public static final int setvolumview = 2131690867;
    public static final int sgbookstore = 2131690868;
    public static final int share = 2131690869;
    public static final int share_selection = 2131690871;
    public static final int sharemsg = 2131690873;
    public static final int shear_selection = 2131690874;
    public static final int sheke = 2131690875;
    public static final int shenghuo = 2131690876;
    public static final int shhbookstore = 2131690877;
    public static final int shuimojiaonan = 2131690890;
    public static final int sildeleft = 2131690891;
    public static final int slidedown = 2131690896;
    public static final int slideright = 2131690897;
    public static final int slideup = 2131690898;
    public static final int smbookstore = 2131690900;
    public static final int speaker_separator_short = 2131690912;
    public static final int speakstyleset_w = 2131690915;
    public static final int split_custom = 2131690916;
    public static final int split_default = 2131690917;
    public static final int split_edit = 2131690918;
    public static final int split_paragraph = 2131690919;
    public static final int split_sentence = 2131690920;
    public static final int split_settings = 2131690921;
    /**
     * The 51 st_* fields form one unbroken run from 2131690922 to 2131690972 (2131690972 -
     * 2131690922 + 1 = 51), ending with st_undefined; start then skips 2131690973 and takes
     * 2131690974.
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
    public static final int start = 2131690974;
    public static final int status_bar_notification_info_overflow = 2131690980;
    public static final int super_search_selection = 2131690998;
    public static final int switchmenupage = 2131691000;
    public static final int t9_shortcut_managerment = 2131691002;
    public static final int tag = 2131691005;
    public static final int tag_s = 2131691006;
    public static final int tap_key_mm = 2131691008;
    public static final int tap_key_qq = 2131691009;
    public static final int teleprompter = 2131691010;
    public static final int teleprompter_delay_setting = 2131691011;
    public static final int teleprompter_settings = 2131691012;
    public static final int text_search_hint = 2131691024;
    public static final int text_size_settings = 2131691025;
    /**
     * telrolix (2131691026) is larger than text_size_settings (2131691025) although its name sorts
     * before it, so the values do not match name order at every point and cannot be used to
     * recover an alphabetical position.
     */
    public static final int telrolix = 2131691026;
    public static final int telrolix_selection = 2131691027;
    public static final int theend = 2131691028;
    public static final int toast_search_not_found = 2131691035;
    public static final int toggle_bluetooth_enable = 2131691042;
    public static final int toggle_flashlight = 2131691043;
    public static final int toggle_locationservice_enable = 2131691044;
    public static final int toggle_tp_state = 2131691045;
    public static final int total_station_search = 2131691049;
    public static final int txtdownload = 2131691052;
    public static final int unrarresult_view = 2131691056;
    public static final int update_clipboard = 2131691058;
    public static final int update_cloudclipboard = 2131691059;
    public static final int updatepassword = 2131691068;
    public static final int use_native_tts = 2131691071;
    public static final int use_thirdparty_tts = 2131691072;
    public static final int use_tts_dm = 2131691073;
    public static final int use_tts_indepandent = 2131691074;
    public static final int use_tts_others = 2131691075;
    /**
     * v1 to v10 take 2131691077 to 2131691086, but v10 sorts right after v1, so v10 is 2131691078;
     * for n from 2 to 9, vn equals v1 + n (v2 = 2131691077 + 2 = 2131691079), while v10 is only v1
     * + 1.
     */
    public static final int v1 = 2131691077;
    public static final int v10 = 2131691078;
    public static final int v2 = 2131691079;
    public static final int v3 = 2131691080;
    public static final int v4 = 2131691081;
    public static final int v5 = 2131691082;
    public static final int v6 = 2131691083;
    public static final int v7 = 2131691084;
    public static final int v8 = 2131691085;
    public static final int v9 = 2131691086;
    public static final int verificationcode = 2131691087;
    public static final int view = 2131691091;
    public static final int voice_personalized = 2131691098;
    public static final int voice_setting = 2131691099;
    public static final int voice_setting_w = 2131691100;
    public static final int voice_vol_settings = 2131691101;
    public static final int voicerole = 2131691102;
    public static final int voicerolesel_w = 2131691103;
    public static final int voicespeed = 2131691104;
    public static final int warnofloading = 2131691111;
    public static final int welcome = 2131691115;
    public static final int wifi_recommended_body = 2131691116;
    public static final int wifi_recommended_title = 2131691117;
    public static final int wifi_required_body = 2131691118;
    public static final int wifi_required_title = 2131691119;
    public static final int word_switch = 2131691125;
    public static final int wordnum = 2131691126;
    public static final int xianxia = 2131691129;
    public static final int xianyan = 2131691130;
    public static final int xiaoyuan = 2131691131;
    public static final int xuanhuan = 2131691133;
    public static final int xuanyi = 2131691134;
    public static final int yangpizhi = 2131691135;
    public static final int year = 2131691138;
    public static final int yingshi = 2131691140;
    public static final int ysbookstore = 2131691141;
    public static final int z8bookstore = 2131691144;
    public static final int zbjpbookstore = 2131691145;
    public static final int zhuixin = 2131691147;
    public static final int zssqbookstore = 2131691149;
    /**
     * zuire holds the largest value, 2131691150; the span from the first field is 2131691150 -
     * 2131689474 = 1676, so the 747 fields use fewer than half of the 1677 numbers in that range,
     * and adjacent fields often differ by more than one.
     */
    public static final int zuire = 2131691150;

    /**
     * Declaring this constructor stops Java from adding a public no-argument one, so no code
     * outside the class can create an instance; the class body never calls it, and none is needed
     * because every field is static.
     */
    private R$string() {
    }
}

/*
 * Gives each named string a fixed int identifier as a public static final field, so other code can
 * name a string, for example R$string.ok, rather than repeat its number. The class has no methods
 * and no mutable state, so there is no call order to keep. Read from top to bottom, the values
 * rise strictly in the same order as the names, so no two fields share a value. Each value is a
 * literal, which makes every field a constant variable. Java copies the value of such a field into
 * each class that reads it when that class is compiled.
 */
package com.elvator.remotecontroller;

/**
 * Being final, the class cannot be extended, so no subclass can hide one of these fields behind a
 * field of the same name. Because the fields are constant variables, they can serve as switch case
 * labels and annotation values, and a switch over them never gets two equal labels from this
 * class. Changing a value here alters callers compiled earlier only after they are compiled again.
 */
public final class R$string
{
  /**
   * The abc_ entries, from this one through abc_toolbar_collapse_description, form one unbroken
   * run of values. The run covers 2131689474 to 2131689512, and 2131689512 - 2131689474 + 1 = 39
   * matches the 39 names. The next field, adjust_media_volume, jumps to 2131689518, so the values
   * 2131689513 to 2131689517 belong to no field here.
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
   * Each name with a _desc twin sits one value below that twin: adjust_media_volume is 2131689518
   * and adjust_media_volume_desc is 2131689519. The same +1 step holds for every such pair shown,
   * down to repeat_current and repeat_current_desc at 2131690708 and 2131690709. Code that derives
   * a description id by adding 1 depends on this layout and breaks if either value moves.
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
   * alert_dialog_ok, at 2131689527, is followed by answer_key_long_press at 2131689557, a gap of
   * 30 unused values. A loop that walks ids from one field to the next by adding 1 would pass
   * through numbers that match no field here.
   */
  public static final int alert_dialog_cancel = 2131689526;
  public static final int alert_dialog_ok = 2131689527;
  /**
   * The answer_key entries form a contiguous run of 17 values, 2131689557 to 2131689573, one per
   * name. answer_key_long_press comes first because its name sorts before answer_key_plus_.
   */
  public static final int answer_key_long_press = 2131689557;
  /**
   * The ten digit entries are consecutive, so answer_key_plus_N equals answer_key_plus_0 + N for N
   * from 0 to 9. For example, answer_key_plus_5 is 2131689558 + 5 = 2131689563.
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
  /**
   * The non-digit keys follow in name order (down, left, pound, right, star, up), not in any
   * layout order. So answer_key_plus_0 + 10 = 2131689568 lands on answer_key_plus_down, and
   * answer_key_plus_0 + 14 = 2131689572 lands on answer_key_plus_star.
   */
  public static final int answer_key_plus_down = 2131689568;
  public static final int answer_key_plus_left = 2131689569;
  public static final int answer_key_plus_pound = 2131689570;
  public static final int answer_key_plus_right = 2131689571;
  public static final int answer_key_plus_star = 2131689572;
  public static final int answer_key_plus_up = 2131689573;
  /**
   * app_name and app_name_remote_controller are 10 apart, at 2131689575 and 2131689585, so names
   * that sort next to each other need not hold neighbouring values.
   */
  public static final int app_name = 2131689575;
  public static final int app_name_remote_controller = 2131689585;
  public static final int app_vendor = 2131689588;
  public static final int append_copy_to_clipboard = 2131689589;
  public static final int back = 2131689632;
  public static final int bookfilelist_w = 2131689676;
  public static final int calling = 2131689718;
  public static final int cancel = 2131689719;
  public static final int canceldelete = 2131689722;
  public static final int click = 2131689755;
  public static final int click_f3 = 2131689756;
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
   * The three clv_ntf_ entries hold 2131689775 to 2131689777 in name order: empty_list,
   * has_to_bottom, has_to_top. clv_serial_num_report continues the run at 2131689778.
   */
  public static final int clv_ntf_empty_list = 2131689775;
  public static final int clv_ntf_has_to_bottom = 2131689776;
  public static final int clv_ntf_has_to_top = 2131689777;
  public static final int clv_serial_num_report = 2131689778;
  public static final int confirmdialog_w = 2131689790;
  public static final int content_detail_view_help = 2131689791;
  public static final int contentdetailview_w = 2131689792;
  public static final int copy_to_clipboard = 2131689808;
  public static final int cp_has_been_max = 2131689812;
  public static final int cp_has_been_min = 2131689813;
  public static final int day = 2131689824;
  public static final int decrease_granularity = 2131689830;
  public static final int decrease_granularity_desc = 2131689831;
  public static final int deleteallmsg = 2131689848;
  public static final int deletefailed = 2131689849;
  public static final int deletemsg = 2131689851;
  public static final int deleteok = 2131689852;
  public static final int deleting = 2131689855;
  public static final int dmapps = 2131689884;
  public static final int doubleclick = 2131689897;
  public static final int doubleclick_f3 = 2131689898;
  public static final int doubleclick_volume_down = 2131689899;
  public static final int doubleclick_volume_up = 2131689900;
  /**
   * dummyTagId takes its place by the character order of its name, after doubleclick_volume_up
   * because 'u' follows 'o'. Its value 2131689933 lies between the neighbouring 2131689900 and
   * 2131689940, keeping the rising order.
   */
  public static final int dummyTagId = 2131689933;
  public static final int empty_content = 2131689940;
  /**
   * engine_btn_compatible through engine_btn_send_emu hold nine consecutive values, 2131689949 to
   * 2131689957. The run continues unbroken through the four engine_device_ entries, enter, and
   * enter_dm_settings, whose _desc twin ends it at 2131689964.
   */
  public static final int engine_btn_compatible = 2131689949;
  public static final int engine_btn_debug = 2131689950;
  public static final int engine_btn_iap_enter = 2131689951;
  public static final int engine_btn_iap_exit = 2131689952;
  public static final int engine_btn_iap_upgrade = 2131689953;
  public static final int engine_btn_info = 2131689954;
  public static final int engine_btn_learn = 2131689955;
  public static final int engine_btn_send_data = 2131689956;
  public static final int engine_btn_send_emu = 2131689957;
  public static final int engine_device_offline = 2131689958;
  public static final int engine_device_online = 2131689959;
  public static final int engine_device_oppo = 2131689960;
  public static final int engine_device_volume = 2131689961;
  public static final int enter = 2131689962;
  public static final int enter_dm_settings = 2131689963;
  public static final int enter_dm_settings_desc = 2131689964;
  public static final int explain_current = 2131690019;
  public static final int explain_current_desc = 2131690020;
  public static final int extract_phone_url = 2131690026;
  /**
   * The f3_key entries are 16 consecutive values, 2131690029 to 2131690044, laid out like the
   * answer_key_plus_ entries but without a long-press entry in front. So a key's offset from its
   * _plus_0 entry is the same in both groups. For example, answer_key_plus_star -
   * answer_key_plus_0 = 2131689572 - 2131689558 = 14, and f3_key_plus_0 + 14 = 2131690043, which
   * is f3_key_plus_star.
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
  public static final int finish = 2131690071;
  public static final int focused_touch_click = 2131690074;
  public static final int format_input_max = 2131690080;
  public static final int format_input_prefix = 2131690081;
  public static final int format_input_remain = 2131690082;
  public static final int image_or_button_translation = 2131690140;
  public static final int image_or_button_translation_desc = 2131690141;
  public static final int increase_granularity = 2131690148;
  public static final int increase_granularity_desc = 2131690149;
  /**
   * The item_ entries are not contiguous. The four item_about_ values run from 2131690188 to
   * 2131690191, then 2131690192, 2131690194, 2131690196 and 2131690197 are skipped among
   * item_backup, item_list_sync_manage, item_recover and item_sync.
   */
  public static final int item_about_faq = 2131690188;
  public static final int item_about_history = 2131690189;
  public static final int item_about_permission = 2131690190;
  public static final int item_about_version = 2131690191;
  public static final int item_backup = 2131690193;
  public static final int item_list_sync_manage = 2131690195;
  public static final int item_recover = 2131690198;
  public static final int item_sync = 2131690199;
  public static final int launch_dmvoice = 2131690259;
  public static final int left_fling = 2131690262;
  public static final int left_fling_edit = 2131690263;
  /**
   * From list_about to list_vendor_rename, the list_ entries fill 92 consecutive values,
   * 2131690267 to 2131690358, one per name, since 2131690358 - 2131690267 + 1 = 92. No free value
   * lies between any two of them, so a new list_ field could not sit between neighbours here
   * without breaking the rising order.
   */
  public static final int list_about = 2131690267;
  public static final int list_about_faq = 2131690268;
  public static final int list_about_help = 2131690269;
  public static final int list_about_history = 2131690270;
  public static final int list_action_cancel = 2131690271;
  public static final int list_application_vendor = 2131690272;
  public static final int list_application_version = 2131690273;
  public static final int list_controller_add = 2131690274;
  public static final int list_controller_add_local = 2131690275;
  public static final int list_controller_add_remote = 2131690276;
  public static final int list_controller_add_remote_help = 2131690277;
  public static final int list_controller_clear = 2131690278;
  public static final int list_controller_delete = 2131690279;
  public static final int list_controller_favorite = 2131690280;
  public static final int list_controller_favorite_off = 2131690281;
  public static final int list_controller_favorite_on = 2131690282;
  public static final int list_controller_key = 2131690283;
  public static final int list_controller_learn = 2131690284;
  public static final int list_controller_manager = 2131690285;
  public static final int list_controller_manager_help = 2131690286;
  public static final int list_controller_manager_product = 2131690287;
  public static final int list_controller_match = 2131690288;
  public static final int list_controller_model = 2131690289;
  public static final int list_controller_nokeys = 2131690290;
  public static final int list_controller_note = 2131690291;
  public static final int list_controller_rename = 2131690292;
  public static final int list_controller_sence = 2131690293;
  public static final int list_controller_sence_add = 2131690294;
  public static final int list_controller_sence_delete = 2131690295;
  public static final int list_controller_sence_fav = 2131690296;
  public static final int list_controller_sence_rename = 2131690297;
  public static final int list_controller_sence_save = 2131690298;
  public static final int list_controller_test = 2131690299;
  public static final int list_controller_uncategory = 2131690300;
  public static final int list_controller_upload = 2131690301;
  public static final int list_controller_use = 2131690302;
  public static final int list_controllerlearn_match = 2131690303;
  public static final int list_device_fw_version = 2131690304;
  public static final int list_device_hw_version = 2131690305;
  public static final int list_device_iap_version = 2131690306;
  public static final int list_device_info = 2131690307;
  public static final int list_device_serial = 2131690308;
  public static final int list_device_status_failed = 2131690309;
  public static final int list_device_test = 2131690310;
  public static final int list_device_update = 2131690311;
  public static final int list_device_voltage = 2131690312;
  /**
   * The voice entries do not pair evenly. effect, numberic, role, style and word each have a
   * _prompt entry one value above them, but pitch, speed and volume have none. So
   * list_item_voice_pitch at 2131690317 is followed directly by list_item_voice_role at
   * 2131690318, and adding 1 to a voice id does not reliably give its prompt.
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
  public static final int list_key_add = 2131690326;
  public static final int list_key_delete = 2131690327;
  public static final int list_key_learn = 2131690328;
  public static final int list_key_rename = 2131690329;
  public static final int list_key_rename_note = 2131690330;
  public static final int list_key_rename_remark = 2131690331;
  public static final int list_key_send = 2131690332;
  public static final int list_port_z = 2131690333;
  public static final int list_product_add = 2131690334;
  public static final int list_product_delete = 2131690335;
  public static final int list_product_rename = 2131690336;
  public static final int list_settings = 2131690337;
  public static final int list_settings_author = 2131690338;
  public static final int list_settings_help = 2131690339;
  public static final int list_settings_helper = 2131690340;
  public static final int list_settings_layout = 2131690341;
  public static final int list_settings_location = 2131690342;
  public static final int list_settings_mic_sensitive = 2131690343;
  public static final int list_settings_phone_compatibility = 2131690344;
  public static final int list_settings_raid_compatibility = 2131690345;
  public static final int list_settings_raid_signal = 2131690346;
  public static final int list_settings_report = 2131690347;
  public static final int list_settings_voice_delay = 2131690348;
  public static final int list_settings_voice_oppo = 2131690349;
  public static final int list_settings_voice_sensitive = 2131690350;
  public static final int list_settings_volume = 2131690351;
  public static final int list_upload_bkf = 2131690352;
  public static final int list_upload_z = 2131690353;
  public static final int list_upload_z_air = 2131690354;
  public static final int list_upload_z_vendor = 2131690355;
  public static final int list_vendor_add = 2131690356;
  public static final int list_vendor_delete = 2131690357;
  public static final int list_vendor_rename = 2131690358;
  /**
   * long_press_key_0 to long_press_key_9 are consecutive, 2131690379 to 2131690388, so
   * long_press_key_N equals long_press_key_0 + N. The f2, pound and star entries follow at
   * 2131690389 to 2131690391.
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
  /**
   * longpress_f3 and the two longpress_volume_ entries, spelled without the underscore, still
   * continue the same run at 2131690392 to 2131690394. This works because '_' sorts before 'p',
   * placing longpress after long_press_.
   */
  public static final int longpress_f3 = 2131690392;
  public static final int longpress_volume_down = 2131690393;
  public static final int longpress_volume_up = 2131690394;
  /**
   * The mode_ values skip one number. mode_auto, mode_code and mode_hot are 2131690414 to
   * 2131690416, then mode_wet is 2131690418 and mode_wind is 2131690419. Computing an entry as
   * mode_auto + index fails after mode_hot, since mode_auto + 3 = 2131690417 matches no field
   * here.
   */
  public static final int mode_auto = 2131690414;
  public static final int mode_code = 2131690415;
  public static final int mode_hot = 2131690416;
  public static final int mode_wet = 2131690418;
  public static final int mode_wind = 2131690419;
  public static final int month = 2131690420;
  public static final int musicfilelist_w = 2131690429;
  public static final int nextpage = 2131690507;
  public static final int nextstep = 2131690508;
  /**
   * The three num_report_mode_ entries hold 2131690543, 2131690544 and 2131690545 in name order:
   * auto, num, value.
   */
  public static final int num_report_mode_auto = 2131690543;
  public static final int num_report_mode_num = 2131690544;
  public static final int num_report_mode_value = 2131690545;
  public static final int ok = 2131690548;
  public static final int open_button_report = 2131690554;
  public static final int open_button_report_desc = 2131690555;
  /**
   * open_button_report and its _desc end at 2131690555, and open_image_report starts at
   * 2131690559, leaving 2131690556 to 2131690558 unused here. So the open_ pairs are not one
   * contiguous block, even though each pair keeps its +1 step.
   */
  public static final int open_image_report = 2131690559;
  public static final int open_image_report_desc = 2131690560;
  public static final int open_screen_dim_state = 2131690561;
  public static final int open_screen_dim_state_desc = 2131690562;
  public static final int openclose_button_report = 2131690568;
  public static final int openclose_button_report_desc = 2131690569;
  public static final int openclose_image_report = 2131690570;
  public static final int openclose_image_report_desc = 2131690571;
  public static final int openmsg = 2131690573;
  public static final int press_volume_down_up_at_the_same_time = 2131690631;
  public static final int previouspage = 2131690632;
  public static final int pushmsgactivity = 2131690643;
  public static final int pushmsgoperate = 2131690644;
  public static final int quit_select_all = 2131690654;
  public static final int repeat_current = 2131690708;
  public static final int repeat_current_desc = 2131690709;
  /**
   * The request_ entries fill 16 consecutive values, 2131690713 to 2131690728. Among them,
   * request_speaker_report, request_speaker_report_failed and request_speaker_report_ok sit at
   * 2131690724, 2131690725 and 2131690726.
   */
  public static final int request_adapter_test = 2131690713;
  public static final int request_compatible_report = 2131690714;
  public static final int request_controller = 2131690715;
  public static final int request_controller_learn_list = 2131690716;
  public static final int request_controller_list = 2131690717;
  public static final int request_product_list = 2131690718;
  public static final int request_protocol_list = 2131690719;
  public static final int request_remoter_out = 2131690720;
  public static final int request_remoter_test = 2131690721;
  public static final int request_speaker_in = 2131690722;
  public static final int request_speaker_out = 2131690723;
  public static final int request_speaker_report = 2131690724;
  public static final int request_speaker_report_failed = 2131690725;
  public static final int request_speaker_report_ok = 2131690726;
  public static final int request_speaker_test = 2131690727;
  public static final int request_vendor_list = 2131690728;
  public static final int right_fling = 2131690738;
  /**
   * save at 2131690799 and savefailed at 2131690810 are 11 apart, so the save entries are not one
   * contiguous run.
   */
  public static final int save = 2131690799;
  /**
   * The ok entry sits at a different offset from the failed entry here than in the send group
   * below. saveok - savefailed = 2131690811 - 2131690810 = 1, while sendok - sendfailed =
   * 2131690855 - 2131690853 = 2. The difference arises because saving sorts after saveok, but
   * sending sorts before sendok.
   */
  public static final int savefailed = 2131690810;
  public static final int saveok = 2131690811;
  public static final int saving = 2131690812;
  public static final int search = 2131690818;
  public static final int search_menu_title = 2131690825;
  public static final int select_all = 2131690841;
  /**
   * send is 2131690851 and sendfailed is 2131690853, so 2131690852 belongs to no field here.
   */
  public static final int send = 2131690851;
  public static final int sendfailed = 2131690853;
  public static final int sending = 2131690854;
  public static final int sendok = 2131690855;
  public static final int sharemsg = 2131690873;
  public static final int sildeleft = 2131690891;
  public static final int slidedown = 2131690896;
  public static final int slideright = 2131690897;
  public static final int slideup = 2131690898;
  public static final int speaker_separator_short = 2131690912;
  /**
   * The st_ entries fill 51 consecutive values, 2131690922 to 2131690972, from st_call_someone to
   * st_undefined. st_undefined holds an ordinary value in the run, not zero or a negative marker.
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
   * status_bar_notification_info_overflow follows st_undefined at 2131690980, eight above it.
   */
  public static final int status_bar_notification_info_overflow = 2131690980;
  public static final int t9_shortcut_managerment = 2131691002;
  public static final int tap_key_mm = 2131691008;
  public static final int tap_key_qq = 2131691009;
  /**
   * The test_ entries run from 2131691014 to 2131691021, then 2131691022 is skipped and
   * test_wave_trangle takes 2131691023.
   */
  public static final int test_0_frequency = 2131691014;
  public static final int test_1_frequency = 2131691015;
  public static final int test_air_code = 2131691016;
  public static final int test_blink = 2131691017;
  public static final int test_debug = 2131691018;
  public static final int test_iap_enter = 2131691019;
  public static final int test_iap_exit = 2131691020;
  public static final int test_ir_lean = 2131691021;
  public static final int test_wave_trangle = 2131691023;
  /**
   * The four toggle_ entries are consecutive, 2131691042 to 2131691045.
   */
  public static final int toggle_bluetooth_enable = 2131691042;
  public static final int toggle_flashlight = 2131691043;
  public static final int toggle_locationservice_enable = 2131691044;
  public static final int toggle_tp_state = 2131691045;
  public static final int upload_controller = 2131691069;
  public static final int welcome = 2131691115;
  /**
   * wind_auto is 2131691120 and the three levels follow it, so wind_levelN equals wind_auto + N
   * for N from 1 to 3. For example, wind_level2 is 2131691120 + 2 = 2131691122.
   */
  public static final int wind_auto = 2131691120;
  public static final int wind_level1 = 2131691121;
  public static final int wind_level2 = 2131691122;
  public static final int wind_level3 = 2131691123;
  /**
   * year holds the largest value here, 2131691138. The span from abc_action_bar_home_description
   * (2131689474) is 2131691138 - 2131689474 + 1 = 1665 values, while the class declares 415
   * fields, so most numbers in that span belong to no field. All values are positive and lie
   * 2147483647 - 2131691138 = 15792509 below Integer.MAX_VALUE, so adding a larger offset to year
   * would overflow an int.
   */
  public static final int year = 2131691138;

  /**
   * The private constructor stops any other class from making an instance. Every member is static,
   * so no instance is ever needed to read a value.
   */
  private R$string() {}
}

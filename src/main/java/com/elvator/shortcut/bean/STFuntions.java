/*
 * Defines the set of shortcut functions as enum constants, each holding a display label, an
 * optional description (null when not given), a number (-1 when not given) and a flag checked when
 * isValid is called with isDMApp true. Integer ids for menu, gesture and key bindings are built by
 * OR-ing a constant's ordinal with one flag bit, and getSTFuntionsById masks those bits off to get
 * the constant back. isValid decides per constant, from the SDK level, DeviceInfo2 checks and a
 * reflective class probe, whether the function is offered. getName(Object) expands the plain label
 * with a bound value, such as a dial target, an app name or an on/off action.
 */
package com.elvator.shortcut.bean;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.DeviceInfo2;

/**
 * Ids come from ordinal(), so the order of the constants matters: inserting, removing or
 * reordering one shifts the ordinal of every later constant, and an id computed before the change
 * would then map to a different function. Ordinals must also stay below 1024 so they never overlap
 * the lowest flag bit.
 */
public enum STFuntions {

  /**
   * Ordinal 0; getSTFuntionsById returns it for any id it cannot map, and isValid reaches its
   * default branch for it, so it is never valid.
   */
  UNDEFINE("未定义"),
  SHOW_SHORTCUT_MENU("弹出全局快捷菜单"),
  GO_BACK("返回"),
  GO_HOME("返回到桌面"),
  SHOW_RECENTS("打开最近运行的应用"),
  SHOW_NOTIFICATIONS("打开通知栏"),
  NAVIGATE_FORWARD("下一焦点", false),
  NAVIGATE_BACKWARD("上一焦点", false),
  IMAGE_REMARKS("执行图形翻译",false,115, "可在第三方应用中将一些提示成图片或按钮加数字的地方重新命名提示内容。可设置成通过快捷手势、快捷菜单、编号模式输入编号的方式启用此功能。"),
  GRANULARITY_INCREASE("智能模式正向切换", false),
  GRANULARITY_DECREASE("智能模式反向切换", false),
  NAVIGATE_TO_BEGINNING("焦点到顶部", false),
  NAVIGATE_TO_END("焦点到底部", false),
  NAVIGATE_LAST_PAGE("列表滚动到上一页","当前页面显示较长时，快速从当前页面往上翻一页，可实现快速往上切换焦点的目的。"),
  NAVIGATE_NEXT_PAGE("列表滚动到下一页","当前页面显示较长时，快速从当前页面往下翻一页，可实现快速往下切换焦点的目的。"),
  DM_VIRTUAL_SCREEN("打开屏幕编辑"),
  FULL_SCREEN_READ_FROM_BEGINNING("全文朗读", false),
  FULL_SCREEN_READ_FROM_CURSOR("从当前位置开始朗读", false),
  SHOW_OCR_MENU("弹出文字图像识别菜单",false,"此快捷菜单中包含焦点引导点击、验证码识别、微信拼图验证等功能，默认手势为单指右滑打开此菜单。"),
  LAUNCH_DMVOICE("启动点明语音", "正式版用户可通过语音控制手机，需安装点明语音应用，点明语音使用方法可参照点明语音设置界面里的帮助。可设置成通过快捷手势、快捷键、摇一摇、编号模式输入编号的方式等方式启用此功能。"),
  VOICE_NOTES("启动语音记事", "正式版用户可通过语音的方式快速输入记事本内容，此功能是通过点明语音实现的，启动后直接说出需要记录的内容即可，说完后会自动在点明记事里面新增一个记事本文件，当天多次记录的内容都保存在同一个文件里。可设置成通过快捷手势、快捷键、编号模式输入编号的方式启用此功能。"),
  CH_EN_TRANSLATE("中英文翻译",116, "可将在第三方应用中某一个焦点中包含的中文翻译成英文、英文翻译成中文，通过快捷方式启用翻译功能，会自动将翻译的结果复制到剪切板。可通过快捷手势、快捷键、快捷菜单、点明语音、编号模式输入编号的方式启用此功能。"),
  /**
   * The number is fixed once, at class initialisation, from the running SDK level: 118 on API 24
   * and up, otherwise -1.
   */
  AUTO_INPUT_PASSWORD("自动输入密码", false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 118 : -1,"可在微信、支付宝、京东等应用中输入支付密码的页面上通过快捷方式启动自动输入密码，此功能需在点明设置、其他设置、自动输入密码中设置好各个密码，并同时设置好通过快捷手势还是快捷键启动自动输入密码，快捷菜单中也默认有此功能。此功能仅支持安卓7.0及以上系统。"),
  ADJUST_SPEED_OF_SPEECH("语速调节", 70),
  REPORT_CURRENT_STATE("播报当前手机状态", 66, "可播报当前有几个未读短信和未接来电，电量多少，当前是否在录音状态，无线网络、数据网络、蓝牙、飞信模式、qq和微信的消息播报是否是打开的，如果这些是关闭的则不播报。可通过快捷手势、快捷键、快捷菜单、点明语音、编号模式输入编号的方式启用此功能。"),
  SWITCH_ONOFF_DATA_NETWORK("数据网络开关", 62,"仅支持小米、华为、定制键盘手机"),
  SWITCH_ONOFF_WLAN("无线网络开关", 63,"需允许点明安卓打开WIFI权限"),
  SWITCH_ONOFF_LOCATION_SERVICE("定位服务开关", 117,"仅支持华为安卓7.0及以上机型"),
  SWITCH_ONOFF_BLUETOOTH("蓝牙开关", 61,"需允许点明安卓打开蓝牙权限"),
  SCREENSHOTS_AND_SHARE("截屏并分享", 90, "将当前所在页面截屏下来，并弹出分享的页面，选择通过qq、微信等方式发送。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  SWITCH_ONOFF_REPORT_MM_MSG("切换微信消息播报模式", 77,"当来了一条新的微信消息，设置是否播报出新消息内容。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  SWITCH_ONOFF_REPORT_QQ_MSG("QQ消息播报打开或关闭", 78, "当来了一条新的QQ消息，设置是否播报出新消息内容。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  COPY("复制", false, 74, "将当前焦点复制到剪切板，仅支持在第三方应用上使用。可通过快捷手势、快捷菜单、点明语音、编号模式输入编号的方式启用此功能。"),
  COPY_WITH_APPEND("追加复制", false, 75, "将当前焦点追加复制到剪切板，仅支持在第三方应用上使用。可设置成通过快捷手势、快捷菜单、编号模式输入编号的方式启用此功能。"),
  EXTRACT_URL("提取链接和号码", false , 76, "将当前焦点中的链接或者号码提取出来，可选择复制、打电话、打开链接等操作，仅支持在第三方应用上使用。可通过快捷手势、快捷菜单、点明语音、编号模式输入编号的方式启用此功能。"),
  ADJUST_MEDIA_VOLUME("媒体音量调节", 71),
  MAKE_PHONE_CALL("号码直拨", 112, "打开输入拨打号码界面。"),
  SWITCH_ONOFF_COUNT_DOWN("启动或停止倒计时"),
  START_OR_SUSPEND_COUNT_DOWN("暂停或继续计时"),
  START_OR_SUSPEND_DMMUSIC("暂停或继续播放点明音乐", 114, "当点明音乐在后台播放歌曲时，可通过此功能暂停或继续播放"),
  START_OR_SUSPEND_DMBOOK("暂停或继续播放点明读书" , 113, "当点明读书在后台阅读书籍时，可通过此功能暂停或继续播放"),
  SWITCH_ONOFF_FLASHLIGHT("手电筒开关", 64,"仅支持安卓6.0及以上系统。可通过快捷手势、快捷键、点明语音、编号模式输入编号的方式启用此功能。"),
  SWITCH_ONOFF_AUTO_SHOW_IME("自动弹出输入法打开或关闭", 120),
  SWITCH_ONOFF_REPORT_SYSTEM_NOTIFICATION("系统通知消息播报打开或关闭", 79, "当来了一条新的系统通知消息，设置是否播报出新消息内容。可通过快捷手势、编号模式输入编号的方式启用此功能。"),
  REPORT_CURSOR("重复朗读", false),
  REPORT_CURSOR_WITH_EXPLAIN("逐字朗读", false,121),
  DISABLE_DMPHONEAPP_VOICE("关闭读屏音"),
  LAUNCH_DMSETTINGS("点明设置"),
  ADJUST_DMPHONEAPP_VOLUME("读屏音量调节"),
  SWITCH_ONOFF_IMAGE_REPORT("读出图片信息打开或关闭"),
  SWITCH_ONOFF_BUTTON_REPORT("读出按钮信息打开或关闭"),
  ADJUST_RING_VOLUME("铃声音量调节", 72),
  DISABLE_DMPHONEAPP("关闭点明读屏",125),
  SWITCH_ONOFF_SCREEN_DIM("黑屏省电模式开关"),
  OPEN_SCREEN_DIM_STATE("打开黑屏省电模式"),
  CLOSE_SCREEN_DIM_STATE("关闭黑屏省电模式"),
  REPORT_TIME_AND_REVERT_COUNTER("播报当前时间和计时时间"),
  SWITCH_ONOFF_DMPHONEAPP_VOICE("打开或关闭读屏音"),
  SWITCH_ONOFF_DMPHONEAPP("开启或关闭读屏"),
  START_RECORD("启动或停止录音", 65),
	START_VOICE_ASSISTANT("启动语音助手"),
	LAUNCH_DM_APP("启动某个点明应用"),
	LAUNCH_SYSTEM_APP("启动某个系统应用"),
	LAUNCH_IFLYTEK_YUDIAN("启动快说语音助手"),
	FOCUS_FIRST_EDITTEXT("焦点移动到第一个编辑控件",false),
  LAUNCH_MM("打开微信",102, "打开微信应用。可通过快捷手势、快捷键、点明语音、编号模式输入编号的方式启用此功能。"),
  LAUNCH_QQ("打开QQ",101, "打开QQ应用。可通过快捷手势、快捷键、点明语音、编号模式输入编号的方式启用此功能。"),
  SWITCH_ONOFF_AUDIO_RECORD("启动或停止录音"),
  LAUNCH_SYSTEM_SETTINGS("打开系统设置"),
  TOGGLE_TP_STATE("打开关闭触摸屏"),
  SWITCH_ONOFF_FMRADIO("打开或关闭收音机"),
  FMRADIO_NEXT_FREQUENCY("向后切换收音机频道"),
  TOGGLE_OUTPUT_FMRADIO("切换收音机耳机或外放"),
  CALL_SOMEONE("固定拨打某个电话"),
  FMRADIO_LAST_FREQUENCY("向前切换收音机频道"),
  FOCUS_LAST_EDITTEXT("焦点移动到最后一个编辑控件",false),
  START_COUNT_DOWN_90MIN("启动90分钟倒计时", 69),
  START_COUNT_DOWN_30MIN("启动半小时倒计时", 67),
  START_COUNT_DOWN_60MIN("启动一小时倒计时", 68),
  START_COUNT_DOWN_120MIN("启动两小时倒计时", 123),
  LAUNCH_ALIPAY("打开支付宝",103, "打开支付宝应用。可通过快捷手势、快捷键、点明语音、编号模式输入编号的方式启用此功能。"),
  REPORT_LOCATION_INFO("播报当前位置信息", 60,"需在系统设置中打开位置信息。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_SCANNER("支付宝扫一扫", 88,"快速跳转到支付宝扫一扫的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_PAY("支付宝付钱",87, "快速跳转到支付宝付钱的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_INCOME("支付宝收钱", 89,"快速跳转到支付宝收钱的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_TRANSFER("支付宝转账", 85,"快速跳转到支付宝转账的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_YUEBAO_CHARGE("支付宝余额宝转入", 86,"快速跳转到支付宝余额宝转入的界面。此功能需将余额宝菜单设置在支付宝首页我的应用中显示。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_ALIPAY_BILL("支付宝账单", 84,"快速跳转到支付宝账单的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_MAKE_FRIEND("微信添加朋友或好友申请",95, "快速跳转到微信添加朋友或好友申请的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_WALLET("微信钱包",93, "快速跳转到微信钱包的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_COLLECTION("微信收藏",94, "快速跳转到微信收藏的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_FRIEND_CENTER("微信朋友圈",97, "快速跳转到微信朋友圈的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_COLLECTION_AND_PAYMENT("微信收付款",98, "快速跳转到微信收付款的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  CHECK_MM_UNREAD_MSG("查看微信未读消息", 96, "快速查看微信未读消息。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  OPEN_MM_SCANNER("微信扫一扫",99, "快速跳转到微信扫一扫的界面。可设置成通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  CHECK_ALL_CONFIGURATION("自动化配置所有项",80, "即点明设置、检查配置、自动检查中的强制检查所有项功能，该过程需要十分钟左右，自动化配置过程中请勿触摸屏幕。适用于华为、小米手机对点明安卓、点明通讯等应用的权限、后台保护、自启动等等进行自动化配置。"),
  COPY_DEVICE_ID("复制手机串号并分享", 91,"将手机串号复制下来，并弹出分享的页面，选择通过qq、微信等方式发送。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  TOGGLE_DEFAULT_IME("设置默认输入法",119,"方便切换默认输入法为点明输入法或者第三方输入法。可通过快捷手势、点明语音、编号模式输入编号的方式启用此功能。"),
  ADJUST_BRIGHTNESS("屏幕亮度调节", 73),
  INITIATE_MM_CHAT("打开和某个微信好友的聊天页面", "可输入好友的名称或部分名称来搜索到该好友，输入的名称建议在微信搜索里尝试下可以搜索到该好友再将好友名称复制过来，如果输入错别字就不能正确搜索到好友了。"),
  INITIATE_QQ_CHAT("打开和某个QQ好友的聊天页面", "可输入好友的名称或部分名称来搜索到该好友，输入的名称建议在QQ搜索里尝试下可以搜索到该好友再将好友名称复制过来，如果输入错别字就不能正确搜索到好友了。"),
  INITIATE_MM_CALL("打开和某个微信好友的语音通话", "可输入好友的名称或部分名称来搜索到该好友，输入的名称建议在微信搜索里尝试下可以搜索到该好友再将好友名称复制过来，如果输入错别字就不能正确搜索到好友了。"),
  FOCUS_OCR("焦点文字识别", false, 107, "可将第三方应用里的一些图片中包含的文字信息朗读出来，也可在点明看看中选择拍照或者选择图片来识别出其中包含的文字信息，如识别快递单上的文字、卡片证件上的文字、好友发过来的截图中包含的文字信息等等。"),
  FULL_SCREEN_OCR("全屏文字识别", false, 108, "可将整个屏幕中包含的文字信息朗读出来。"),
  IMAGE_OCR("图像内容识别",false),
  SCENE_OCR("场景识别",false),
  ID_CARD_IDENTIFICATION("身份证正面识别",false),
  BANK_CARD_IDENTIFICATION("银行卡识别",false),
  CAR_TYPE_INDENTIFICATION("车型识别",false),
  BUSINESS_CARD_IDENTIFICATION("名片识别",false),
  DRIVER_LICENSEE_IDENTIFICATION("驾驶证识别",false),
  DRIVING_LICENSEE_IDENTIFICATION("行驶证识别",false),
  LICENSE_PLATE_IDENTIFICATION("车牌识别",false),
  FOOD_IDENTIFICATION("菜品识别",false),
  LOGO_IDENTIFICATION("商标识别",false),
  ANIMAL_IDENTIFICATION("动物识别",false),
  PLANT_IDENTIFICATION("植物识别",false),
  VERIFICATION_CODE_IDENTIFICATION("验证码识别", false, 109, "可识别出图片中的验证码，识别后自动复制到剪切板。"),
  FOCUS_CLICK_GUIDE("焦点引导点击", false, 104, "在安卓8.0及以上的系统中一些无法通过双击激活的焦点，可通过此方式点击激活此焦点，可设置成通过快捷手势、文字图像识别菜单、点明语音、编号模式输入编号的方式启用此功能。"),
  FOCUS_CHARATER_CLICK_GUIDE("焦点内引导点击", false, 105, "可激活一些通过双击屏幕无法激活的焦点，比如一些焦点中同时包含文字和链接，此时就无法激活链接，这个时候就可以使用焦点内引导点击，启用后根据语音提示操作即可。"),
  FULL_SCREEN_WORDS_CLICK_GUIDE("全屏引导点击", false, 106, "当第三方应用中一些页面上很多焦点中包含的文字不读，或者都读成按钮，以及无法使用触摸浏览来浏览页面，或者很多焦点无法点击的时候，可使用此功能，启用后根据语音提示操作即可。"),
	/**
	 * The label is picked at class initialisation by SDK level, so on API 24 and up getName
	 * returns the first string and below it the second.
	 */
	MM_VERIFICATION_GUIDE(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? "微信登录自动验证" : "微信登录引导验证", false, 111, "当微信账号换手机登陆时有时弹出拼图验证，可启用此功能。"),
	QQ_VERIFICATION_GUIDE("QQ登录引导验证",false,122, "当QQ账号换手机登陆时有时弹出拼图验证，可启用此功能。"),
  DESCRIBING_PICTURE("看图说话", false, "一句话描述图片中的场景信息，也可在点明看看中选择拍照或者选择图片进行场景识别。"),
  FOCUS_LONG_PRESS("执行长按操作", false, "有些焦点需要双击并长按，如在QQ消息列表界面，长按一个消息可弹出复制、恢复、撤回的选择，通过此功能可方便实现长按的功能。仅支持安卓7.0及以上系统。"),
  START_COMBINED_GESTURES("启动两步模式", "在执行完第一个手势后，再做第二个手势，如默认的先向右再向上，再用一个向上再向下手势，就是启动或停止录音的功能了。5秒内没有操作第二步手势则退出此模式。注意，当第二步手势为快速上、下、左、右滑的时候，只可在第三方应用上使用。设置后请在读屏设置、新快捷手势管理中查看或设置第二步手势对应的功能。可设置成通过快捷菜单、快捷手势启用此功能。"),
  START_UNIVERSAL_GESTURE("启动编号模式", "可通过输入数字编号执行不同的功能，设置后还需在读屏设置、新快捷手势管理中查看或设置各个编号对应的功能。可设置成通过快捷菜单、快捷手势、快捷键启用此功能。"),
	INITIATE_MM_TRANSFER("打开和某个微信好友的转账页面"),
  CHECK_DMPHONEAPP_CONFIGURATION("点明安卓自动化配置",81, "该过程需要半分钟左右，自动化配置过程中请勿触摸屏幕。适用于华为、小米等手机对点明安卓的权限、后台保护、悬浮窗等等进行自动化配置。"),
  CHECK_DMPHONEPACKAGE_CONFIGURATION("点明通讯自动化配置",82, "该过程需要半分钟左右，自动化配置过程中请勿触摸屏幕。适用于华为、小米等手机对点明通讯的权限、后台保护、悬浮窗等等进行自动化配置。"),
  CHECK_DMCLOCK_CONFIGURATION("点明时钟自动化配置",83, "该过程需要半分钟左右，自动化配置过程中请勿触摸屏幕。适用于华为、小米等手机对点明时钟的权限、后台保护等等进行自动化配置。"),
  CHECK_DM_MESSAGE("打开点明消息", 100),
  COPY_AND_SHARE_LOCATION_INFO("复制当前位置并分享",92,"需在系统设置中打开位置信息。可通过快捷手势、编号模式输入编号的方式启用此功能。"),
  REPORT_CLIPBOARD_CONTENT("朗读剪贴板"),
  INSERT_VERIFICATION_CODE("粘贴短信验证码","在需要输入短信验证码的地方，来了一条新的短信后自动复制短信中的验证码，选择插入验证码即将验证码输入到编辑框中"),
  UNIVERSAL_EDITOR("打开焦点编辑",false),
  CURRENT_TEXT_SHARE("分享当前朗读内容",false),
	THIRDAPP_HANDUP_ACTIVICATION("抬手激活开关",false),
	ADJUST_ACCESSIBILITY_VOLUME("无障碍音量调节"),
	REPORT_TIME("播报时间"),
	REPORT_WEATHER("播报天气"),
	REPORT_DETAILED_DATE("播报阳历日期、星期、阴历"),
	REPORT_BATTERY_LEVEL("播报电量"),
	REPORT_NETWORK_INFO("播报网络信号、sim卡信号"),
	REPORT_REVERT_COUNTER("倒计时剩余时间"),
	QUICK_APP_LIST("快捷应用列表"),
	SWITCH_ONOFF_CONTENT_CHANGED_PROMPT("焦点内容变化朗读开关"),
	SHOW_APP_SHORTCUT_MENU("弹出应用快捷菜单",126),
	SHOW_GRANULARITY_MENU("弹出智能模式菜单"),
	SUPER_EDITOR("超级搜索"),
	FOCUS_DOUBLE_CLICK("执行双击操作"),
	SWITCH_ONOFF_SUPER_READING("开启或关闭超级朗读"),
	SWITCH_ONOFF_VIEW_SCROLL_EFFECT("列表滚动提示开关"),
	LAUNCH_DMMARKET("点明市场"),
  FULL_COPY("全文复制"),
  SCREEN_LOCK("屏幕锁定"),
  STOPSPEAK_PROXIMITY_CLOSE("开启或关闭使用近距离传感器打断朗读"),
  DM_EDITOR_SELECTOR("超级编辑器"),
  DM_EDITOR_FULL("打开全文编辑",false),
  DM_EDITOR_CLIPBOARD("打开剪贴板编辑"),
  DM_EDITOR_FILE("打开文档编辑"),
  SCREEN_FREEZE("屏幕冻结"),
  SWITCH_ONOFF_SCREEN_FREEZE("屏幕冻结开关"),
  MM_ADD_FRIEND("加微信好友"),
  DUMP_WINDOW_INFO("打印窗口信息",false),
  DUMP_FOCUS_INFO("打印焦点信息",false),
  SHOW_CONTROL_CENTER("打开控制中心"),
  ENTER_NOTIFICATION_CENTER("进入通知中心",110),
  DM_EDITOR_NEW("新建"),

  /**
   * The constants from here on come after a blank line but still take consecutive ordinals, so
   * they follow the same id rules.
   */
  MEDIA_CONTROL_MENU("媒体控制"),
  MEDIA_PLAY_PAUSE("暂停/继续"),
  MEDIA_PREVIOUS("上一首"),
  MEDIA_NEXT("下一首"),
  MEDIA_PAUSE("全部暂停"),
	SWITCH_ONOFF_ALL_NOTIFICATION_REPORT("暂停全部通知播报开关"),
	SWITCH_ONOFF_TIME_KEEPING("启动或停止正计时"),
    CLIPBOARD_MANAGEMENT("剪贴板管理器"),
	AGREE_APP_AGREEMENT("协议自动勾选"),
	LIVE_CAPTION("开启或关闭视频字幕识别"),
	KANKAN_TAKEPICTURE("点明看看随意拍"),
	CONTINUOUS_CLICK("连续自动点击",false, 127),
	SWITCH_ONOFF_SCREEN_ROTATION("屏幕自动旋转开关"),
	SCREEN_ROTATION_OFF("关闭屏幕自动旋转"),
	SCREEN_ROTATION_ON("打开屏幕自动旋转"),
	CONTINUOUS_CLICK_SETTINGS("连续自动点击设置",128),
	SWITCH_ONOFF_AUTO_FOCUS_OCR("开启或关闭自动焦点文字识别"),
	AUTO_FOCUS_OCR("自动焦点文字识别"),
	SWITCH_ONOFF_AUTO_SCREEN_OCR("开启或关闭自动全屏文字识别"),
	CHECK_OCR_RECORD("查看识别记录"),
	SHOW_TEXT_LABEL_RECOGNITION("文字标签识别",false),
    SHOW_IMAGE_LABEL_RECOGNITION("图像标签识别",false),
	FOCUS_IMAGE_RECOGNITION("焦点图像识别",false),
	SCREEN_IMAGE_RECOGNITION("全屏图像识别",false),
  /**
   * The semicolon ends the constant list; fields, constructors and methods follow.
   */
  ;

  public static final String CALL_SOMEONE_KEY_SUFFIX = "CallSomeOne";
  public static final String LAUNCH_APP_KEY_SUFFIX = "App";

  /**
   * Flag bits 10, 11 and 12 (1024, 2048, 4096) mark the kind of binding; the combined mask is
   * 7168, and the ordinal sits in the bits below it.
   */
  private static final int SHORTCUT_MENU_MASK = 1 << 12;
  private static final int SHORTCUT_GESTURE_MASK = 1 << 10;
  private static final int SHORTCUT_KEY_MASK = 1 << 11;
  private static final int SHORTCUT_MASK = SHORTCUT_MENU_MASK | SHORTCUT_GESTURE_MASK | SHORTCUT_KEY_MASK;

  // 只有带有快捷方式标志位的编号才对应到功能
  public static STFuntions getSTFuntionsById(int id) {
    STFuntions[] sts = STFuntions.values();
    // Clears all three flag bits to get the ordinal back, e.g. 4098 & ~7168 = 2, which is GO_BACK.
    int index = id & ~SHORTCUT_MASK;
    // An id with none of the flag bits set is rejected, so a bare ordinal such as 2 gives
    // UNDEFINE. A negative id keeps its sign bit after masking, so index >= 0 fails and it also
    // gives UNDEFINE. An index past the last constant does the same, so unknown ids never throw
    // here.
    if ((id & SHORTCUT_MASK) != 0 && sts.length > index && index >= 0) {
      return sts[index];
    }
    return UNDEFINE;
  }

  /**
   * Example: GO_BACK has ordinal 2, so its menu id is 2 | 4096 = 4098, which getSTFuntionsById
   * maps back to GO_BACK.
   */
  public int getShortcutMenuId() {
    return ordinal() | SHORTCUT_MENU_MASK;
  }

  /**
   * Example: GO_BACK gives 2 | 1024 = 1026 as its gesture id. Ids of different kinds for the same
   * constant differ only in the flag bit.
   */
  public int getShortcutGestureId() {
    return ordinal() | SHORTCUT_GESTURE_MASK;
  }

  /**
   * Example: GO_BACK gives 2 | 2048 = 2050 as its key id.
   */
  public int getShortcutKeyId() {
    return ordinal() | SHORTCUT_KEY_MASK;
  }

  /**
   * name is the display label that getName() returns and that getName(Object) builds on. desc
   * stays null for constants built without a description, so getDesc() may return null.
   */
  private String name;
  private String desc;
  public String getDesc() {
  	return desc;
  }

  /**
   * Defaults to true. Only the constructors that take a boolean can clear it, and isValid then
   * returns false whenever it is called with isDMApp true.
   */
  private boolean isValidInDMApp = true;
  /**
   * Stays -1 unless a constructor taking an int sets it; getNum hands it out unchanged.
   */
  private int num = -1;

  /**
   * Each overload sets only the fields it takes; the rest keep their defaults (desc null,
   * isValidInDMApp true, num -1).
   */
  STFuntions(String name, String desc) {
  	this.name = name;
  	this.desc = desc;
  }

  STFuntions(String name) {
  	this.name = name;
  }

  STFuntions(String name, boolean isValidInDMApp) {
  	this.name = name;
  	this.isValidInDMApp = isValidInDMApp;
  }
  
   STFuntions(String name, boolean isValidInDMApp, String desc) {
	 this.name = name;
	 this.isValidInDMApp = isValidInDMApp;
	 this.desc = desc;
  }

  STFuntions(String name, int num) {
    this.name = name;
    this.num = num;
  }
  
  STFuntions(String name, int num, String desc) {
    this.name = name;
    this.num = num;
    this.desc = desc;
  }

  STFuntions(String name, boolean isValidInDMApp, int num) {
    this.name = name;
    this.isValidInDMApp = isValidInDMApp;
    this.num = num;
  }

  STFuntions(String name, boolean isValidInDMApp, int num, String desc) {
    this.name = name;
    this.isValidInDMApp = isValidInDMApp;
    this.num = num;
    this.desc = desc;
  }
  
  /**
   * Set once in the static block below, from the device string read at class initialisation.
   */
  static final boolean isNoainX7;
  static final boolean isAlpsMy2016;
  static final boolean isMiWangM2s;

  static {
    // The device string is read a single time here; the two comparisons that follow need an exact,
    // case-sensitive match with the listed literals.
    String deviceString = DeviceInfo2.getDeviceString();
    isNoainX7 = "NOAIN_NOAIN X7-C_NOAIN_X7-C".equals(deviceString)
        || "N11_N11_N11".equals(deviceString)
        || "alps_HT-F8_HT-F8".equals(deviceString)
        || "alps_HT-F8_full_nx35asm".equals(deviceString)
        || "Coobe X909_Coobe X909_Coobe X909".equals(deviceString)
        || "alps_HC15_HC15".equals(deviceString)
        || "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc".equals(deviceString);
    isAlpsMy2016 = "alps_DM-2016_DM-2016".equals(deviceString) || "alps_MY-2016_MY-2016".equals(deviceString);
    // Stored at class initialisation; isValid calls DeviceInfo2.isMiWangM2s() again at call time
    // rather than reading this field.
    isMiWangM2s = DeviceInfo2.isMiWangM2s();
  }

  /**
   * Probes by reflection for a class that exists only on one platform. The result is true only
   * when that class loads and its class loader is non-null and has no parent. If the class is
   * missing, the ClassNotFoundException is swallowed and the result is false. Nothing is cached,
   * so each call repeats the lookup and writes a debug log line.
   */
  public static boolean isOhos() {
	  boolean isOhosSys = false;
	  try {
		  Class<?> cls = Class.forName("ohos.aafwk.ability.Ability");
		  ClassLoader abilityClassLoader = cls.getClassLoader();
		  Log.d("Util_", "abilityClassLoader: " + abilityClassLoader);
		  if (abilityClassLoader != null && abilityClassLoader.getParent() == null) {
			  // 华为鸿蒙系统
			  isOhosSys = true;
		  }
	  } catch (ClassNotFoundException e) {
	  }
	  return isOhosSys;
  }

  /**
   * The isValidInDMApp check runs first and overrides the switch. For example, COPY is listed
   * below as true, yet isValid(true) returns false for it because it was built with false;
   * isValid(false) returns true.
   */
  public boolean isValid(boolean isDMApp) {
  	if (isDMApp && !isValidInDMApp) {
  		return false;	
  	}

  	// The switch groups constants by the rule that decides them. Constants not listed anywhere,
  	// such as UNDEFINE or START_COMBINED_GESTURES, fall to default and are never valid.
  	switch (this) {
        case SWITCH_ONOFF_WLAN:
        case SWITCH_ONOFF_DATA_NETWORK:
        case SWITCH_ONOFF_BLUETOOTH:
        case SWITCH_ONOFF_REPORT_QQ_MSG:
        case SWITCH_ONOFF_REPORT_SYSTEM_NOTIFICATION:
        case SWITCH_ONOFF_AUTO_SHOW_IME:
        case THIRDAPP_HANDUP_ACTIVICATION:
        case SWITCH_ONOFF_AUTO_FOCUS_OCR:
        case SWITCH_ONOFF_AUTO_SCREEN_OCR:
        case LIVE_CAPTION:
        case SWITCH_ONOFF_REPORT_MM_MSG:
        case SHOW_OCR_MENU:
        case VOICE_NOTES:
        case REPORT_CURRENT_STATE:
        case SCREENSHOTS_AND_SHARE:
        case EXTRACT_URL:
        case MAKE_PHONE_CALL:
        case REPORT_TIME_AND_REVERT_COUNTER:
        case START_RECORD:
        case START_VOICE_ASSISTANT:
        case LAUNCH_DM_APP:
        case LAUNCH_SYSTEM_APP:
        case LAUNCH_IFLYTEK_YUDIAN:
        case FOCUS_FIRST_EDITTEXT:
        case LAUNCH_MM:
        case LAUNCH_QQ:
        case SWITCH_ONOFF_AUDIO_RECORD:
        case LAUNCH_SYSTEM_SETTINGS:
        case CALL_SOMEONE:
        case FOCUS_LAST_EDITTEXT:
        case START_COUNT_DOWN_90MIN:
        case START_COUNT_DOWN_30MIN:
        case START_COUNT_DOWN_60MIN:
        case START_COUNT_DOWN_120MIN:
        case LAUNCH_ALIPAY:
        case REPORT_LOCATION_INFO:
        case OPEN_ALIPAY_SCANNER:
        case OPEN_ALIPAY_PAY:
        case OPEN_ALIPAY_INCOME:
        case OPEN_ALIPAY_TRANSFER:
        case OPEN_ALIPAY_YUEBAO_CHARGE:
        case OPEN_ALIPAY_BILL:
        case OPEN_MM_MAKE_FRIEND:
        case OPEN_MM_WALLET:
        case OPEN_MM_COLLECTION:
        case OPEN_MM_FRIEND_CENTER:
        case OPEN_MM_COLLECTION_AND_PAYMENT:
        case CHECK_MM_UNREAD_MSG:
        case OPEN_MM_SCANNER:
        case COPY_DEVICE_ID:
        case TOGGLE_DEFAULT_IME:
        case ADJUST_BRIGHTNESS:
        case INITIATE_MM_CHAT:
        case INITIATE_QQ_CHAT:
        case INITIATE_MM_CALL:
        case FOCUS_OCR:
        case FULL_SCREEN_OCR:
        case BUSINESS_CARD_IDENTIFICATION:
        case ID_CARD_IDENTIFICATION:
        case BANK_CARD_IDENTIFICATION:
        case CAR_TYPE_INDENTIFICATION:
        case DRIVER_LICENSEE_IDENTIFICATION:
        case DRIVING_LICENSEE_IDENTIFICATION:
        case LICENSE_PLATE_IDENTIFICATION:
        case FOOD_IDENTIFICATION:
        case LOGO_IDENTIFICATION:
        case ANIMAL_IDENTIFICATION:
        case PLANT_IDENTIFICATION:
        case VERIFICATION_CODE_IDENTIFICATION:
        case FOCUS_CLICK_GUIDE:
        case FOCUS_CHARATER_CLICK_GUIDE:
        case FULL_SCREEN_WORDS_CLICK_GUIDE:
        case AGREE_APP_AGREEMENT:
        case MM_VERIFICATION_GUIDE:
        case QQ_VERIFICATION_GUIDE:
        case START_UNIVERSAL_GESTURE:
        case INITIATE_MM_TRANSFER:
        case COPY_AND_SHARE_LOCATION_INFO:
        case AUTO_FOCUS_OCR:
        case CHECK_OCR_RECORD:
        case SHOW_TEXT_LABEL_RECOGNITION:
        case SHOW_IMAGE_LABEL_RECOGNITION:
        case FOCUS_IMAGE_RECOGNITION:
        case SCREEN_IMAGE_RECOGNITION:
            return true;
		case SWITCH_ONOFF_SCREEN_ROTATION:
		case SCREEN_ROTATION_OFF:
		case SCREEN_ROTATION_ON:
		case SHOW_CONTROL_CENTER:
  		// Rotation and control-center functions need API 30 (R) or later, or the reflective probe
  		// in isOhos to succeed.
  		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || STFuntions.isOhos();
		case SWITCH_ONOFF_SCREEN_DIM:
		case SWITCH_ONOFF_VIEW_SCROLL_EFFECT:
		case SWITCH_ONOFF_ALL_NOTIFICATION_REPORT:
		case OPEN_SCREEN_DIM_STATE:
		case CLOSE_SCREEN_DIM_STATE:
		case SHOW_APP_SHORTCUT_MENU:
		case SWITCH_ONOFF_FLASHLIGHT:
		case SUPER_EDITOR:
		case CONTINUOUS_CLICK:
		case CONTINUOUS_CLICK_SETTINGS:
		case ENTER_NOTIFICATION_CENTER:
			return true;
        case SWITCH_ONOFF_LOCATION_SERVICE:
            // 华为7.0及以上。
          return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceInfo2.getDeviceString().startsWith("HUAWEI")) || DeviceInfo2.isCustomDevice();
		case SWITCH_ONOFF_IMAGE_REPORT:
		case SWITCH_ONOFF_BUTTON_REPORT:
		case SWITCH_ONOFF_SUPER_READING:
        case SWITCH_ONOFF_DMPHONEAPP:
		case STOPSPEAK_PROXIMITY_CLOSE:
        case SHOW_SHORTCUT_MENU:
		case DM_VIRTUAL_SCREEN:
        case ADJUST_SPEED_OF_SPEECH:
        case ADJUST_DMPHONEAPP_VOLUME:
        case ADJUST_MEDIA_VOLUME:
        case ADJUST_RING_VOLUME:
        case LAUNCH_DMSETTINGS:
		case LAUNCH_DMMARKET:
        case SWITCH_ONOFF_COUNT_DOWN:
        case START_OR_SUSPEND_COUNT_DOWN:
        case SWITCH_ONOFF_TIME_KEEPING:
        case START_OR_SUSPEND_DMMUSIC:
        case START_OR_SUSPEND_DMBOOK:
		case CHECK_DM_MESSAGE:
        case KANKAN_TAKEPICTURE:
        case REPORT_CURSOR:
        case REPORT_CURSOR_WITH_EXPLAIN:
        case COPY:
        case COPY_WITH_APPEND:
        case IMAGE_REMARKS:
        case CH_EN_TRANSLATE:
        case FULL_SCREEN_READ_FROM_BEGINNING:
        case FULL_SCREEN_READ_FROM_CURSOR:
		case DISABLE_DMPHONEAPP:
        case GRANULARITY_DECREASE:
        case GRANULARITY_INCREASE:
        case NAVIGATE_FORWARD:
        case NAVIGATE_BACKWARD:
        case GO_BACK:
        case GO_HOME:
        case SHOW_RECENTS:
        case SHOW_NOTIFICATIONS:
        case NAVIGATE_LAST_PAGE:
        case NAVIGATE_NEXT_PAGE:
        case NAVIGATE_TO_BEGINNING:
        case NAVIGATE_TO_END:
        case LAUNCH_DMVOICE:
        case SHOW_GRANULARITY_MENU:
        case SCREEN_LOCK:
        	return true;
        // These two are always invalid, whatever the device, SDK level or isDMApp.
        case DISABLE_DMPHONEAPP_VOICE:
        case SWITCH_ONOFF_DMPHONEAPP_VOICE:
          return false;
        case AUTO_INPUT_PASSWORD:
        case FOCUS_LONG_PRESS:
        case FOCUS_DOUBLE_CLICK:
			// These need API 24 (N) or later.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        case TOGGLE_TP_STATE:
          // Decided at call time by DeviceInfo2, not by the isMiWangM2s field cached at class
          // initialisation.
          return DeviceInfo2.isMiWangM2s();
        case SWITCH_ONOFF_FMRADIO:
        case FMRADIO_NEXT_FREQUENCY:
        case TOGGLE_OUTPUT_FMRADIO:
        case FMRADIO_LAST_FREQUENCY:
          // The radio functions are offered only when DeviceInfo2 reports a custom device or a
          // keypad phone.
          return DeviceInfo2.isCustomDevice() || DeviceInfo2.isKeypadPhone();
        case CHECK_ALL_CONFIGURATION:
        case CHECK_DMPHONEAPP_CONFIGURATION:
        case CHECK_DMPHONEPACKAGE_CONFIGURATION:
        case CHECK_DMCLOCK_CONFIGURATION:
        	// The device string is read again at call time. Only the three fixed prefixes pass,
        	// and the check is case-sensitive.
        	String deviceString = DeviceInfo2.getDeviceString();
        	return deviceString.startsWith("Xiaomi") || deviceString.startsWith("HUAWEI") || deviceString.startsWith("HONOR");
        case REPORT_CLIPBOARD_CONTENT:
        case CLIPBOARD_MANAGEMENT:
        case INSERT_VERIFICATION_CODE:
        case UNIVERSAL_EDITOR:
        case CURRENT_TEXT_SHARE:
          return true;
		case ADJUST_ACCESSIBILITY_VOLUME:
			// Needs API 26 (O) or later.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        case REPORT_TIME:
        case REPORT_WEATHER:
        case REPORT_DETAILED_DATE:
        case REPORT_BATTERY_LEVEL:
        case REPORT_NETWORK_INFO:
        case REPORT_REVERT_COUNTER:
		case QUICK_APP_LIST:
			// These reporting functions and the quick app list are offered only on a keypad phone.
			return DeviceInfo2.isKeypadPhone();
		case SWITCH_ONOFF_CONTENT_CHANGED_PROMPT:
			return true;
        case FULL_COPY:
            // The only case that depends on isDMApp inside the switch: it is valid only outside
            // the DM app. Its isValidInDMApp flag is the default true, so the first check never
            // blocks it.
            return !isDMApp;
		case DM_EDITOR_SELECTOR:
        case DM_EDITOR_FULL:
        case DM_EDITOR_CLIPBOARD:
        case DM_EDITOR_FILE:
		case DM_EDITOR_NEW:
		case SCREEN_FREEZE:
		case SWITCH_ONOFF_SCREEN_FREEZE:
		case MM_ADD_FRIEND:
        case DUMP_FOCUS_INFO:
        case DUMP_WINDOW_INFO:
		case MEDIA_CONTROL_MENU:
		case MEDIA_PLAY_PAUSE:
		case MEDIA_NEXT:
		case MEDIA_PREVIOUS:
		case MEDIA_PAUSE:
            return true;
        default:
            return false;
        }
  }
  
  public String getName() {
    return name;
  }

  public int getNum() {
    return num;
  }

  // 返回功能名称，如果参数不为空，则拼接为完整提示
  public String getName(Object value) {
  	// 值为空，不区分类型变量值。
  	if (value == null) {
  		// A null value, and below an empty string, give the plain label with nothing added.
  		return getName();
  	}
  	
  	// 值为字符串。
  	if (value instanceof String) {
  		final String dataString = (String)value;
  		if (TextUtils.isEmpty(dataString)) {
  			return getName();
  		}
  		// Expects "slot#number" or "slot#number#label". The slot is zero-based and shown one
  		// higher, so "0#123" gives "卡1打给123", and "1#123#abc" gives "卡2打给abc123", with the label
  		// placed before the number. The first field must parse as an integer and a second field
  		// must exist, otherwise Integer.valueOf or the array access throws.
  		if (this == STFuntions.CALL_SOMEONE) {
            StringBuilder builder = new StringBuilder();
            String[] svalue = dataString.split("#");
            builder.append("卡");
            builder.append(Integer.valueOf(svalue[0]) + 1);
            builder.append("打给");
            if (svalue.length == 3) {
            	builder.append(svalue[2]);
                builder.append(svalue[1]);
			} else {
	            builder.append(svalue[1]);
			}
            return builder.toString();
        } else if (this == STFuntions.LAUNCH_DM_APP || this == STFuntions.LAUNCH_SYSTEM_APP) {
        	// Only the first '#'-separated field is used, so "abc#xyz" gives "打开abc". A value
        	// without '#' is used whole.
        	String[] strLauncherAppInfos = dataString.split("#");
        	return "打开" + strLauncherAppInfos[0];
		} else if (this == STFuntions.INITIATE_MM_CALL) {
			// For the four chat, call and transfer constants the value is inserted as is between
			// fixed words. Any other constant given a string falls through to the plain label at
			// the end.
			return "和" + dataString + "微信语音通话";
  		} else if (this == STFuntions.INITIATE_MM_CHAT) {
  			return "和" + dataString + "微信聊天";
  		} else if (this == STFuntions.INITIATE_QQ_CHAT) {
  			return "和" + dataString + "QQ聊天";
			} else if (this == STFuntions.INITIATE_MM_TRANSFER) {
				return "给" + dataString + "转账";
			}
  		}else if (value instanceof Boolean) {
  			// A true value produces a 关闭 (off) wording and false produces 开启 or 打开 (on); the shape
  			// of the wording depends on the group the constant is in.
  			final boolean dataBoolean = (boolean)value;
  			String toggleString = "";
  			String duskeyName = getName();
  			switch (this) {
        case SWITCH_ONOFF_WLAN:
        case SWITCH_ONOFF_DATA_NETWORK:
			case SWITCH_ONOFF_SCREEN_ROTATION:
        case SWITCH_ONOFF_BLUETOOTH:
		case SWITCH_ONOFF_SCREEN_DIM:
		case SWITCH_ONOFF_VIEW_SCROLL_EFFECT:
		case SWITCH_ONOFF_ALL_NOTIFICATION_REPORT:
			// Every label in this group ends in "开关", so dropping its last two characters is
			// enough. For example, SWITCH_ONOFF_WLAN "无线网络开关" becomes "无线网络", and true then gives
			// "关闭无线网络" while false gives "开启无线网络". A label shorter than two characters would make
			// substring throw.
			toggleString = duskeyName.substring(0, duskeyName.length() - 2);
			toggleString = dataBoolean ? "关闭" + toggleString : "开启" + toggleString;
			break;

		case SWITCH_ONOFF_REPORT_QQ_MSG:
        case SWITCH_ONOFF_REPORT_SYSTEM_NOTIFICATION:
        case SWITCH_ONOFF_AUTO_SHOW_IME:
        case SWITCH_ONOFF_LOCATION_SERVICE:
		case SWITCH_ONOFF_IMAGE_REPORT:
		case SWITCH_ONOFF_BUTTON_REPORT:
		case THIRDAPP_HANDUP_ACTIVICATION:
			// Labels ending in "开关" get the action as a suffix, so THIRDAPP_HANDUP_ACTIVICATION
			// "抬手激活开关" with true gives "抬手激活关闭". Other labels lose "打开或关闭" instead, so
			// SWITCH_ONOFF_IMAGE_REPORT "读出图片信息打开或关闭" with false gives "读出图片信息打开".
			if (duskeyName.endsWith("开关")) {
				final String pre = duskeyName.substring(0, duskeyName.length() - 2);
				toggleString = dataBoolean ? pre + "关闭" : pre + "打开";
			} else {
				toggleString = duskeyName.replace("打开或关闭", "");
				toggleString = dataBoolean ? toggleString + "关闭" : toggleString + "打开";
			}
			break;

			case SWITCH_ONOFF_SUPER_READING:
		case SWITCH_ONOFF_DMPHONEAPP:
		case STOPSPEAK_PROXIMITY_CLOSE:
		case SWITCH_ONOFF_AUTO_FOCUS_OCR:
		case SWITCH_ONOFF_AUTO_SCREEN_OCR:
			case LIVE_CAPTION:
				// The phrase "开启或关闭" is replaced in place, so SWITCH_ONOFF_SUPER_READING
				// "开启或关闭超级朗读" with true gives "关闭超级朗读". A label without that phrase comes back
				// unchanged.
				toggleString = duskeyName.replace("开启或关闭", dataBoolean ? "关闭" : "开启");
			break;

		default:
			// Constants outside the three toggle groups ignore the boolean and return the plain
			// label.
			return getName();
		}
			return toggleString;
		} else if (value instanceof Integer) {
  		// Every Integer value ends in the plain label: SWITCH_ONOFF_REPORT_MM_MSG returns it
  		// directly, and all others break out to the final return.
  		switch (this) {
        case SWITCH_ONOFF_REPORT_MM_MSG:
        	return getName();
        default:
        	break;
  		}
		}
  	// Reached by strings for constants without special handling, by Integers, and by any other
  	// value type, all of which give the plain label.
  	return getName();
  }
}

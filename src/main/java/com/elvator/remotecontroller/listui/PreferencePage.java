/*
 * Builds the settings list and handles taps on its entries, keeping each choice in the shared
 * preferences from PrefUtils and mirroring most of them into static fields of RCFusion.
 * fillListView reads those preferences to label each entry. It adds the device test, report and
 * volume entries only when RCFusion.mode is 0, and the voice entries only when RCFusion.engine()
 * is true. onCmdItemClicked switches on the entry id and either opens the matching dialog or
 * toggles a flag; the dialog result then writes the preference and updates the item or rebuilds
 * the list. The three stored test results, read through getTestResult, gate the report entry,
 * which posts them with device data through report.
 */
package com.elvator.remotecontroller.listui;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.Log;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.support.VolumeDialog;
import com.elvator.voice.VoiceRaid;

import app.remote.dialog.AirConditionerTestDialog;
import app.remote.dialog.DefaultRequestCallback;
import app.remote.dialog.RequestProgressDialog;
import app.remote.dialog.SpeakerTestDialog;
import app.remote.dialog.TemperaturePickerDialog;

import java.util.List;

public class PreferencePage extends CommonList {
	
	/**
	 * Entry ids are given to each item and matched against cmdStrId in onCmdItemClicked, so each
	 * one must stay distinct within this page.
	 */
	private static final int LIST_PREF_WIZARD = 9;			// 向导
	private static final int LIST_PREF_AUTHOR = 1;			// 设置开发者签名
	private static final int LIST_PREF_MIC_SENSITIVE = 2;	// 麦克风灵敏度
	private static final int LIST_PREF_VOICE_SENSITIVE = 3;	// 录音音量大小
	private static final int LIST_PREF_VOICE_OPPO = 4;		// 兼容性处理
	private static final int LIST_PREF_RAID_COMPATIBILITY = 5;			// 兼容性测试结果
	private static final int LIST_PREF_PHONE_COMPATIBILITY = 6;			// 兼容性测试结果
	private static final int LIST_PREF_RAID_SIGNAL = 7;					// 遥控测试结果
	private static final int LIST_PREF_REPORT = 8; 			// 举手之劳发单
	private static final int LIST_PREF_VOLUME = 16;		// 调整音量
	private static final int LIST_PREF_VOICE_DEPLAY = 17;	// 通道切换延时
	/**
	 * This path is relative to the server base; report resolves it with RCFusion.getServerURL
	 * before posting.
	 */
	private static final String RequestCompatibleWebUrl = "dmrc/uploadTestResultWithMac.do";
	public int TestTotal = 10;
	public PreferencePage(CommonListActivity context) {
		super(context);
		
	}
	
	@Override
	public void fillListView(List<BaseItem2> itemList) {	
		
		String author;
		boolean voice_opp;
		boolean controller_helper;
		
		// Missing keys fall back: the author to RCFusion.AUTHOR, and both flags to off.
		SharedPreferences pref = PrefUtils.getSp();
		author = pref.getString("controller_author", RCFusion.AUTHOR);
		voice_opp = pref.getBoolean("voice_switch_channel", false);
		controller_helper = pref.getBoolean("controller_helper", false);
		
		// The status shows on (开启) or off (关闭) from the stored flag, while the intro text
		// describes what toggling the flag will do.
		CommandListItem item =  new CommandListItem(LIST_PREF_WIZARD, mActivity.getString(R.string.list_settings_helper), controller_helper ? "开启" : "关闭");
		item.detailedIntro = PrefUtils.isHelper() ? "关闭后，每一项操作不提示帮助说明" : "开启后，在每一项操作上提供详细的帮助说明";
		itemList.add(item);	// 操作向导
		
		itemList.add(new CommandListItem(LIST_PREF_AUTHOR, mActivity.getString(R.string.list_settings_author), author,
				"提供您的姓名,在您上传遥控器后,他人下载时将会看到是由谁提供的遥控器, 在提交检测报告时,也作为提交者的姓名"));
		
		if (RCFusion.mode == 0) {
				// Each test entry shows the text from getTestResult, so a test that has not been
				// run shows its not-tested wording until a result is stored.
				itemList.add(new CommandListItem(LIST_PREF_PHONE_COMPATIBILITY, mActivity.getString(R.string.list_settings_phone_compatibility), getTestResult("phone_compatibility_test"),
						"测试您的手机是否适合盲人朋友使用我们的红外设备"));		// 兼容性变量值
				itemList.add(new CommandListItem(LIST_PREF_RAID_COMPATIBILITY, mActivity.getString(R.string.list_settings_raid_compatibility), getTestResult("raid_compatibility_test"),
						"测试红外设备在此手机上能否进行升级和学习"));		// 兼容性变量值
				itemList.add(new CommandListItem(LIST_PREF_RAID_SIGNAL, mActivity.getString(R.string.list_settings_raid_signal), getTestResult("raid_signal_test"),
						"反馈能否成功使用红外设备遥控一台家电"));		// 遥控测试结果
				itemList.add(new CommandListItem(LIST_PREF_REPORT, mActivity.getString(R.string.list_settings_report), "", 
						"提供您对红外设备做的三项测试,这有利于我们提升产品的用户体验"));	// 举手之劳-提单
				itemList.add(new CommandListItem(LIST_PREF_VOLUME, mActivity.getString(R.string.list_settings_volume), "进入后,请使用耳机将手机音量调节至最大",
						"部分手机无法将音量调节至最大,请使用耳机在进入的界面上调节音量"));	// 调整音量
		}
		if (RCFusion.engine()) {	
			// These entries show the live RCFusion values rather than the stored preferences, and
			// the delay carries a milliseconds suffix.
			itemList.add(new CommandItem(LIST_PREF_VOICE_SENSITIVE, mActivity.getString(R.string.list_settings_voice_sensitive), 
					String.valueOf(RCFusion.VOICE_VOLUME)));		// 录音灵敏度
			itemList.add(new CommandItem(LIST_PREF_VOICE_OPPO, mActivity.getString(R.string.list_settings_voice_oppo), 
					voice_opp ? "开启" : "关闭"));		// 兼容性变量值
			itemList.add(new CommandItem(LIST_PREF_VOICE_DEPLAY, mActivity.getString(R.string.list_settings_voice_delay), 
					String.valueOf(RCFusion.ROUTE_DELAY) + "毫秒"));		// 通道切换延时
		}
		
	}
	
	@Override
	public String getHelpText() {
		return "麦克风增益对麦克风音量较小的手机进行信号放大,但可能会导致正常的手机信号混乱.";
	}
	
	@Override
	public String getPromptText() {
		return "设置界面";
	}
	
	@Override
	public void onCmdItemClicked(final CommandItem item) {
		// It is captured as final so the dialog callbacks below can write to it after this method
		// has returned.
		final SharedPreferences preference = PrefUtils.getSp();
		final String author;
		
		switch (item.cmdStrId) {
		case LIST_PREF_PHONE_COMPATIBILITY :		//测试兼容性
				SpeakerTestDialog speakerTestDialog = new SpeakerTestDialog(mActivity);
				speakerTestDialog.setCancelText(getPromptText());
				speakerTestDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean bOk) {
						// The pass or fail outcome is stored first so that getTestResult on the
						// next line already sees it; the new text is then spoken and shown.
						preference.edit().putBoolean("phone_compatibility_test", bOk).commit();
						item.cmdDes = getTestResult("phone_compatibility_test");
						RCFusion.syncTTS(item.cmdDes);
						refreshModel();
					}
				});
				speakerTestDialog.show();
				break;
		case LIST_PREF_RAID_COMPATIBILITY :	// raid 测试兼容性
				VoiceRaid  voiceRaid=VoiceRaid.getInstance();
				// The compatibility test needs the earphone-jack device; without it only a toast
				// is shown and nothing is stored here.
				if(voiceRaid.isEarphoneConnected()){
					voiceRaid.promptCompatibility(mActivity, true,new VoiceRaid.AdaptCallback() {	
						@Override
						public void adapter() {
							// The stored result is only re-read here; this callback writes no
							// preference itself.
							item.cmdDes = getTestResult("raid_compatibility_test");
							RCFusion.syncTTS(item.cmdDes);
							refreshModel();
							
						}
					});
					
				}else {
					RCFusion.toast(mActivity, "没有检测到红外设备");
				}		
			break;
		//红外信号测试
		case LIST_PREF_RAID_SIGNAL :
				AirConditionerTestDialog airConditionerTestDialog =  new AirConditionerTestDialog(mActivity);
				airConditionerTestDialog.setCancelText(getPromptText());
				airConditionerTestDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean bOk) {
						preference.edit().putBoolean("raid_signal_test", bOk).commit();
						item.cmdDes = getTestResult("raid_signal_test");
						RCFusion.syncTTS(item.cmdDes);
						refreshModel();
					}
				});
				airConditionerTestDialog.show();
			break;
		case LIST_PREF_REPORT :	// 兼容性测试结果提交
			// The report is allowed only once each of the three test keys exists. The checks
			// compare against the exact strings returned by getTestResult, so those texts must
			// stay in step. A stored signal answer yields an empty string there, which passes the
			// third check.
			if(getTestResult("phone_compatibility_test").equals("尚未进行检测")) {
				RCFusion.toast(mActivity, mActivity.getString(R.string.list_settings_phone_compatibility) + " 没有进行测试 ");
			} else if(getTestResult("raid_compatibility_test").equals("尚未进行检测")) {
				RCFusion.toast(mActivity, mActivity.getString(R.string.list_settings_raid_compatibility) + " 没有进行测试 ");
			} else if (getTestResult("raid_signal_test").equals("尚未完成问卷")) {
				RCFusion.toast(mActivity, "您还没有回答" + mActivity.getString(R.string.list_settings_raid_signal) );
			} else {
				final InputDialog dialog = new InputDialog(mActivity, "在您完成适配之后,可以在此提交测试报告以方便我们提高用户体验,提交可能产生大约0.08K的流量, 请输入您的联系电话后提交");
				dialog.setInput("");
				dialog.setTextSize(24);
				// This opens the phone-number keyboard; the entered text is passed to report as
				// typed, and only when the dialog ends with OK.
				dialog.setInputType(InputType.TYPE_CLASS_PHONE);
				
				dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean bOk) {
						if (bOk) {
							String contact = dialog.getInput();
							report(contact);
						}
					}
				});	
				dialog.show();	
			}		
			break;	
		case LIST_PREF_WIZARD: // 开启帮助
			// Inverts the stored flag (default off) and mirrors it into RCFusion.HELP_MODE, so the
			// change takes effect without rereading preferences.
			Boolean isHelper = !preference.getBoolean("controller_helper", false);
			preference.edit().putBoolean("controller_helper", isHelper).commit();
			RCFusion.HELP_MODE = isHelper;
			item.cmdDes = isHelper ? "开启" : "关闭";
			item.detailedIntro = isHelper ? "关闭后，每一项操作不提示帮助说明" : "开启后，在每一项操作上提供详细的帮助说明" ;
			RCFusion.syncTTS(item.cmdDes);
			refreshModel();
			break;
		case LIST_PREF_VOLUME: // 设置音量
			// Volume adjustment is refused until an earphone is plugged in, and a confirm dialog
			// gives the notice.
			if(!VoiceRaid.getInstance().isEarphoneConnected()) {
				ConfirmDialog.open(this, "您需要先插入耳机", null);
			} else {
				new VolumeDialog(mActivity).show();
			}
			break;
		case LIST_PREF_AUTHOR :
			author = preference.getString("controller_author", RCFusion.AUTHOR);
			
			final InputDialog dialog = new InputDialog(mActivity, "输入您的姓名");
			// The field is prefilled with the current name, which defaults to RCFusion.AUTHOR when
			// none is stored.
			dialog.setInput(author);
			dialog.setCancelText(getPromptText());
			dialog.setValidator(InputDialog.DefaultValidator);
			
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean bOk) {
					if (bOk) {
						preference.edit().putString("controller_author", dialog.getInput()).commit();
						refreshListView();
						// Reads the just-committed name back so RCFusion.AUTHOR matches the stored
						// value; the captured old name serves only as the fallback.
						RCFusion.AUTHOR = preference.getString("controller_author", author);
					}
				}
			});
			
			dialog.show();
			break;
			
		case LIST_PREF_VOICE_SENSITIVE :			
			final TemperaturePickerDialog voiceSensitivePicker = new TemperaturePickerDialog(mActivity, "选择音频音量百分比");
			// The chosen value, from 0 to 15, is stored under voice_volume and also applied as the
			// music stream volume index. The log line shows the index the system accepted next to
			// the stream maximum.
			voiceSensitivePicker.setRange(0, 15);
			voiceSensitivePicker.setCurrentValue(RCFusion.VOICE_VOLUME);
			
			voiceSensitivePicker.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean bOk) {
					if (bOk) {
						int volume = voiceSensitivePicker.getCurrentValue();
						preference.edit().putInt("voice_volume", volume).commit();
						RCFusion.VOICE_VOLUME = volume;
						
						AudioManager audioManager = (AudioManager) mActivity.getSystemService(mActivity.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, RCFusion.VOICE_VOLUME, 0);
						Log.d("当前音量:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "   最大音量:" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
						
						refreshListView();
					}
				}
			});
			
			voiceSensitivePicker.show();
			break;
		case LIST_PREF_VOICE_DEPLAY :
			final TemperaturePickerDialog voiceDeplay = new TemperaturePickerDialog(mActivity, "请设置通道切换延时");
			// The delay range is 20 to 300 milliseconds; the chosen value is stored under
			// voice_delay and copied into RCFusion.ROUTE_DELAY.
			voiceDeplay.setRange(20, 300);
			voiceDeplay.setCurrentValue(RCFusion.ROUTE_DELAY);
			
			voiceDeplay.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean bOk) {
					if (bOk) {
						preference.edit().putInt("voice_delay", voiceDeplay.getCurrentValue()).commit();
						RCFusion.ROUTE_DELAY = voiceDeplay.getCurrentValue();
						
						refreshListView();
					}
				}
			});
			
			voiceDeplay.show();
			break;
		case LIST_PREF_VOICE_OPPO :
			// Flips the stored switch (default off) and mirrors it into RCFusion.VOICE_OPPO;
			// fillListView reads the key back for the on or off label.
			boolean opposw = preference.getBoolean("voice_switch_channel", false);
			preference.edit().putBoolean("voice_switch_channel", !opposw).commit();
			RCFusion.VOICE_OPPO = !opposw;
			refreshListView();
			break;
		}
	}
	
	/**
	 * Maps a stored boolean test key to display text. When the key is present, the two
	 * compatibility keys give passed or failed wording, and raid_signal_test leaves the empty
	 * string. When the key is absent, raid_signal_test gives the questionnaire-not-done text and
	 * any other key gives the not-tested text. For example, an unset phone_compatibility_test
	 * returns 尚未进行检测.
	 */
	private String getTestResult(String type) {
		String result = "";
		SharedPreferences pref = PrefUtils.getSp();
		if (pref.contains(type)) {
			boolean testResult = pref.getBoolean(type, false);
			if ("raid_compatibility_test".equals(type)) {
				result = testResult ? "已经通过检测" : "未能通过检测";
			} else if ("phone_compatibility_test".equals(type)) {
				result = testResult ? "已经通过检测" : "未能通过检测";
			} 
		} else {
			if ("raid_signal_test".equals(type)) {
				result = "尚未完成问卷";
			} else {
				result = "尚未进行检测";
			}
		}
		return result;
	}	
	
	/**
	 * Sends the three outcomes as 0 or 1 flags, together with device details and the given
	 * contact; a missing key counts as 0.
	 */
	private void report(String contact) {
		SharedPreferences preference = PrefUtils.getSp();
		int hasTestData = 0;
		int hasTestSignal = 0;
		int hasTestCompatibility = 0;
		
		if (preference.getBoolean("raid_compatibility_test", false) == true) {
			hasTestData = 1;
		}
		if (preference.getBoolean("raid_signal_test", false) == true) {
			hasTestSignal = 1;
		}
		if (preference.getBoolean("phone_compatibility_test", false) == true) {
			hasTestCompatibility = 1;
		}
		
		// The request is issued through this progress dialog, with DefaultRequestCallback as the
		// result handler.
		RequestProgressDialog dialog= new RequestProgressDialog(mActivity, R.string.request_speaker_report);
	       dialog.addParam("TOKEN", RCFusion.TOKEN);
	       dialog.addParam("MAC", RCFusion.acquireMAC(mActivity));
	       dialog.addParam("MANUFACTURER", Build.MANUFACTURER);
           dialog.addParam("PRODUCT", Build.PRODUCT);
           dialog.addParam("MODEL", Build.MODEL);
           dialog.addParam("OSVERSION", String.valueOf(Build.VERSION.SDK_INT));
           dialog.addParam("OPPO", String.valueOf(RCFusion.VOICE_OPPO ? 1 : 0));
           dialog.addParam("VOLUME", String.valueOf(RCFusion.VOICE_VOLUME));
           // The parameter names differ from the preference names: ROUTER carries the phone test,
           // DATA the device compatibility test and SIGNAL the signal answer. For example, phone
           // passed, device failed and signal yes gives ROUTER=1, DATA=0 and SIGNAL=1.
           dialog.addParam("ROUTER", String.valueOf(hasTestCompatibility));
           dialog.addParam("DATA", String.valueOf(hasTestData));
           dialog.addParam("SIGNAL", String.valueOf(hasTestSignal));
           dialog.addParam("CONTACT", contact);   
           dialog.startPost(RCFusion.getServerURL(RequestCompatibleWebUrl), new DefaultRequestCallback());		
	}
}

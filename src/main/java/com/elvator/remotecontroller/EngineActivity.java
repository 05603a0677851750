/*
 * Engineering test screen for an infrared adapter reached through VoiceRaid. Each command button
 * builds a task, registers this activity as its listener and executes it, and onExecute prints the
 * reply into the scrolling output view. A learned key is kept in learnedData and written to
 * /DMRC/infrared, and the two send buttons replay it either as a raw command or through the
 * Controller and Key built in onCreate. Volume, channel and debug settings are mirrored between
 * SharedPreferences and static RCFusion fields, and updateIcons redraws the controls from those
 * statics.
 */
package com.elvator.remotecontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.common.PortraitActivity;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.RaidDeviceInfo;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.voice.FirmwareUpgradeTask;
import com.elvator.voice.RaidCommandTask;
import com.elvator.voice.VoiceRaid;
import app.remote.dialog.AdapterTestDialog;
import app.audio2.ToneVoiceChannel;
import app.audio2.VoiceProtocol;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/** 用于测试红外接口的数据透传 */
public class EngineActivity extends PortraitActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		RaidCommandTask.ExecuteListener {
	TextView deviceStatusView, optionView, outputView, volumeText;

	SeekBar volumeSeekBar;
	/**
	 * Set only in onExecute from a learn reply and null until then; onBtnSendData and onBtnSendEmu
	 * check it before sending.
	 */
	private byte[] learnedData;
	VoiceRaid voiceRaid;
	/**
	 * The controller and key are created in onCreate and reused by every emulated send; key also
	 * receives each learned wave.
	 */
	private Controller controller;
	private Key key;
	Button debugButton;

	// 更新图标
	private void updateIcons() {
		// Reads only the RCFusion statics, so callers change those first and then call this to
		// redraw.
		optionView.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				RCFusion.VOICE_OPPO ? getResources().getDrawable(
						R.drawable.ic_preset) : getResources().getDrawable(
						R.drawable.ic_user), null);

		// When the value changes, setProgress fires onProgressChanged, which also writes the
		// volume to preferences and to the music stream.
		volumeSeekBar.setProgress(RCFusion.VOICE_VOLUME);
		volumeText.setText("[" + volumeSeekBar.getProgress() + "]");
		debugButton.setCompoundDrawablesWithIntrinsicBounds(null,
				RCFusion.DEBUG_ALLOWED ? getResources().getDrawable(
						android.R.drawable.btn_star_big_on) : getResources()
						.getDrawable(android.R.drawable.btn_star_big_off), null, null);
	}

	/**
	 * Runs the compatibility dialog only when VoiceRaid reports a connected earphone plug. On
	 * success the current static volume and channel flag are saved. On failure the statics fall
	 * back to 15 and false in memory, and updateIcons then shows them.
	 */
	public void onBtnAutoMatch(View view) {
		final SharedPreferences prefs = PrefUtils.getSp();
		if (VoiceRaid.getInstance().isEarphoneConnected()) {
			AdapterTestDialog dialog = new AdapterTestDialog(this);
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					prefs.edit().putBoolean("raid_compatibility_test", result)
							.commit();
					if (result) {
						prefs.edit().putInt("voice_volume",
								RCFusion.VOICE_VOLUME).commit();
						prefs.edit().putBoolean("voice_switch_channel",
								RCFusion.VOICE_OPPO).commit();
						RCFusion.toast(EngineActivity.this, "自动检测成功");
					} else {
						RCFusion.toast(EngineActivity.this, "自动检测失败,恢复默认");
						RCFusion.VOICE_VOLUME = 15;
						RCFusion.VOICE_OPPO = false;
					}
					updateIcons();
				}
			});
			dialog.show();
		} else {
			RCFusion.toast(this, "没有插入红外设备");
		}
	}

	public void onBtnDebug(View view) {
		SharedPreferences prefs = PrefUtils.getSp();
		// Toggles from the stored value rather than the static; apply() writes in the background
		// while the static changes at once.
		boolean bDebugAllowed = prefs.getBoolean("debug", false);
		prefs.edit().putBoolean("debug", !bDebugAllowed).apply();
		RCFusion.DEBUG_ALLOWED = !bDebugAllowed;
		updateIcons();
	}

	/**
	 * The reply is handled in onExecute under the 0x8C case. The other command buttons follow the
	 * same order of create, set listener, show progress, execute.
	 */
	public void onBtnIapEnter(View view) {
		outputView.setText(">>>正在进入IAP状态\n");
		RaidCommandTask raidTask = new RaidCommandTask((byte) 0x8C);
		raidTask.setListener(this);
		raidTask.showProgress(this, "正在获进入IAP", "正在和红外设备通信,请稍侯");
		raidTask.execute(0);
	}

	public void onBtnIapExit(View view) {
		outputView.setText(">>>正在退出IAP状态\n");
		RaidCommandTask raidTask = new RaidCommandTask((byte) 0x8B);
		raidTask.setListener(this);
		raidTask.showProgress(this, "正在获退出IAP", "正在和红外设备通信,请稍侯");
		raidTask.execute(0);
	}

	public void onBtnInfo(View view) {
		outputView.setText(">>>正在准备获取设备信息\n");
		RaidCommandTask raidTask = new RaidCommandTask((byte) 0x84);
		raidTask.setListener(this);
		raidTask.showProgress(this, "正在获取设备信息", "正在和红外设备通信,请稍侯");
		raidTask.execute(0);
	}

	public void onBtnLearn(View view) {
		outputView.setText(">>>正在进入学习状态\n");
		// This activity is the listener here too, so the learn reply reaches onExecute, where the
		// 0x86 case decodes and stores it.
		ToneVoiceChannel voiceTask = new ToneVoiceChannel();
		voiceTask.setListener(this);
		voiceTask.showProgress(this, "正在进入学习模式", "正在和红外设备通信,请稍侯");
		voiceTask.execute(0);
	}

	public void onBtnSendData(View view) {
		outputView.setText(">>>正在准备发送测试数据\n");
		// Sends the decoded learned bytes directly as a RaidCommandTask. Without a successful
		// learn beforehand, nothing is sent and a hint is shown.
		if(null != learnedData){
			RaidCommandTask raidTask = new RaidCommandTask(
					learnedData, true);
			raidTask.showProgress(this, "正在发送红外", "正在和红外设备通信,请稍侯");
			raidTask.setListener(this);
			raidTask.execute(0);
		}else{
			outputView.append("<<<数据发送失败\n");
			RCFusion.toast(this, "您需要先学习一个按键");
		}
	}

	public void onBtnSendEmu(View view) {
		outputView.setText("");
		File infraredFile = new File(
				Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DMRC/infrared");
		// The file takes priority over learnedData. If /DMRC/infrared exists, its text replaces
		// the key's wave before sending; otherwise the key goes out with the wave the last learn
		// stored in it. Any exception from reading or sending is reported as a failure.
		if(infraredFile.exists()){
			String wavContent;
			try {
				wavContent = RCFusion.getContent(infraredFile);
				outputView.append(">>>正在准备发送\n" + wavContent + "\n");
				key.setInfraredWav(wavContent);
				controller.sendKey(key, false);
				outputView.append("<<<模拟发送成功\n");
			} catch (Exception e) {
				e.printStackTrace();
				outputView.append("<<<模拟发送失败\n");
				RCFusion.toast(this, "/DMRC/infrared 数据可能有问题");				
			}
		}else{
			if(null != learnedData){
				outputView.append(">>>正在准备发送\n学习的按键\n");
				controller.sendKey(key, false);
				outputView.append("<<<模拟发送成功\n");
			}else{
				outputView.append("<<<模拟发送失败\n");
				RCFusion.toast(this
						, " 您需要先学习一个按键或者存在" + 
								Environment.getExternalStorageDirectory().getAbsoluteFile() +
						"/DMRC/infrared");				
			}
		}
	}

	public void onBtnUpgrade(View view) {
		outputView.setText(">>>正在进入准备升级\n");
		File file = new File(RCFusion.DEBUG_DIR, "MYDATA.BIN");
		if (file.exists()) {// 存在升级文件
			// This task gets no listener, so onExecute never prints its outcome.
			FirmwareUpgradeTask raidTask = new FirmwareUpgradeTask(
					(byte) 0x8C, true);
			raidTask.showProgress(this, "正在更新固件...", "正在更新固件,请稍后");
			raidTask.execute(0);
		} else {
			outputView.append("<<<没有找到固件:\n"
					+ Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DMRC/MYDATA.BIN"
					+ "\n");
		}
	}

	@Override
	public void onClick(View view) {
		// Only the option view is registered with this listener. It flips the stored channel flag
		// and its static copy together.
		switch (view.getId()) {
		case R.id.textViewRaidOption:
			SharedPreferences prefs = PrefUtils.getSp();
			boolean voiceSwitchChannel = prefs.getBoolean(
					"voice_switch_channel", false);
			prefs.edit().putBoolean("voice_switch_channel",
					!voiceSwitchChannel).commit();
			RCFusion.VOICE_OPPO = !voiceSwitchChannel;
			updateIcons();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engine_test);

		deviceStatusView = findViewById(R.id.textViewRaidDevice);
		optionView = findViewById(R.id.textViewRaidOption);
		outputView = findViewById(R.id.textViewRaidOutput);
		outputView.setMovementMethod(ScrollingMovementMethod.getInstance());
		debugButton = findViewById(R.id.btnDebug);
		volumeText = findViewById(R.id.textViewSuffix);
		volumeSeekBar = findViewById(R.id.seekBar);

		optionView.setOnClickListener(this);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		updateIcons();

		voiceRaid = VoiceRaid.getInstance();
		voiceRaid.setStateListener(new VoiceRaid.StateListener() {
			@Override
			public void onStateChanged(boolean bConnected) {
				deviceStatusView
						.setText(bConnected ? R.string.engine_device_online
								: R.string.engine_device_offline);
				deviceStatusView.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						bConnected ? getResources().getDrawable(
								R.drawable.ic_preset) : getResources()
								.getDrawable(R.drawable.ic_user), null);
			}
		});

		// Blink mode stays off while this screen is open; onDestroy restores it from the "blink"
		// preference, which defaults to true.
		RCFusion.BLINK_MODE = false;
		controller = new Controller(0L, 0L, 0L, "工程测试", "", false, "xxx",
				"测试", new Date(), false, 0, 0, 0, 0, "");
		key = new Key(0L, "测试", "测试", 0, 0, "", "", "", 0L);
	}

	@Override
	protected void onDestroy() {
		// Clearing the listener stops the VoiceRaid singleton from updating this activity's views
		// after it is gone.
		voiceRaid.setStateListener(null);
		SharedPreferences prefs = PrefUtils.getSp();
		RCFusion.BLINK_MODE = prefs.getBoolean("blink", true);
		super.onDestroy();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onExecute(RaidCommandTask task) {
		byte[] responseBytes = task.getResponse();
		// A null response means the task produced no data, so its message is shown and no command
		// case runs.
		if (responseBytes == null) {
			outputView.append("<<<" + task.getMessage() + "\n");
			return;
		}

		switch (task.getCommand()) {
		case (byte) 0x8C:// 进入IAP
			outputView.append("<<<IAP 进入成功");
			break;
		case (byte) 0x8B:// 退出IAP
			outputView.append("<<<IAP 退出成功");
			break;
		case (byte) 0x84:// 设备信息
			RaidDeviceInfo info = new RaidDeviceInfo(responseBytes);
			StringBuffer sbBuffer = new StringBuffer();
			sbBuffer.append("<<<设备序列号:" + info.serialNumber + "\n");
			sbBuffer.append("<<<硬件版本:" + info.hardwareVersion + "\n");
			sbBuffer.append("<<<IAP版本:" + info.iapVersion + "\n");
			sbBuffer.append("<<<固件版本:" + info.softwareVersion + "\n");
			// Prints the formula text with the reported ad value, followed by batteryLevel as
			// computed by RaidDeviceInfo.
			sbBuffer.append("<<<当前电压:1.25*256/" + info.ad + "="
					+ info.batteryLevel + "\n");
			outputView.append(sbBuffer.toString());
			break;
		case (byte)0x86:// 学习返回
			learnedData = VoiceProtocol.decodeLearnData(responseBytes);
			// The dumps below read a 3-byte header followed by 20 four-byte periods, at response
			// indices 3 through 82.
			if(null != learnedData && learnedData.length > 80){
				outputView.append("<<<学习返回的原始数据\n");
				outputView.append(RCFusion.echoByteArray(responseBytes) + "\n");

				// Header bytes 1 and 2 form a big-endian count; for example, 0x01 and 0x2C give
				// 256 + 44 = 300.
				int sampleCount = ((responseBytes[1] & 0xff) << 8) + (responseBytes[2] & 0xff);
				outputView.append("<<<学习模式 成功\n");
				outputView.append("<<<返回数据总长度:" + responseBytes.length + "\n");
				outputView.append("<<<解析后数据长度:" + sampleCount + "\n");
				outputView.append("<<<20个周期的时间数据:[发射时间,总时间]--小头\n");
				// Each period holds two 16-bit values, shown little-endian here and big-endian in
				// the next loop. Bytes 0x10,0x02 at index 3 read as 0x0210 = 528 here and 0x1002 =
				// 4098 below.
				for (int i = 0; i < 20; ++i) {
					int index = 3 + i * 4;
					int arg1 = (responseBytes[index + 1] & 0xff) * 256
							+ (responseBytes[index] & 0xff);
					int arg2 = (responseBytes[index + 3] & 0xff) * 256
							+ (responseBytes[index + 2] & 0xff);
					String output = String.format(
							"\t#%d [%d,%d] [%04X,%04X] \n", i, arg1, arg2, arg1,
							arg2);
					outputView.append(output);
				}
				
				outputView.append("<<<20个周期的时间数据:[发射时间,总时间]--大头\n");
				for (int i = 0; i < 20; ++i) {
					int index = 3 + i * 4;
					int arg1 = (responseBytes[index] & 0xff) * 256
							+ (responseBytes[index + 1] & 0xff);
					int arg2 = (responseBytes[index + 2] & 0xff) * 256
							+ (responseBytes[index + 3] & 0xff);
					String output = String.format(
							"\t#%d [%d,%d] [%04X,%04X] \n", i, arg1, arg2, arg1,
							arg2);
					outputView.append(output);
				}
				
				// Stores the learned key's wave in the file that onBtnSendEmu reads first. On a write
				// failure the old file is removed and the failure is shown.
				key.converToSampleCount(learnedData);		
				File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DMRC/infrared");
				try {
					RCFusion.writeContent(file.getAbsolutePath(),key.getInfraredWav());
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					outputView.append("<<<保存 /DMRC/infrared 失败\n");
				}
			}
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for setProgress in updateIcons. Each call persists the value,
		// updates the static and passes the progress unchanged as the music stream volume index.
		PrefUtils.getSp().edit().putInt("voice_volume", progress).commit();
		RCFusion.VOICE_VOLUME = progress;
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 设置媒体音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, RCFusion.VOICE_VOLUME, 0);
        Log.d("当前音量:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "   最大音量:" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeText.setText("[" + progress + "]");
	}

	/**
	 * Touch start and stop need no handling because every change is applied in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}

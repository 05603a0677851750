/*
 * Singleton receiver that manages the headset-jack link to the device. onReceive tracks plug
 * events, starts or stops the recorder, sets the volume and may offer a compatibility test.
 * sendCommand switches the route to the earphone, plays a waveform, polls the recorder for a reply
 * and switches back to the speaker. sendSequenced plays data without waiting for a reply and
 * counts overlapping sends, so only the last one restores the speaker. initialize must run before
 * any send, because it sets audioManager and vibrator. A nonzero RCFusion.mode counts as connected
 * and skips route switching.
 */
package com.elvator.voice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;

import com.elvator.common.SpeakManager;
import com.elvator.support.Log;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.support.app.ConfirmDialog;

import java.util.List;

import app.audio2.AudioPlayer;
import app.audio2.AudioRecorder;
import app.audio2.AudioSystemHelper;
import app.remote.dialog.AdapterTestDialog;

/**
 * 音频渠道管理类,负责耳机与扬声器之间的渠道切换
 */
public final class VoiceRaid extends BroadcastReceiver {
    public static int MODE_SPEAKER = 1;
    public static int MODE_EARPHONE = 2;
    /**
     * The route last set by switchRoute. The earphone branch skips its work when this is already
     * MODE_EARPHONE.
     */
    public static int currentMode;
    private static VoiceRaid INSTANCE = new VoiceRaid();
    private AudioManager audioManager;
    private Vibrator vibrator;
    private StateListener stateListener;
    private AudioPlayer raidTransport = null;
    private AudioRecorder raidListener = null;
    /**
     * Written in onReceive and read by background tasks through isEarphoneConnected.
     */
    private volatile boolean headsetConnected = false;

	private void setCallAudioMode()
	{
		// Applies only above API 23 (M); on older versions both mode helpers do nothing.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M )
		{
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(true);
		}
	}
	private void resetAudioMode()
	{
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M )
		{
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);	
		}
	}
    private ConsumerIrManager irManager;

    /**
     * Number of sendSequenced calls still in their 800 ms hold, changed only while holding this.
     */
    private int pendingCount = 0;

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static VoiceRaid getInstance() {
        return INSTANCE;
    }

    /**
     * If creating either object throws, both may stay null, and sendCommandWithRetry then returns
     * null without sending.
     */
    private VoiceRaid() {
        try {
            this.raidTransport = new AudioPlayer();
            this.raidListener = new AudioRecorder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置设备状态监听器
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
        if (listener != null) {
            // A new listener is told the current state at once instead of waiting for the next
            // plug event.
            listener.onStateChanged(isEarphoneConnected());
        }
    }

    /**
     * 设备是否已连接
     */
    public boolean isEarphoneConnected() {
        // A nonzero RCFusion.mode counts as connected even with nothing in the jack.
        return headsetConnected || RCFusion.mode != 0;
    }

    /**
     * 设置VOLUME
     */
    private void ensureVolume() {
    	// Sets the music volume to RCFusion.VOICE_VOLUME, then reads it back 600 ms later. The
    	// route is switched to the speaker before the check. If the reading is still below the
    	// target, a spoken prompt asks the user to raise the volume by hand. The two sleeps block
    	// the caller for 800 ms.
    	SystemClock.sleep(200); 
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, RCFusion.VOICE_VOLUME, 0);
        Log.d("[1]当前音量:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "   最大音量:" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    	SystemClock.sleep(600); 
        Log.d("[2]当前音量:" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "   最大音量:" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		int curval = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switchRoute(true);
		if( curval < RCFusion.VOICE_VOLUME )
		{
			Log.e("音量调节失败 : " + curval + "," + RCFusion.VOICE_VOLUME);
			RCFusion.syncTTS("您需要手动将耳机音量调高到最大,具体方法,可以参见关于中的常见问题部分");
		}
    }

    /**
     * 耳机连接状态发生改变
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 耳机插入状态，1为插入
        boolean type = intent.getIntExtra("state", 0) == 1;

        // 是否为耳麦，0为耳机，1为耳麦
        boolean micType = intent.getIntExtra("microphone", 0) == 1;
        String model = intent.getStringExtra("name");
        
        // For these models a plug event is treated as "plugged with microphone".
        if (DeviceModel.ignoreMicrophone() && type) {  // 该型号无法判断是否带麦克风,视为已插入耳麦
			type = true;
			micType = true;
		}
        
        // Connected only when the plug reports inserted and a microphone is present, or when the
        // model override above applies.
        headsetConnected = type && micType;
        Log.d("检测到设备 [" + model + "]" + (type ? "插入" : "拔出") + (micType ? "带麦克风" : "不带带麦克风"));

        // 处理耳机连接事件
        if (headsetConnected) {
            if (raidListener != null) {
                raidListener.startRecording();
            }
            // Volume setup and the compatibility prompt run on each plug event that reports a
            // connected headset.
            ensureVolume();
            promptCompatibility(context, false, null);
        } else {
            if (raidListener != null) {
                raidListener.stopRecording();
            }
        }

        // 处理耳机事件监听器
        if (stateListener != null) {
            stateListener.onStateChanged(isEarphoneConnected());
        }
    }

    /**
     * 切换耳机与扬声器发送
     *
     * @param type true切换到扬声器, false切换到耳机
     */
	public synchronized void switchRoute(boolean type) {
        // A positive RCFusion.mode skips all routing, and currentMode is left unchanged.
        if (RCFusion.mode > 0) {
            return;
        }

        if (type) {
            // Only in BLINK_MODE does the speaker path call setDeviceConnection with state 0 and
            // switch to communication mode. Otherwise it only re-enables TTS and records the mode.
            if (RCFusion.BLINK_MODE)
            {
            	SystemClock.sleep(RCFusion.ROUTE_DELAY);
        		AudioSystemHelper.setDeviceConnection(4, 0, "");
        		setCallAudioMode();
        		SystemClock.sleep(50);
            }
			RCFusion.TTS_ALLOWED = Boolean.TRUE;
			currentMode = MODE_SPEAKER;
         } else {
            // Switching to the earphone happens only when connected and not already in earphone
            // mode. Repeat calls do nothing, so TTS stays off until the route goes back to the
            // speaker.
            if (isEarphoneConnected() && currentMode != MODE_EARPHONE ) {
        		AudioSystemHelper.setDeviceConnection(4, 1, "");
                Log.d("切换到耳机");
				RCFusion.TTS_ALLOWED = Boolean.FALSE;
				SpeakManager.getInstance().resetService();
				SpeakManager.stopAudioTrack();
				resetAudioMode();
	    		SystemClock.sleep(RCFusion.ROUTE_DELAY);
				currentMode = MODE_EARPHONE;
            }
        }
    }

    /**
     * 发送红外信号
     *
     * @param data 信号数据
     */
	@SuppressLint ("NewApi") 
	public void sendIrPattern(List<Integer> data) {
		int[] pattern = new int[data.size()];
		// Each value is scaled by 10000/882 and halved in mode 2. Example: 882 gives 882 * 10 *
		// 1000 / 882 / 1 = 10000 microseconds, or 5000 when mode is 2. Integer division truncates.
		int adj = RCFusion.mode == 2 ? 2 : 1;
		for (int i = 0; i < data.size(); i++) {
			pattern[i] = data.get(i) * 10 * 1000 / 882 / adj;
		}

		vibrator.vibrate(200);

		// Uses a 38 kHz carrier. irManager is set in initialize only when RCFusion.mode > 0.
		irManager.transmit(38000, pattern);
	}

    /**
     * 发送指令
     *
     * @param task 发送任务
     * @return 发送结果
     */
    public synchronized byte[] sendCommand(RaidCommandTask task) {
    	// The speaker route is restored even when no reply arrived.
    	byte[] result = sendCommandWithRetry(task);
    	switchRoute(true);  // 切换耳机到扬声器
		return result;
    }
    
    /**
     * 重试发送指令
     *
     * @param task 发送任务
     * @return 发送结果
     */
    public synchronized byte[] sendCommandWithRetry(RaidCommandTask task) {
        if (raidTransport == null || raidListener == null) {
            return null;
        }

        // 切换到耳机
        getInstance().switchRoute(false);

        // This call and the earphone switch above use the vibrator from initialize, which must
        // have run first.
        vibrator.vibrate(150);

        // 开始接收数据
        raidListener.beginCapture();
        // Capture starts before the waveform plays. A failed play ends the capture and returns
        // null without any polling.
        if (!raidTransport.playVoice(task)) {
            raidListener.endCapture();
            return null;
        }
        
        byte[] result = null;
        int retry = 0;
        // Polls every 100 ms. The second argument becomes true only after retry passes maxRetry,
        // on the last pass. With maxRetry 20 there are at most 22 polls, and the result is null if
        // none matched.
        while (result == null) {
        	SystemClock.sleep(100);
        	result = raidListener.matchVoice(task, retry > task.getMaxRetry());
            if (retry++ > task.getMaxRetry()) {
                break;
            }
        }
        
        // 停止接收数据
        SystemClock.sleep(10);
        raidListener.endCapture();

        return result;
    }

    /**
     * 发送数据
     *
     * @param task 发送任务
     */
    public void sendSequenced(RaidSendTask task) {
        // 切换到耳机
        switchRoute(false);

        synchronized (this) {
            pendingCount++;
            vibrator.vibrate(50);
            raidTransport.playIr(task);
        }

        // Holds the earphone route for 800 ms after playing so later sends can overlap before the
        // count drops.
        SystemClock.sleep(800);

        int pending;
        synchronized (this) {
            pending = --pendingCount;
        }

        // Only the send that brings the count to 0 restores the speaker route. Earlier ones drop
        // their listener, so their onPostExecute notifies nobody.
        if (pending == 0) {
            // 切换回扬声器
            switchRoute(true);
        } else {
            // 清除回调
            task.setListener(null);
        }
    }

    /**
     * 立即发送数据
     *
     * @param task 发送任务
     */
    public void sendImmediate(RaidSendTask task) {
        // 切换到耳机
        getInstance().switchRoute(false);

        // Unlike sendSequenced, this neither counts nor restores the speaker route afterward.
        synchronized (this) {
            vibrator.vibrate(50);
            raidTransport.playIr(task);
        }
    }

    /**
     * 初始化
     *
     * @param context Context
     */
    public void initialize(Context context) {
        // 注册耳机卸载和安装监听器
        IntentFilter headsetDetector = new IntentFilter();
        headsetDetector.addAction(Intent.ACTION_HEADSET_PLUG);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        context.registerReceiver(this, headsetDetector);

        // 获取震动服务实例
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // irManager is set only here and only in positive modes. sendIrPattern needs it.
        if (RCFusion.mode > 0) {
            irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        }
    }

    /**
     * 资源回收
     *
     * @param context Context
     */
    public void release(Context context) {
        // 注销耳机监听器
        context.unregisterReceiver(this);

        // 断开音频监听器连接
        if (raidListener != null) {
            raidListener.stopRecording();
        }

        // 切换耳机到扬声器
        switchRoute(true);
    }

    
    /**
     * 适配回调接口
     */
    public interface AdaptCallback {
    	/**
    	 * 适配
    	 */
        void adapter();
    }

    /**
     * 保存适配后结果
     */
    private static void saveRaidResult(SharedPreferences pref, AdaptCallback callback, boolean ok) {
    	// Each value is written with its own commit, and each commit writes to disk before
    	// returning.
    	pref.edit().putBoolean("raid_compatibility_test", ok).commit();
        if (ok) {
            pref.edit().putInt("voice_volume", RCFusion.VOICE_VOLUME).commit();
            pref.edit().putBoolean("voice_switch_channel", RCFusion.VOICE_OPPO).commit();         
        } else {
            // A failed test stores volume 15 and disables channel switching. VOICE_VOLUME is then
            // reloaded from preferences, which is now 15.
            pref.edit().putInt("voice_volume", 15).commit();
            pref.edit().putBoolean("voice_switch_channel", false).commit();    
            RCFusion.VOICE_VOLUME = pref.getInt("voice_volume", 15);
            RCFusion.AUTHOR = pref.getString("controller_author", RCFusion.AUTHOR);
        }
        if (callback != null) {
            callback.adapter();
        }
    }
    
    /**
     * 运行兼容适配测试
     */
    private static void runCompatTest(Context context, SharedPreferences pref, AdaptCallback callback, boolean selected) {
    	// Declining does nothing, and the callback is not called.
    	if (selected) {
            AdapterTestDialog adapterTestWindow = new AdapterTestDialog(context);
            adapterTestWindow.setOnResultListener(ok -> saveRaidResult(pref, callback, ok));
            adapterTestWindow.show();
        }
    }
    
    /**
     * 提示用户是否对设备进行兼容性适配测试
     * @param compatibilityTest 强制重新适配
     */
	public void promptCompatibility(Context context, boolean compatibilityTest, AdaptCallback callback) {
        SharedPreferences pref = PrefUtils.getSp();

        // Prompts only when no test result is stored or when forced. saveRaidResult stores the key
        // on both pass and fail, so after any completed test plug events no longer prompt.
        if (!pref.contains("raid_compatibility_test") || compatibilityTest) {
            ConfirmDialog confirmDialog = new ConfirmDialog(context, "即将对插入耳机孔的设备进行适配,此过程可能持续约30秒,并且不会有任何声音提示,需要现在开始适配吗?");
            confirmDialog.setOnResultListener(selected -> runCompatTest(context, pref, callback, selected));
            confirmDialog.show();
        }
    }

    /**
     * 语音通道切换回调接口
     */
    public interface StateListener {
        /**
         * 状态改变
         *
         * @param state 状态
         */
        void onStateChanged(boolean state);
    }
}

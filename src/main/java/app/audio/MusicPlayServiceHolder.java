/*
 * Keeps the bound speech service for the process in a static field and passes it to SpeechManager
 * as soon as the binding connects or drops. The binder is wrapped with the AIDL Stub.asInterface.
 * A lazily created singleton also holds a MusicPlayService reference and a bound flag.
 */
package app.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ipc.callback.SpeakService;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.recorder.MusicPlayService;

public class MusicPlayServiceHolder {
	private static MusicPlayServiceHolder instance;
	
	public static SpeakService musicPlayService;
	public static ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the wrapped interface is handed to SpeechManager together with this same
			// connection object.
			musicPlayService = SpeakService.Stub.asInterface(service);
			SpeechManager.getInstance().initialize(musicPlayService, DeviceInfo2.context, connection);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicPlayService = null;
			// On disconnect, SpeechManager is initialized again with null so it stops using the
			// lost service.
			SpeechManager.getInstance().initialize(musicPlayService, DeviceInfo2.context, connection);
		}
	};
	private MusicPlayService playService = null;
	private boolean bound = false;
	
	/**
	 * Creates the single instance on first call and then returns it.
	 */
	public static MusicPlayServiceHolder getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new MusicPlayServiceHolder();
		return instance;
	}
	
	public MusicPlayService getPlayService() {
		return playService;
	}
	
	public void setPlayService(MusicPlayService playService) {
		this.playService = playService;
	}
	
	public void setBound(boolean bound) {
		this.bound = bound;
	}
}

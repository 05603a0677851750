/*
 * A process-wide singleton that binds to the remote speech service and shares the resulting
 * SpeakService. init stores the context, calls connect, and then creates the SoundEffectPlayer, so
 * init must run before any other connect call because connect uses the context. When not yet
 * bound, connect stores the listener, prepares device info, the config path and accessibility, and
 * starts the binding. The ServiceConnection later sets remoteService, passes it to SpeakManager
 * and notifies the stored listener.
 */
package com.elvator.news;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.autoplay.SoundEffectPlayer;
import app.autoplay.TtsSettings;
import util.Logger2;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import ipc.callback.SpeakService;

public class NewsServiceHelper {

	private static final NewsServiceHelper instance = new NewsServiceHelper();

	private Context context;
	
	public static NewsServiceHelper getInstance() {
		return instance;
	}
	public interface ConnectionListener {
		void onConnectionChanged(boolean isConnected);
	}
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	public SpeakService remoteService = null;

	private SoundEffectPlayer dataManager;
	private ConnectionListener listener;
	
	public SoundEffectPlayer getDataManager() {
		return dataManager;
	}
	public Context getContext() {
		return context;
	}
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger2.log("Util_","Enter into this onServiceConnected ===>");
			// Converts the raw binder into the SpeakService interface before SpeakManager receives
			// it.
			remoteService = SpeakService.Stub.asInterface(service);
			SpeakManager.getInstance().initialize(remoteService, DeviceInfo2.info, serviceConnection);
			if (listener != null)
				listener.onConnectionChanged(true);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger2.log("Util_","Enter into this onServiceDisconnected ===>");
			// SpeakManager is reinitialised with the null service too, so it holds the same state
			// as this helper.
			remoteService = null;
			SpeakManager.getInstance().initialize(remoteService, DeviceInfo2.info,
					serviceConnection);
			if (listener != null)
				listener.onConnectionChanged(false);
		}
	};
	public void init(Context context) {
		this.context = context;
		connect(null);
		// Created after connect, so getDataManager returns null until init has run.
		this.dataManager = new SoundEffectPlayer(context);
	}
	public boolean connect(ConnectionListener listener) {
		TtsSettings.reloadPreferences();
		// When already bound, the listener is notified at once and is not stored, and no new
		// binding starts.
		if (((this.remoteService != null)))
		{
			// init passes no listener
			if (listener != null)
				listener.onConnectionChanged(true);
			return true;
		}
		// Only the latest listener is kept. Because init passes null, a listener must be given in
		// a later connect call.
		this.listener = listener;
		DeviceInfo2.init(this.context);
		// The config file lives in the app's private files directory.
		Config.setConfigFilePath(this.context.getFilesDir().getAbsolutePath()+"/config.data");
		SpeakManager.getInstance().initAccessibility(this.context);
		SpeakManager.getInstance().bindSpeakService(this.context,serviceConnection);
		return false;
	}
}

/*
 * Tracks whether a USB drive is mounted and reports storage changes to one listener. start
 * registers a receiver for volume-state broadcasts and for USB attach or detach, and each event
 * leads to refreshVolumes. refreshVolumes probes the platform's hidden volume list by reflection
 * and sets the static usbStorageRoot that isOnUsb and isUsbMounted read. stop unregisters, cancels
 * pending retries and may delete the .dmfilemanager folder. start, stop and refreshVolumes do
 * nothing when the device lacks USB storage support.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.elvator.common.AppContextHolder;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class StorageWatcher {
	/**
	 * Created on the constructing thread, so delayed rescans and notifications run on that
	 * thread's looper, which must exist.
	 */
	private final Handler handler = new Handler();

	private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(final Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "android.os.storage.action.VOLUME_STATE_CHANGED")) {
				// The raw volume state, or 0 when the extra is missing, goes to the listener after
				// the volumes have been rescanned.
				int state = intent.getIntExtra("android.os.storage.extra.VOLUME_STATE", 0);

				refreshVolumes(context);

				if (listener != null) {
					listener.onStorageStateChanged(state);
				}
			} else if (TextUtils.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED) ||
					TextUtils.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				// USB events ask for file access first, then rescan and report state 2 after 2000
				// ms.
				allowFileManagerAccess(context);
				handler.postDelayed(() -> notifyStorageChanged(context), 2000);
			}
		}

		private void notifyStorageChanged(Context context) {
			refreshVolumes(context);

			if (listener != null) {
				listener.onStorageStateChanged(2);
			}
		}
	};
	private String diskDescription;
	private final IntentFilter volumeFilter = new IntentFilter("android.os.storage.action.VOLUME_STATE_CHANGED");
	public interface StorageListener {
		void onStorageStateChanged(int state);
	}
	private StorageListener listener;
	public StorageWatcher() {
		volumeFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		volumeFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private void allowFileManagerAccess(Context context) {
		if (AppContextHolder.supportsSystemOperation()) {
			Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
			intent.setPackage("com.elvator.dmoption");
			intent.putExtra("so", "allowFileManagerAllFileAccess");
			context.sendBroadcast(intent);
		}
	}

	private void refreshVolumesDelayed(Context context) {
		refreshVolumes(context);
	}

	// Only USB drives are checked
	public static File usbStorageRoot = null;
	public String getDiskDescription() {
		return diskDescription;
	}

	public File getUsbRoot() {
		return usbStorageRoot;
	}

	public static boolean isOnUsb(File file) {
		// A plain path-prefix test against the current USB root; it returns false whenever no root
		// is known.
		return usbStorageRoot == null ? false : file.getAbsolutePath().startsWith(usbStorageRoot.getAbsolutePath());
	}

	@SuppressLint("NewApi")
	public void refreshVolumes(Context context) {
		if (!AppContextHolder.supportsUsbStorage()) {
			return;
		}

		// Both values are cleared before scanning, so a failed or empty scan reports no USB drive.
		usbStorageRoot = null;
		diskDescription = null;

		StorageManager storageManager = context.getSystemService(StorageManager.class);
		try {
			Method getVolumes = StorageManager.class.getMethod("getVolumes");
			List<?> volumes = (List<?>) getVolumes.invoke(storageManager);

			for (Object volume : volumes) {
				Class<?> volumeClass = volume.getClass();
				Method getType = volumeClass.getMethod("getType");
				// Only volumes whose getType returns 0 are examined; diskDescription keeps the
				// description read from such a volume even when its disk is not USB.
				if ((Integer) getType.invoke(volume) == 0) {
					Method getDisk =  volumeClass.getMethod("getDisk");
					Object disk = getDisk.invoke(volume);
					Class<?> diskClass = disk.getClass();
					Method getDescription = diskClass.getMethod("getDescription");
					diskDescription = (String) getDescription.invoke(disk);
					Method isUsb = diskClass.getMethod("isUsb");
					boolean usb = (Boolean) isUsb.invoke(disk);
					if (diskDescription != null && usb) {
						Method getPath = volumeClass.getMethod("getPath");
						usbStorageRoot = (File) getPath.invoke(volume);
						// When the volume reports no path, the entries of /mnt/media_rw/ are used,
						// and the loop leaves the last one listed as the root.
						if (usbStorageRoot == null) {
							File []files = new File("/mnt/media_rw/").listFiles();
							if (files != null) {
								for (int i = 0; i < files.length; i++) {
									usbStorageRoot = files[i];
								}
							}
						}

						// If there is still no root, a rescan is set for 1000 ms later, and it
						// keeps retrying while a USB disk has no usable path; otherwise the
						// listener hears state 2.
						if (usbStorageRoot == null) {
							handler.postDelayed(() -> refreshVolumesDelayed(context), 1000);
						} else {
							if (listener != null) {
								listener.onStorageStateChanged(2);
							}
						}
						// Stops at the first USB disk found, so later volumes are not examined.
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isUsbMounted() {
		return usbStorageRoot != null;
	}

	public void start(Context context, StorageListener listener) {
		// Without support neither the receiver nor the listener is registered, and stop returns
		// early in the same case.
		if (!AppContextHolder.supportsUsbStorage()) {
			return;
		}

		allowFileManagerAccess(context);
		this.listener = listener;
		context.registerReceiver(volumeReceiver, volumeFilter);
	}

	public void stop(Context context) {
		if (!AppContextHolder.supportsUsbStorage()) {
			return;
		}

		// Throws if the receiver was not registered, so stop must follow a successful start.
		context.unregisterReceiver(volumeReceiver);
		// Clears every pending rescan or delayed notification, so none runs after stop.
		handler.removeCallbacksAndMessages(null);
		listener = null;

		boolean music = false;
		boolean book = false;
		if (SpeechManager.getInstance().getBooleanRemote("DMMusicPlaying", false)
				|| SpeechManager.getInstance().getBooleanRemote("DMToolboxMusicPlaying", false)) {
			music = true;
		}
		
		if (SpeechManager.getInstance().getBooleanRemote("DMBookPlaying", false)
				|| SpeechManager.getInstance().getBooleanRemote("DMToolboxBookPlaying", false)) {
			book = true;
		}
		
		// The .dmfilemanager folder under external storage is deleted on a new thread only when
		// neither music nor book playback is flagged remotely; if either is playing, the folder
		// stays.
		if (!(book || music)) {
			new Thread() {
				public void run() {
					File dmDir = new File(Environment.getExternalStorageDirectory(), ".dmfilemanager/");
					FileSettings.delete(context, dmDir);
				}
			}.start();
		}
	}
}

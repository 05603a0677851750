package storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots of the device, and whether the suite runs as separate apps (extra mode).
 */
public class ExtraModeChecker {
	/**
	 * The root paths of the storage volumes, the primary one first; mounted ones only unless
	 * includeUnmounted. Null when there is none.
	 */
	public static String[] getStoragePaths(Context context, boolean includeUnmounted) {
		List<String> paths = new ArrayList<String>();
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (storageManager != null) {
			for (StorageVolume volume : storageManager.getStorageVolumes()) {
				File dir = volume.getDirectory();
				if (dir != null && (includeUnmounted || Environment.MEDIA_MOUNTED.equals(volume.getState()))
						&& !paths.contains(dir.getAbsolutePath())) {
					paths.add(dir.getAbsolutePath());
				}
			}
		}
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!paths.contains(primary) && (includeUnmounted
				|| Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			paths.add(0, primary);
		}
		return paths.isEmpty() ? null : paths.toArray(new String[0]);
	}

	public static String[] getVolumePaths(Context context, boolean includeUnmounted) {
		return getStoragePaths(context, includeUnmounted);
	}

	public static String[] getStorageDirs(Context context, boolean includeUnmounted) {
		return getStoragePaths(context, includeUnmounted);
	}

	public static String[] listStoragePaths(Context context, boolean includeUnmounted) {
		return getStoragePaths(context, includeUnmounted);
	}

	/**
	 * False: this build is the integrated suite, whose reader and player are its own activities.
	 */
	public static boolean isEnabled() {
		return false;
	}

	public static boolean isExtraMode() {
		return isEnabled();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getImei(Context context) {
		return getDeviceId(context);
	}
}

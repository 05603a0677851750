package storage;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots of the device, and whether the suite runs as separate apps (extra mode).
 */
public class ExtraModeChecker {
	/**
	 * The primary storage first, then the other volumes the app can reach; volumes that are not
	 * mounted only when includeUnmounted is set.
	 */
	public static String[] getStoragePaths(Context context, boolean includeUnmounted) {
		List<String> paths = new ArrayList<>();
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] == null) continue;
			if (!includeUnmounted && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) continue;
			String path = dirs[i].getAbsolutePath();
			int app = path.indexOf("/Android/data/");
			paths.add(app > 0 ? path.substring(0, app) : path);
		}
		return paths.toArray(new String[0]);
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

package com.elvator.support.auth.syncv1;

import android.content.Context;

import com.elvator.common.DeviceInfo2;

import java.io.File;

public class SyncUtil {
	/**
	 * An empty scratch folder under the cache; whatever an earlier run left in it is removed.
	 */
	public static File syncDir(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		DeviceInfo2.deleteDir(dir);
		dir.mkdirs();
		return dir;
	}
}

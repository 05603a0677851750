package com.elvator.tools.tasks;

import android.content.Context;

import com.elvator.common.Util2;

import java.io.File;

/**
 * The conditions an automation run checks. Condition 2: the package being installed is there.
 */
public class Conditions {
	private static volatile String installingPackage;

	static void setInstallingPackage(String packageName) {
		installingPackage = packageName;
	}

	public static boolean ifByID(Context context, int id) {
		switch (id) {
			case 2:
				String packageName = installingPackage;
				return packageName != null && Util2.getVersionCode(context, packageName) > 0;
			default:
				return false;
		}
	}

	public static String getDownloadDir(Context context) {
		File dir = new File(context.getExternalFilesDir(null), "download");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** Tasks are numbered by group: 1xx install tasks, 0xx preparation. */
	public static int getGroupIdByTaskId(int taskId) {
		return taskId / 100;
	}

	/** Loops 1 and 2 download and install an app. */
	public static boolean isInstallTask(int loopId) {
		return loopId == 1 || loopId == 2;
	}
}

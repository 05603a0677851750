/*
 * Decides whether a helper app is usable: an installed toolbox package always passes, otherwise
 * the named package must report at least minVersion. When the check fails and announcing is
 * requested, a prompt is spoken at priority through SpeechManager.
 */
package com.elvator.common;

import android.content.Context;

public class AppInstallGuard {
	public static boolean isVersionOk(Context context, String packageName, int minVersion, boolean bAnnounce) {
		if( isToolboxInstalled(context) || Util2.getVersionCode(context, packageName)>=minVersion ) {
			return true;
		} else {
			if( bAnnounce ) {
				SpeechManager.getInstance().speakPriorityDefault("请安装新版晨光工具箱后再试");
			}
			return false;
		}
	}
	
	/**
	 * Returns the toolbox package first when it is installed, then packageName if new enough, and
	 * otherwise null, which callers must handle.
	 */
	public static String getAvailablePackage(Context context, String packageName, int minVersion, boolean bAnnounce) {
		if( isToolboxInstalled(context) ) {
			return "com.elvator.toolbox";
		} else if( Util2.getVersionCode(context, packageName)>=minVersion ) {
			return packageName;
		} else {
			if( bAnnounce ) {
				SpeechManager.getInstance().speakPriorityDefault("请安装新版晨光工具箱后再试");
			}
			return null;
		}
	}

	public static boolean isNotepadVersionOk(Context context, int minVersion, boolean bSpeak) {
		return isVersionOk(context, "com.elvator.notepad", minVersion, bSpeak);
	}
	
	public static boolean isToolboxInstalled(Context context) {
		return DeviceInfo2.isPackageInstalled(context, "com.elvator.toolbox");
	}
}

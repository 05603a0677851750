/*
 * Static lookup from package name to a fixed numeric app id, plus shared mutable fields for the
 * current app's id and package name. getApkId returns -1 for a name not in the table, including
 * null, because HashMap.get returns null for it. getCurrentPackage turns an unset package into an
 * empty string.
 */
package com.elvator.common;

import java.util.HashMap;
import java.util.Map;

/*
 * 提供各应用APK的ID和包名之间的映射
 */
public class DMApkIds {

	/**
	 * Starts at 0, which is also the id of the first mapped package, so 0 alone does not mean
	 * unset.
	 */
	public static int currentApkId = 0;
	public static String currentPackage = null;

	/**
	 * An anonymous subclass fills the map in its initializer when the class loads; the ids 0
	 * through 31 are all distinct.
	 */
	public static final Map<String, Integer> apkIds = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			put("com.elvator.childacupoint", 0);
			put("com.elvator.gamezjh", 1);
			put("com.elvator.acupointreference", 2);
			put("com.elvator.calendar", 3);
			put("com.elvator.qq", 4);
			put("com.elvator.rmbread", 5);
			put("com.elvator.DMFightDZ", 6);
			put("com.elvator.phonepackage", 7);
			put("com.elvator.book", 8);
			put("com.elvator.calculator", 9);
			put("com.elvator.compass", 10);
			put("com.elvator.filemanager", 11);
			put("com.elvator.music", 12);
			put("com.elvator.news", 13);
			put("com.elvator.recorder", 14);
			put("com.elvator.weibo", 15);
			put("com.elvator.browser", 16);
			put("com.elvator.clock", 17);
			put("com.elvator.market", 18);
			put("com.elvator.dmnavigation", 19);
			put("com.elvator.notepad", 20);
			put("com.elvator.stock", 21);
			put("com.elvator.desktop", 22);
			put("com.elvator.lockscreen", 23);
			put("com.elvator.settings", 24);
			put("com.elvator.inputmethod", 25);
			put("com.elvator.xiangqi", 26);
			put("com.elvator.accounting", 27);
			put("com.elvator.remotecontroller", 28);
			put("com.elvator.group", 29);
			put("com.elvator.cloud", 30);
			put("com.elvator.dmrecognition", 31);
		}
	};

	public static int getApkId(String packageName) {
		Object apkId = apkIds.get(packageName);
		if(apkId != null) 
			return (Integer)apkId;
		return -1;
	}
	
	public static String getCurrentPackage() {
		return currentPackage == null ? "" : currentPackage;
	}

}

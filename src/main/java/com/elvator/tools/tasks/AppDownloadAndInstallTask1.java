package com.elvator.tools.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvator.support.Fusion;

/**
 * 下载安装应用：打开应用商店中该应用的页面，安装完成由调用方监听 PACKAGE_ADDED
 */
public class AppDownloadAndInstallTask1 {
	public static void execute(Activity activity, String packageName, String appName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			Fusion.syncForceTTS("正在打开" + appName + "的下载页面");
		} catch (Exception e) {
			Fusion.syncForceTTS("没有找到应用商店，无法下载" + appName);
		}
	}
}

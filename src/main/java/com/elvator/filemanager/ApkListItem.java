package com.elvator.filemanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * 安装包列表项：加载时读出安装包的应用名、版本和是否已安装。
 */
public class ApkListItem extends FileItem {
	private final Context context;
	private String appLabel;
	private boolean installed;

	public ApkListItem(Context context, File file) {
		super(file);
		this.context = context;
	}

	/**
	 * "安装" for a package not on the device, "覆盖安装" for one that is.
	 */
	public String getRunLabel() {
		return installed ? "覆盖安装" : "安装";
	}

	@Override
	protected String describe(boolean isSpeak) {
		String info = super.describe(isSpeak);
		return appLabel == null ? info : appLabel + "," + info;
	}

	@Override
	public void run() {
		PackageManager pm = context.getPackageManager();
		String path = getFile().getAbsolutePath();
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info != null && info.applicationInfo != null) {
			// The archive's own path must be set before its label can be loaded.
			info.applicationInfo.sourceDir = path;
			info.applicationInfo.publicSourceDir = path;
			appLabel = info.applicationInfo.loadLabel(pm) + " " + (info.versionName == null ? "" : info.versionName);
			try {
				pm.getPackageInfo(info.packageName, 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		super.run();
	}
}

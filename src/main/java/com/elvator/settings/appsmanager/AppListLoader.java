/*
 * Scans launcher activities on a dedicated HandlerThread and hands the result to one pending
 * callback. A caller uses getAppList, which returns a copy of the last cached list at once,
 * records which list it wants and the callback, and queues a rescan. The worker then rebuilds both
 * lists in scanInstalledApps and delivers the chosen one from scanAndNotify. getAppList and
 * scanAndNotify are synchronized on the loader, so a caller can't swap the callback or copy the
 * lists while a scan runs.
 */
package com.elvator.settings.appsmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.elvator.common.Util2;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide loader that scans launcher activities on a background thread and caches them in two
 * lists: apps whose package starts with "com.elvator." and all others.
 */
public class AppListLoader 
{	
	/**
	 * Called on the worker thread with the live cached list, so implementations must switch
	 * threads before touching UI.
	 */
	public interface AppListCallback 
	{
		public void onAppListLoaded(List<AppInfo> appInfos);
	}
	
	private final Context context;
	private List<AppInfo> installedApps = new ArrayList<AppInfo>();
	private List<AppInfo> otherApps = new ArrayList<AppInfo>();
	/**
	 * Selects the list the pending callback receives; each getAppList call overwrites it.
	 */
	private boolean showElvatorApps = false;
	private static AppListLoader sInstance = null;
	private final HandlerThread workerThread;
	private final Handler workerHandler;
	/**
	 * Only one caller is notified per scan: a later getAppList replaces a still pending callback,
	 * and delivery clears it.
	 */
	private AppListCallback pendingCallback = null;
	
	
	/**
	 * Created lazily with the application context, so the loader holds no activity; later calls
	 * ignore their context argument.
	 */
	public static AppListLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppListLoader(context.getApplicationContext());
		}
		return sInstance;
	}
	
	public AppListLoader(Context context) {
		this.context = context;
		
		// 创建后台处理线程
		workerThread = new HandlerThread("AppsManagerWorker");
		workerThread.setPriority(Thread.NORM_PRIORITY);
		workerThread.start();
		
		// Bound to the worker's looper, so scans run off the calling thread; 0x01 is the only
		// message handled.
		workerHandler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x01:
					scanAndNotify();
					break;
				}
			}
		};
	}
	
	/**
	 * Both lists are rebuilt from scratch on every scan.
	 */
	private void scanInstalledApps() {
		installedApps.clear();
		otherApps.clear();

		PackageManager packageManager = context.getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
		int size = list.size();
		// True when the installed com.elvator.phoneapp has a version code of at least 4349; this
		// decides how phoneapp, settings and market are listed below.
		boolean isPhoneAppNew = Util2.getVersionCode(context, "com.elvator.phoneapp") >= 4349; 
		boolean loadPhonePackage = true;
		for (int i = 0; i < size; i++) {
			ResolveInfo ryInfo = list.get(i);
			if (ryInfo != null) {
				ActivityInfo info = ryInfo.activityInfo;
				if (info == null) {
					continue;
				}
				String packageName = info.packageName;
				String className = info.name;
				String label = info.loadLabel(packageManager).toString();
				AppInfo appinfo = new AppInfo(label, packageName, className);
				// com.elvator.phonepackage adds four fixed entries once, however many launcher
				// activities it has. Other com.elvator apps are added as found unless
				// isPhoneAppNew holds; then phoneapp adds itself plus a settings and a market
				// entry under its own package, and the launchers of com.elvator.settings and
				// com.elvator.market fail both branches and are dropped.
				if (packageName.startsWith("com.elvator.")) {
					if (packageName.equals("com.elvator.phonepackage")) {
						if (loadPhonePackage) {
							loadPhonePackage = false;
							appinfo = new AppInfo("星光电话", packageName, packageName + ".PhoneCallActivity");
							installedApps.add(appinfo);
							appinfo = new AppInfo("星光短信", packageName, packageName + ".SmsActivity");
							installedApps.add(appinfo);
							appinfo = new AppInfo("星光联系人", packageName, packageName + ".ContactActivity");
							installedApps.add(appinfo);
							appinfo = new AppInfo("星光通话记录", packageName, packageName + ".CallHistoryActivity");
							installedApps.add(appinfo);
						}
					} else if (!isPhoneAppNew || (!packageName.equals("com.elvator.phoneapp") && !packageName.equals("com.elvator.settings") && !packageName.equals("com.elvator.market"))) {
						installedApps.add(appinfo);
					} else if (packageName.equals("com.elvator.phoneapp")) {
						installedApps.add(appinfo);
						installedApps.add(new AppInfo("星光设置", packageName, "com.elvator.settings.SystemSettingActivity"));
						installedApps.add(new AppInfo("星光市场", packageName, "com.elvator.market.AppMarket"));
					}
				} else {
					otherApps.add(appinfo);
				}
			}
		}

		// Appended after every scan, so installedApps is never empty once a scan has run.
		AppInfo appmanager = new AppInfo("应用管理", "com.elvator.desktop", "com.elvator.desktop.AppList");
		installedApps.add(appmanager);
	}

	private synchronized void scanAndNotify() {
		scanInstalledApps();
		if(pendingCallback != null) {
			pendingCallback.onAppListLoaded(showElvatorApps ? installedApps : otherApps);
			pendingCallback = null;
		}
	}

	public synchronized List<AppInfo> getAppList(boolean showElvatorApps, AppListCallback callback) {
		final List<AppInfo> result = new ArrayList<AppInfo>();
		// A copy, so the caller's list stays unchanged while the worker clears and refills the
		// cache.
		result.addAll(showElvatorApps ? installedApps : otherApps);
		this.showElvatorApps = showElvatorApps;
		this.pendingCallback = callback;
		requestRefresh();
		return result;
	}
	
	public synchronized void requestRefresh() {
		// Removing any queued message first collapses repeated requests into one pending scan.
		workerHandler.removeMessages(0x01);
		workerHandler.sendEmptyMessage(0x01);
	}
}

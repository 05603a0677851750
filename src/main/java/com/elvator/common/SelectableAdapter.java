package com.elvator.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The toolbox update check an app runs as it starts: at most once a day (the time is kept under
 * "<package>LastCheck"). The tree names no update source, so no newer build is ever offered; when
 * the user confirms an offer (request 1000), the package's store page opens.
 */
public class SelectableAdapter {
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

	protected final String appName;
	protected final String appKey;
	protected final Activity activity;

	public SelectableAdapter(String appName, String appKey, Activity activity) {
		this.appName = appName;
		this.appKey = appKey;
		this.activity = activity;
	}

	/**
	 * Returns whether a check ran now.
	 */
	public boolean start() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String key = activity.getPackageName() + "LastCheck";
		long now = System.currentTimeMillis();
		if (Math.abs(now - prefs.getLong(key, 0)) < CHECK_INTERVAL) {
			return false;
		}
		prefs.edit().putLong(key, now).apply();
		return true;
	}

	public boolean check() { return start(); }
	public boolean checkUpdate() { return start(); }
	public boolean checkTransfer() { return start(); }
	public boolean initialize() { return start(); }

	public void onResultOk() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SpeechManager.getInstance().speakDefault("没有找到应用市场");
		}
	}

	public void onConfirmed() { onResultOk(); }
	public void proceed() { onResultOk(); }
	public void continueTransfer() { onResultOk(); }
	public void refresh() { onResultOk(); }
	public void applyUpdate() { onResultOk(); }
	public void onUpdateConfirmed() { onResultOk(); }
}

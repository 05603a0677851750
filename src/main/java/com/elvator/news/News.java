/*
 * Entry activity. On create it sets up device info, accessibility speech and the config file path,
 * enters the main menu fragment, then checks whether the separate com.elvator.news package is
 * installed. If it is, it offers to uninstall that package after a delay; otherwise it starts a
 * transfer through SelectableAdapter, which continues in onActivityResult. onDestroy unbinds the
 * news service when one is bound and suspends TTS.
 */
package com.elvator.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import app.autoplay.TtsSettings;
import home.MainMenuFragment;

public class News extends CommonListActivity {
	/**
	 * Static reference to the live instance. onDestroy clears it only while it still points at
	 * this activity, so a newer instance is not wiped.
	 */
	private static News instance;
	private SelectableAdapter toolboxTransfer;

	@Override
	public void onBackPressed() {
		if (mCurrentLevel == 1) {
			SpeakManager.getInstance().speakPriorityDefault("返回");
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}

	private void checkConfigTransfer() {
		if (DeviceInfo2.isPackageInstalled(this, "com.elvator.news")) {
			// Waits 500 ms before opening the uninstall confirmation.
			mHandler.postDelayed(() -> {
				askUninstall();
			}, 500);
		} else {
			toolboxTransfer = new SelectableAdapter("星河工具箱", "toolbox", this);
			toolboxTransfer.checkTransfer();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			// Request code 1000 with RESULT_OK continues the transfer started in
			// checkConfigTransfer; toolboxTransfer is set only on that branch.
			toolboxTransfer.continueTransfer();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfo2.init(this);
		DeviceInfo2.setup(this);
		SpeakManager.getInstance().initAccessibility(this);
		Config.setConfigFilePath(getFilesDir().getAbsolutePath() + "/" + "config.data");
		instance = this;
		enter(new MainMenuFragment(this));
		checkConfigTransfer();
	}

	@Override
	protected void onDestroy() {
		try {
			if (NewsServiceHelper.getInstance().remoteService != null) {
				this.unbindService(NewsServiceHelper.getInstance().serviceConnection);
			}
		} catch (IllegalArgumentException e) {
		}
		TtsSettings.suspend();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The app name is spoken only when the main menu is the current fragment.
		if (getCurrentFragment() instanceof MainMenuFragment) {
			Fusion.syncForceTTS(getString(R.string.news));
		}
		super.onResume();
	}

	/**
	 * 卸载应用
	 */
	private void uninstallApp(boolean ok) {
		if (ok) {
			Uri packageUri = Uri.parse("package:com.elvator.news");
			Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
			startActivity(uninstallIntent);
		}
	}

	private void askUninstall() {
		News news = this;
		String mesage = "原星河新闻已迁移至星河工具箱-新闻中，为了节省您的存储空间，建议卸载星河新闻。";
		ConfirmDialog.open(this, mesage, "卸载", (ok) -> {
			news.uninstallApp(ok);
		});
	}

}

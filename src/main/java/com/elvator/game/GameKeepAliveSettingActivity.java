/*
 * Shows a one-level settings list for background running: a keep-alive switch, status rows for
 * battery optimisation, notifications and auto-start, and a help entry. itemBuilder fills
 * mItemList from live state, and itemClickListener dispatches on each item's cmdStrId. A row that
 * opens a system settings page stores its label in pendingMessage. After the user returns,
 * onResume rebuilds the list and speaks the new status once. The GameConnection heartbeat is
 * paused while this screen exists.
 */
package com.elvator.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;

import app.qualavik.BatteryWhitelist;
import app.qualavik.KeepAliveManager;

import app.game.GameConnection;
import app.game.LoginConnector;

public class GameKeepAliveSettingActivity extends GameListTouchFormActivity {

	/**
	 * These ids are matched against cmdStrId in itemClickListener and only need to differ from one
	 * another.
	 */
	private static final int ID_TOGGLE = -201;
	private static final int ID_BATTERY = -202;
	private static final int ID_NOTIFICATION = -203;
	private static final int ID_AUTOSTART = -204;
	private static final int ID_HELP = -205;

	/**
	 * Label of the row whose system settings page was just opened, or null. onResume speaks it
	 * with the fresh status and then clears it, so each opening is reported once.
	 */
	private String pendingMessage;

	/**
	 * Clears and rebuilds the whole list from current state on every call. It is therefore passed
	 * as both preparer arguments of LevelInfo and rerun from onResume and refreshItems.
	 */
	ItemListPreparer itemBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(ID_TOGGLE, getString(R.string.keep_alive_switch),
					KeepAliveManager.isEnabled(GameKeepAliveSettingActivity.this)
							? getString(R.string.sound_on) : getString(R.string.sound_off)));
			mItemList.add(new CommandItem(ID_BATTERY, getString(R.string.keep_alive_battery),
					statusText(BatteryWhitelist.isIgnoringBatteryOptimizations(GameKeepAliveSettingActivity.this))));
			mItemList.add(new CommandItem(ID_NOTIFICATION, getString(R.string.keep_alive_notification),
					statusText(BatteryWhitelist.isNotificationAllowed(GameKeepAliveSettingActivity.this))));
			mItemList.add(new CommandItem(ID_AUTOSTART, getString(R.string.keep_alive_autostart),
					BatteryWhitelist.getAutoStartStatus()));
			mItemList.add(new CommandItem(ID_HELP, getString(R.string.keep_alive_help_entry)));
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Dispatch reads the clicked item's id rather than its position, so reordering rows in
			// itemBuilder does not change which action runs.
			switch (((CommandItem) mItemList.get(position)).cmdStrId) {
				case ID_TOGGLE: toggleKeepAlive(); break;
				case ID_BATTERY: openBatterySettings(); break;
				case ID_NOTIFICATION: openNotificationSettings(); break;
				case ID_AUTOSTART: openAutoStartSettings(); break;
				case ID_HELP: openHelp(); break;
			}
		}
	};

	private static String statusText(boolean allowed) {
		return allowed ? "已允许" : "未允许";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getString(R.string.background_run_settings);
		LevelInfo levelInfo = new LevelInfo(null, itemClickListener, itemBuilder, itemBuilder);
		levelInfo.setStrings(title, title + "，该界面是一个列表界面，每一项对应一个后台运行相关的设置，选中并点击可开启、关闭或跳转到系统设置");
		notifyNewLevelEnter(this, levelInfo);
		// Paused here and resumed only in onDestroy, so the heartbeat stays paused while this
		// activity sits behind a system settings page.
		GameConnection.getInstance().setHeartbeatPaused(true);
	}

	@Override
	protected void onDestroy() {
		GameConnection.getInstance().setHeartbeatPaused(false);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up permission changes made in the settings pages opened
		// from this list.
		itemBuilder.doSomethingWithItemList();
		if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
		// Report the result of a system settings page opened from this list
		if (pendingMessage != null) {
			showStatusToast(pendingMessage);
			pendingMessage = null;
		}
	}

	@Override
	public void onBackPressed() {
		// With more than one list level, Back returns to the previous level; at the first level
		// the activity closes as usual.
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			super.onBackPressed();
		}
	}

	private void toggleKeepAlive() {
		// The new value is the inverse of the stored flag. Turning it on starts the service only
		// while connected or logging in. Otherwise only the setting is saved, and the spoken
		// message says it applies after login. Turning it off stops the service at once.
		boolean enabled = !KeepAliveManager.isEnabled(this);
		KeepAliveManager.setEnabled(this, enabled);
		if (enabled) {
			LoginConnector lc = LoginConnector.getInstance();
			if (lc.isConnected() || lc.isLoginTaskRunning()) {
				KeepAliveManager.startService(this);
				GameConnection.getInstance().speakMessage("后台保活已开启，游戏将在后台保持连接");
			} else {
				GameConnection.getInstance().speakMessage("后台保活已开启，登录后自动生效");
			}
		} else {
			KeepAliveManager.stopService(this);
			GameConnection.getInstance().speakMessage("后台保活已关闭，切到后台后游戏可能被系统清理");
		}
		refreshItems();
	}

	private void openBatterySettings() {
		// Nothing is opened when the app is already exempt. When no settings page opens,
		// pendingMessage is set to null, so nothing is reported on the next resume.
		if (BatteryWhitelist.isIgnoringBatteryOptimizations(this)) {
			GameConnection.getInstance().speakMessage("已允许后台运行，无需设置");
			return;
		}
		boolean opened = BatteryWhitelist.tryOpenBatterySettings(this);
		pendingMessage = opened ? getString(R.string.keep_alive_battery) : null;
		if (!opened) GameConnection.getInstance().speakMessage("本系统没有提供该设置入口，请到系统设置里搜索省电策略");
	}

	private void openNotificationSettings() {
		if (BatteryWhitelist.isNotificationAllowed(this)) {
			GameConnection.getInstance().speakMessage("通知已允许，无需设置");
			return;
		}
		GameConnection.getInstance().speakMessage("通知被关闭时游戏可能被系统清理，且无法从通知栏返回牌桌");
		boolean opened = BatteryWhitelist.tryOpenNotificationSettings(this);
		pendingMessage = opened ? getString(R.string.keep_alive_notification) : null;
		if (!opened) GameConnection.getInstance().speakMessage("通知设置打不开，请到系统设置的应用管理里开启通知");
	}

	private void openAutoStartSettings() {
		// The label is read before the page opens. Null means only this app's own system settings
		// page was opened, and any other value is named in the spoken guidance.
		String appName = BatteryWhitelist.getAutoStartAppLabel();
		if (!BatteryWhitelist.tryOpenAutoStartSettings(this)) {
			GameConnection.getInstance().speakMessage("未能打开后台管理设置，请到系统设置里搜索自启动与省电策略");
			return;
		}
		// Set only after a page actually opened; a failure returns early and leaves pendingMessage
		// unchanged.
		pendingMessage = getString(R.string.keep_alive_autostart);
		if (appName == null) {
			GameConnection.getInstance().speakMessage("已打开本应用的系统设置页，请在其中找到自启动与省电策略");
		} else {
			GameConnection.getInstance().speakMessage("已打开" + appName + "的后台设置，请在列表中找到棋牌中心，允许自启动并把省电策略设为不限制；若这个页面里没有自启动，请到系统设置里搜索自启动与省电策略");
		}
	}

	private void openHelp() {
		try {
			// The help list is opened with game id 100 and this screen's title as extras. An
			// exception from startActivity is caught and spoken rather than crashing the screen.
			Intent intent = new Intent(this, HelpSectionListActivity.class);
			intent.putExtra("extra_game_id", 100);
			intent.putExtra("extra_game_name", getString(R.string.background_run_settings));
			startActivity(intent);
		} catch (Exception e) {
			GameConnection.getInstance().speakMessage("帮助内容暂时打不开，请检查网络");
		}
	}

	private void refreshItems() {
		itemBuilder.doSomethingWithItemList();
		if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches the label stored in pendingMessage to pick which state to read. The battery and
	 * notification labels report their permission; any other label, which here is the auto-start
	 * row, reports whether keep-alive is enabled.
	 */
	private void showStatusToast(String what) {
		StringBuilder sb = new StringBuilder(what);
		if (what.equals(getString(R.string.keep_alive_battery))) {
			sb.append("，").append(statusText(BatteryWhitelist.isIgnoringBatteryOptimizations(this)));
		} else if (what.equals(getString(R.string.keep_alive_notification))) {
			sb.append("，").append(statusText(BatteryWhitelist.isNotificationAllowed(this)));
		} else {
			sb.append("，当前保活").append(statusText(KeepAliveManager.isEnabled(this)));
		}
		GameConnection.getInstance().speakMessage(sb.toString());
	}
}

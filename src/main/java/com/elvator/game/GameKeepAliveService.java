/*
 * Runs a foreground service whose ongoing notification reflects the current login or game state
 * and leads back into the game when tapped. onCreate enters the foreground with the notification
 * from buildNotification. Each later plain start rebuilds it and reposts it under the same id, so
 * the text follows the current game, room and seat. When no table is open, a tap sends
 * ACTION_RESUME_TASK back to this service, and resumeGameTask brings the task rooted at
 * LoginActivity forward or opens the login screen. onDestroy calls
 * KeepAliveManager.updateWakeLock(false).
 */
package com.elvator.game;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.elvator.common.DeviceInfo2;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.poker.GamePlaying;
import com.elvator.game.mahjong.MJGameActivity;
import com.elvator.game.xiangqi.ChessGame;
import com.elvator.game.zjh.PlayingActivity;

import app.qualavik.KeepAliveManager;

import app.game.GameController;
import app.game.GameConnection;

public class GameKeepAliveService extends Service {

	/**
	 * Action carried by the notification's service PendingIntent; onStartCommand checks for it
	 * before it would refresh the notification.
	 */
	private static final String ACTION_RESUME_TASK = "com.elvator.game.action.KEEP_ALIVE_RESUME_TASK";


	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The id 120 is shared with the notify call in onStartCommand, so later refreshes
			// replace this notification rather than adding a second one. A failure here is only
			// logged, and the service keeps running without foreground status.
			startForeground(120, buildNotification());
		} catch (Exception e) {
			DeviceInfo2.log("KeepAlive_", "进入前台失败: " + e.getMessage());
		}
		DeviceInfo2.log("KeepAlive_", "保活服务已创建");
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// A null intent means the system restarted this sticky service after the process died.
		// When KeepAliveManager reports nothing running, the service stops and returns
		// START_NOT_STICKY so it is not restarted again.
		if (intent == null && !KeepAliveManager.isRunning()) {
			DeviceInfo2.log("KeepAlive_", "系统重启了保活服务但本进程没有登录会话, 主动收回");
			stopSelf();
			return START_NOT_STICKY;
		}

		// A notification tap made while no table is open arrives here, and the notification is not
		// rebuilt on this path.
		if (intent != null && ACTION_RESUME_TASK.equals(intent.getAction())) {
			resumeGameTask();
			return START_STICKY;
		}

		// Any other start rebuilds the notification so its text and tap target match the current
		// game state.
		try {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.notify(120, buildNotification());
			}
		} catch (Exception e) {
			DeviceInfo2.log("KeepAlive_", "刷新保活通知异常: " + e.getMessage());
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		KeepAliveManager.updateWakeLock(false);
		DeviceInfo2.log("KeepAlive_", "保活服务已销毁");
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private Notification buildNotification() {
		Intent launchIntent;

		GameType gameType = null;
		GameController gc = GameController.getInstance();
		if (gc != null) gameType = gc.getGameType();
		// inGame needs a controller, a started playing activity and a known game type. gameType
		// can still be set when inGame is false, and that case selects the "logged in" text below.
		boolean inGame = gc != null && gc.isPlayingActivityStarted() && gameType != null;

		Class<?> targetClass = null;
		boolean recreate = false;
		// Mahjong and the two FDZ types also add FLAG_ACTIVITY_CLEAR_TOP, so activities above an
		// existing table instance are closed. ZJH and XQ only reuse a top instance through
		// SINGLE_TOP. Any other type leaves targetClass null and falls back to the resume path.
		if (inGame) {
			if (gameType.isMahjong()) {
				targetClass = MJGameActivity.class;
				recreate = true;
			} else if (gameType == GameType.FDZ_2 || gameType == GameType.FDZ_3) {
				targetClass = GamePlaying.class;
				recreate = true;
			} else if (gameType == GameType.ZJH) {
				targetClass = PlayingActivity.class;
			} else if (gameType == GameType.XQ) {
				targetClass = ChessGame.class;
			}
		}

		// Without a table to return to, the service brings the existing task back itself
		PendingIntent pendingIntent;
		if (targetClass == null) {
			Intent resume = new Intent(this, GameKeepAliveService.class);
			resume.setAction(ACTION_RESUME_TASK);
			// FLAG_UPDATE_CURRENT lets each rebuild overwrite the earlier PendingIntent with the
			// same request code.
			pendingIntent = PendingIntent.getService(this, 1, resume,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			launchIntent = new Intent(this, targetClass);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (recreate) launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		String title;
		String text;
		if (inGame) {
			StringBuilder sb = new StringBuilder();
			sb.append(gameType.getName());
			sb.append(" 对局保持中");
			// The room is appended only when positive and the seat only when non-negative. The
			// seat is shown one-based, so seat 0 reads as "座位 1".
			int roomNumber = gc.getRoomId();
			int seat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
			if (roomNumber > 0) {
				sb.append(", 房间 ");
				sb.append(roomNumber);
			}
			if (seat >= 0) {
				sb.append(" 座位 ");
				sb.append(seat + 1);
			}
			text = sb.append(", 点击返回牌桌").toString();
			title = "棋牌中心 对局保持中";
		} else {
			title = "棋牌中心已登录";
			text = gameType != null ? "已登录，点击回到棋牌中心" : "连接保持中，点击回到棋牌中心";
		}

		Notification.Builder b;
		// On O and later the builder needs a channel id. Before O there are no channels, and
		// PRIORITY_MIN is set on the builder instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			b = new Notification.Builder(this, getChannelId());
		} else {
			b = new Notification.Builder(this);
		}
		b.setSmallIcon(R.drawable.ccgicon)
		 .setContentTitle(title)
		 .setContentText(text)
		 .setOnlyAlertOnce(true)
		 .setOngoing(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MIN);
		if (pendingIntent != null) b.setContentIntent(pendingIntent);
		return b.build();
	}

	/**
	 * Runs on every notification build on O and later, so KeepAliveManager.createChannel is called
	 * before the id is handed to the builder.
	 */
	private String getChannelId() {
		KeepAliveManager.createChannel(this);
		return "game_keep_alive";
	}

	/**
	 * Looks through this app's tasks for one whose base activity is LoginActivity and moves it to
	 * the front, so the existing stack returns as it was. If none is found, LoginActivity starts
	 * in a new task. Any exception is only logged, so a failed tap shows nothing.
	 */
	private void resumeGameTask() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				for (ActivityManager.AppTask task : am.getAppTasks()) {
					ComponentName baseActivity = task.getTaskInfo().baseActivity;
					if (baseActivity != null && LoginActivity.class.getName().equals(baseActivity.getClassName())) {
						task.moveToFront();
						DeviceInfo2.log("KeepAlive_", "已从通知栏把游戏任务栈带回前台");
						return;
					}
				}
			}

			DeviceInfo2.log("KeepAlive_", "没有存活的游戏任务栈, 冷开登录页");
			Intent launchIntent = new Intent(this, LoginActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
		} catch (Exception e) {
			DeviceInfo2.log("KeepAlive_", "回游戏任务栈异常: " + e.getMessage());
		}
	}
}

/*
 * Runs the mahjong table screen, where the user picks a seat, toggles ready, adds a robot, kicks a
 * player, chats and leaves, with results spoken aloud through GameConnection. Server packets
 * arrive in onPacket, which parses their bodies into the per-seat players array through
 * updatePlayers and updateSeat. After each change, refreshItemList rebuilds the menu and uiHandler
 * tells the list adapter to redraw. checkReadyTimer runs after each seat or ready change: it
 * starts or stops a 20-second countdown that makes the user leave if they stay unready, and it
 * requests the game start once every seat is ready. Game start and resume open MJGameActivity, and
 * dialogs report back through onActivityResult request codes.
 */
package com.elvator.game.mahjong;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.game.ChatListActivity;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.DTO.Player2;
import com.elvator.game.enumerate.RoomType;

import app.qualavik.DisabledExchangeItem;
import app.qualavik.MahjongSoundManager;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;

import app.mahjong.game.MahjongGameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import java.util.List;

/**
 * The table menu screen. Its players array, seatDisconnected flags and gameStarted flag are read
 * by packet handlers, timer callbacks and input handlers, all of which run on the main thread.
 */
public class MJTableActivity extends GameListTouchFormActivity {
	/**
	 * Indexed by seat number; a null slot is an empty seat. It is public static, so it outlives
	 * this activity instance and other classes can reach it. updatePlayers, onCreate and
	 * handlePlayerJoin (when it is still null) replace it with a new array sized by
	 * GameController.getPlaysOnTable().
	 */
	public static Player2 players[] = null;

	/**
	 * Length of the ready countdown. It is also used to compute the seconds in the spoken warning:
	 * 20000 / 1000 gives "20秒".
	 */
	private int readyCountdownMillis = 20000;
	/**
	 * True while countdownTimer is running. checkReadyTimer checks it so that repeated full-table
	 * checks do not restart the timer or repeat the announcement.
	 */
	private boolean countingDown = false;
	/**
	 * Set when a 713 start packet is handled and cleared when MJGameActivity returns with request
	 * code 3. While it is true, further 713 packets are ignored and the countdown cannot start.
	 */
	private boolean gameStarted = false;
	// 全员准备时本应用是否位于前台
	private boolean isForeground = false;

	/**
	 * Safe to call before onCreate has built the timer, because the null check skips the cancel.
	 */
	private void cancelReadyTimer() {
		countingDown = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * Built in onCreate, after GameController.restoreInstance succeeds, so every path that starts
	 * it runs after creation.
	 */
	private CountDownTimer countdownTimer;

	/**
	 * Handler() with no Looper binds to the thread that builds the activity, so
	 * notifyDataSetChanged runs on the UI thread. The message's what value is ignored; callers
	 * send 1.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Counts occupied and ready seats, then takes two separate steps. First it starts the
	 * countdown when the table is full and the local user is seated but not ready, and stops it in
	 * every other case. Second, when every seat is ready, it checks whether this app's task is on
	 * top. If the app is in the background and the user is still marked ready, it sends 514 to
	 * cancel ready. If the app is in the foreground, it sends the start request instead.
	 */
	private void checkReadyTimer() {
		int readyNum = 0;
		int playerNum = 0;
		for (int i = 0; i < players.length; ++i) {
			Player2 p = players[i];
			if (p != null) {
				++playerNum;
				if (p.isReady()) ++readyNum;
			}
		}

		// The seat number is -1 whenever the user is not seated. Every other place that indexes
		// players with this value guards against -1 first.
		int seatNum = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		boolean ready = GameConnection.getInstance().getCurrentRoom().isReady();
		// playerNum == players.length means every seat is filled. For example, with four seats and
		// three players, the else branch cancels any running countdown.
		if (!gameStarted && seatNum != -1 && !ready && playerNum == players.length) {
			if (!countingDown) {
				countingDown = true;
				countdownTimer.start();
				GameConnection.getInstance().speakMessage("四家已就位，游戏即将开始，请尽快准备，时间还剩" + readyCountdownMillis / 1000 + "秒");
			}
		} else {
			cancelReadyTimer();
		}

		// 判断是否在前台：对比topActivity包名
		// 前台isForeground=true，锁屏/后台false
		isForeground = false;
		// This needs every seat both filled and ready, because null slots add nothing to readyNum.
		if (readyNum == players.length) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
			if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
				ActivityManager.RunningTaskInfo cf = runningTaskInfos.get(0);
				if (cf != null) {
					// getRunningTasks(1) returns only the top task. Comparing its package with our
					// own is the foreground test; a locked screen or another app on top counts as
					// background.
					String topPackage = cf.topActivity.getPackageName();
					if (!getPackageName().equals(topPackage)) {
						int mySeatId = GameConnection.getInstance().getCurrentRoom().getSeatNum();
						Player2 myPlayer = (mySeatId != -1 && players[mySeatId] != null) ? players[mySeatId] : null;
						boolean myLocalReady = myPlayer != null && myPlayer.isReady();
						DeviceInfo2.log("MJ_", "checkReadyTimer锁屏检测: readyCount=" + readyNum
								+ " playerCount=" + playerNum
								+ " topPackage=" + topPackage
								+ " 自己seat=" + mySeatId
								+ " 本地isReady=" + myLocalReady
								+ " 等待中=" + GameConnection.getInstance().checkCommandTimeout()
								+ " 等待描述=" + GameConnection.getInstance().getCurrentCmdDes());
						// The ready state is checked on the local seat object. When the local seat
						// was filled by updateSeat, that object is the current room object, so the
						// two ready flags are the same value.
						if (mySeatId != -1 && players[mySeatId] != null && players[mySeatId].isReady()) {
							DeviceInfo2.log("MJ_", "checkReadyTimer锁屏自动取消准备: 发送CANCEL_READY_REQUEST(514)");
							MahjongGameController.getInstance().sendReady(514);
						}
					} else {
						isForeground = true;
					}
				}
			}

			// isForeground was reset to false above, so this runs only after the top-task check in
			// this same call found our package.
			if (isForeground) {
				int mySeatId = seatNum;
				Player2 me = (mySeatId != -1 && players[mySeatId] != null) ? players[mySeatId] : null;
				DeviceInfo2.log("MJ_", "checkReadyTimer前台满员: 自己seat=" + mySeatId
						+ " 本地isReady=" + (me != null && me.isReady()));
				if (mySeatId != -1 && players[mySeatId] != null && players[mySeatId].isReady()) {
					DeviceInfo2.log("MJ_", "checkReadyTimer发送开局请求sendReady");
					MahjongGameController.getInstance().sendPrepare();
				}
			}
		}

	}

	/**
	 * One flag per seat. Packet 23 with state 1 sets a flag, and states 2 and 3, a leave notice
	 * (615) or a game start clear it. When the game screen returns, clearOfflineSeats removes the
	 * players whose flag is still set.
	 */
	private boolean[] seatDisconnected;

	/**
	 * Runs when MJGameActivity returns. Each seat still flagged offline is emptied and announced,
	 * using GameConnection.getSeatTitle or falling back to "座位N". Every flag is then reset, so
	 * nothing is announced twice.
	 */
	private void clearOfflineSeats() {
		if (players == null || seatDisconnected == null) return;
		for (int i = 0; i < players.length; i++) {
			if (i < seatDisconnected.length && seatDisconnected[i]) {
				if (players[i] != null) {
					players[i] = null;
					String seatTitle = GameConnection.getSeatTitle(i);
					GameConnection.getInstance().speakMessage((seatTitle.isEmpty() ? "座位" + (i + 1) : seatTitle) + "掉线离开桌子");
				}
			}
			// Each flag is cleared even when its seat was already empty, so stale flags never
			// carry over to the next game.
			if (i < seatDisconnected.length) {
				seatDisconnected[i] = false;
			}
		}
	}

	// 坐下响应(560)：[0]=结果，成功时随后为桌上玩家列表
	private void handleSitDown(byte[] data) {
		// On success the player list starts at byte 1. checkReadyTimer runs after the list is
		// rebuilt because updatePlayers replaces the players array and reads fresh ready flags.
		if (data[0] == 0) {
			updatePlayers(data, 1);
			GameConnection.getInstance().speakMessage("坐下");
			MahjongGameController.getInstance().notifyStateChanged();
			// isReady 由 updateSeat 从服务器包读取，需重新检查倒计时
			checkReadyTimer();
			if (MahjongGameController.getInstance().isGameStarted()) {
				MahjongGameController.getInstance().queryGameStatus();
				Intent intent = new Intent(this, MJGameActivity.class);
				intent.putExtra("recover", true);
				startActivityForResult(intent, 3);
			}
		} else {
			// The seat number was set locally in sitAtSeat before the request was sent. Resetting
			// it to -1 here undoes that, and updateSeat then records whoever now holds the seat,
			// starting from byte 1.
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
			MahjongGameController.getInstance().notifyStateChanged();
			updateSeat(data, 1, ByteUtil.readIntAt(data, 2));
			GameConnection.getInstance().speakMessage("坐下失败，已有其他人");
			refreshItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Reads one seat record at offset, laid out as seat(1), nickname length(4), nickname(N),
	 * id(4), sex(1), plays(4), wins(4), streak(4), runaway(4), ready(1), bonus(1). That is 5 + N +
	 * 23 bytes in all. The nickLen argument is replaced by the value read from the record. A short
	 * or bad record is skipped without any change.
	 */
	private void updateSeat(byte[] data, int offset, int nickLen) {
		if (data == null || offset < 0 || offset >= data.length) return;
		int seatId = data[offset] & 0xff;
		offset += 1;// +1 for seat id

		// From here on, offset points at the length field, one byte past the seat id.
		if (data.length < offset + 4) return;

		nickLen = ByteUtil.readIntAt(data, offset);
		// The 23 bytes are everything after the nickname. For N = 6 with the record starting at 0,
		// the nickname is bytes 5–10, the id 11–14, sex 15, plays 16–19, wins 20–23, streak 24–27,
		// runaway 28–31, ready 32 and bonus 33.
		if (nickLen < 0 || data.length < offset + 4 + nickLen + 23) return;

		// Decoded with the platform default charset.
		String nickname = new String(data, offset + 4, nickLen);
		int id = ByteUtil.readIntAt(data, offset + 4 + nickLen);
		// Equals offset + 4 + nickLen + 4, which is the byte just past the player id, where sex is
		// stored.
		int nmOffset = offset + nickLen + 8;
		byte sex = data[nmOffset];
		int countPlay = ByteUtil.readIntAt(data, nmOffset + 1);
		int countWin = ByteUtil.readIntAt(data, nmOffset + 5);
		int winStreak = ByteUtil.readIntAt(data, nmOffset + 9);
		int countRunaway = ByteUtil.readIntAt(data, nmOffset + 13);
		byte isReady = data[nmOffset + 17];
		byte giveBonus = data[nmOffset + 18];

		// The seat id was masked with 0xff, so it is 0–255 and never negative. Only the upper
		// bound can reject it.
		if (seatId >= 0 && seatId < players.length) {
			if (players[seatId] == null) {
				// For the local seat the current room object itself goes into the array, so ready
				// changes made through players[] show up in getCurrentRoom().isReady(), and the
				// reverse. An existing slot object is updated in place.
				if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
					players[seatId] = GameConnection.getInstance().getCurrentRoom();
				} else {
					players[seatId] = new Player2();
				}
			}

			players[seatId].setSeatNum(seatId);
			players[seatId].setReady(isReady == 1);
			players[seatId].setNickname(nickname);
			players[seatId].setPlayerId(id);
			players[seatId].setSex(sex);
			players[seatId].setCountPlay(countPlay);
			players[seatId].setCountWin(countWin);
			players[seatId].setWinStreak(winStreak);
			players[seatId].setCountRunaway(countRunaway);
			players[seatId].setBonusFlag(giveBonus);
		}
	}

	/**
	 * Rebuilds the menu from scratch. cmdStrId 7 is the room info line, 0 or 1 is ready or cancel
	 * ready, idx + 2 is each seat, and 6 is leave. itemClickListener switches on these same ids,
	 * so they must stay in step.
	 */
	private void refreshItemList() {
		mItemList.clear();

		String roomName = "";
		String commission = "";

		int roomType = GameConnection.getInstance().getCurrentRoom().getRoomType();
		int tableNum = GameConnection.getInstance().getCurrentRoom().getTableNum() + 1;

		roomName += RoomType.getRoomTypeById(roomType).getName();
		roomName += tableNum + "号桌子";

		String coinSuffix = RoomType.getRoomTypeById(roomType).getUnit();
		commission += "底分" + RoomType.getRoomTypeById(roomType).getMinMoney(GameController.getInstance().getGameType()) + coinSuffix;
		RoomType room = RoomType.getRoomTypeById(roomType);
		// The play time per turn comes from the room type: anonymous and low-coin rooms get 55
		// seconds, high-coin and VIP rooms get 25, and every other type gets 35.
		int timeout = (RoomType.ANONYMOUS_ROOM == room || RoomType.LOW_COIN_ROOM == room ? 55 :
				(RoomType.HIGH_COIN_ROOM == room
						|| RoomType.VIP_COIN_ROOM == room ? 25 : 35));
		commission += ",出牌时间" + timeout + "秒";
		mItemList.add(new DisabledExchangeItem(7, roomName, commission));

		// 未就座时不显示准备/取消准备
		int mySeatNum = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		// The ready item is shown only when the user is seated and their slot holds a player
		// object.
		if (mySeatNum != -1) {
			Player2 player = players[mySeatNum];
			if (player != null) {
				if (player.isReady()) {
					mItemList.add(new CommandItem(1, "取消准备"));
				} else {
					mItemList.add(new CommandItem(0, "准备"));
				}
			}
		}

		// Occupied seats are added as disabled info rows and empty seats as clickable commands,
		// both with id idx + 2.
		for (int idx = 0; idx < players.length; idx++) {
			Player2 p = players[idx];
			String title = "座位" + (idx + 1);
			if (p != null) {
				title += "(";
				String info = p.isAnonymous() ? "" : "用户";
				info += p.getNickname() + "," + (p.isReady() ? "已准备" : "未准备") + ")";

				String playerInfo = "";
				if (p.getSex() != 2) {
					playerInfo += (p.getSex() == 1 ? "女" : "男") + ",";
				}
				playerInfo += (p.getLoginPlatform() == 1 ? "手机登录" : "机器人") + ",";
				// Integer percentage, with a zero-play guard against dividing by zero. For
				// example, 3 wins in 7 plays gives 300 / 7 = 42, shown as "百分之42".
				playerInfo += "胜率:" + (p.getCountPlay() == 0 ? 0 : "百分之" + p.getCountWin() * 100 / p.getCountPlay()) + ",";
				playerInfo += "逃跑率:" + (p.getCountPlay() == 0 ? 0 : "百分之" + p.getCountRunaway() * 100 / p.getCountPlay()) + ",";
				playerInfo += "最长连胜:" + p.getWinStreak();

				mItemList.add(new DisabledExchangeItem(idx + 2, title + info, playerInfo));
			} else {
				// Selecting an empty seat goes through sitAtSeat as index − 2, which gives back
				// idx.
				mItemList.add(new CommandItem(idx + 2, title));
			}
		}

		// Leave is always the last item.
		mItemList.add(new CommandItem(6, "退出桌子"));
	}

	/**
	 * The seat most recently picked in sitAtSeat. The add-robot and kick dialogs (request codes 5
	 * and 6) return asynchronously and read this value in onActivityResult.
	 */
	private int pendingSeat = 0;

	/**
	 * Chooses what a seat selection does. When the user is unseated and the seat is empty, it sits
	 * down. When the user is seated and the seat is empty, it offers to add a robot. When the user
	 * is seated, has VIP 1 and picks another occupied seat, it offers to kick that player. In
	 * every other case it does nothing.
	 */
	private void sitAtSeat(int seat) {
		pendingSeat = seat;
		// 记录座位，供添加机器人/踢人确认后使用
		if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1
				&& players[seat] == null) {
			// 未就座且座位空闲：先在本地记下座位，坐下失败时由响应回滚
			GameConnection.getInstance().getCurrentRoom().setSeatNum(seat);
			// The sit request carries the table number and seat. The server replies with 560,
			// which handleSitDown processes.
			MahjongGameController.getInstance().enterSeat(
					559,
					GameConnection.getInstance().getCurrentRoom().getTableNum(),
					seat);
			// 等服务器响应
		} else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
				&& players[seat] == null) {
			// The answer returns as request code 5 and leads to
			// GameController.addRobot(pendingSeat).
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString",
					"桌子上还没有其他玩家，您可以添加个机器人和您游戏, 要添加机器人吗？");
			startActivityForResult(intent, 5);
		} else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
				&& players[seat] != null
				&& GameConnection.getInstance().getCurrentRoom().getVip() == 1
				&& GameConnection.getInstance().getCurrentRoom().getSeatNum() != seat) {
			// The answer returns as request code 6 and leads to
			// GameController.kickPlayer(pendingSeat).
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString",
					"您要把玩家" + players[seat].getNickname() + "踢出桌子吗？");
			startActivityForResult(intent, 6);
		}
	}

	// 离桌响应(520)：[1..4]=金币，处理后关闭桌子
	private void handleLeaveTable(Packet cmd) {
		// With a null body, the coin update is skipped but the table still closes.
		byte[] d = cmd.body;
		if (d != null) {
			int coinChange = ByteUtil.readIntAt(d, 1);
			GameConnection.getInstance().getCurrentRoom().setCoin(coinChange);
		}
		// The pending request is cleared before finish. Because the activity is finishing,
		// onDestroy calls resetSeatState, which sets the table and seat numbers to -1.
		GameConnection.getInstance().clearCurrentCommand();
		finish();
	}

	// 添加机器人响应(594)：状态码(1) + 座位号(1) + 昵称长度(4) + 昵称(N)
	//   + 局数(4) + 胜场(4) + 逃跑(4) + 最大连胜(4)
	private void handleRecoverGame(byte[] data) {
		// On failure the seat record starts at byte 1 and is passed to updateSeat, which shows
		// whoever holds the seat.
		if (data == null || data.length < 1) return;
		boolean success = (data[0] == 0);
		if (!success) {
			GameConnection.getInstance().speakTip("添加机器人失败");
			if (data.length > 1) {
				int nickLen = ByteUtil.readIntAt(data, 2);
				updateSeat(data, 1, nickLen);
				refreshItemList();
				uiHandler.sendEmptyMessage(1);
			}
			return;
		}
		// On success the nickname length is read from bytes 2–5, so at least 6 bytes are needed
		// before reading it.
		if (data.length < 6) return;
		int seatId = data[1] & 0xFF;
		int nickLen = ByteUtil.readIntAt(data, 2);
		// Four 4-byte counters follow the nickname, hence the extra 16 bytes. For N = 4, the body
		// must be at least 26 bytes.
		if (nickLen < 0 || data.length < 6 + nickLen + 16) return;
		String nickname = new String(data, 6, nickLen);
		int countPlay = ByteUtil.readIntAt(data, 6 + nickLen);
		int texasCnt = ByteUtil.readIntAt(data, 6 + nickLen + 4);
		int runaway = ByteUtil.readIntAt(data, 6 + nickLen + 8);
		int maxRun = ByteUtil.readIntAt(data, 6 + nickLen + 12);
		// A seat filled here always gets a new Player2 marked ready. Sex and login platform are
		// not set, so refreshItemList shows that seat's Player2 defaults.
		if (seatId >= 0 && seatId < players.length) {
			if (players[seatId] == null) {
				players[seatId] = new Player2();
			}
			players[seatId].setSeatNum(seatId);
			players[seatId].setReady(true);
			players[seatId].setNickname(nickname);
			players[seatId].setCountPlay(countPlay);
			players[seatId].setCountRunaway(runaway);
			players[seatId].setCountWin(texasCnt);
			players[seatId].setWinStreak(maxRun);
		}
		refreshItemList();
		uiHandler.sendEmptyMessage(1);
		GameConnection.getInstance().speakTip("添加机器人成功");
	}

	// 回到进行中的游戏：清除准备状态并直接打开游戏界面
	private void resumeGame(byte[] d) {
		// Empty seats are skipped. Every filled seat has its ready flag cleared.
		for (int idx = 0; idx < players.length; idx++) {
			Player2 p = players[idx];
			if (p == null) continue;
			p.setReady(false);
		}
		GameConnection.getInstance().setBackToGameReady(false);
		Intent intent = new Intent(this, MJGameActivity.class);
		intent.putExtra("cmdData", d);
		intent.putExtra("recover", true);
		intent.putExtra("offset", 3);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		refreshItemList();
		uiHandler.sendEmptyMessage(1);
	}

	// 开局(713)：把原始数据传给 MJGameActivity
	private void handleGameStart(byte[] d) {
		// This guard makes a repeated start packet a no-op until the game screen returns (request
		// code 3) and resets gameStarted.
		if (!gameStarted) {
			boolean[] dc = seatDisconnected;
			if (dc != null) {
				for (int i = 0; i < dc.length; i++) dc[i] = false;
			}
			// As in resumeGame, empty seats are skipped and every filled seat has its ready flag
			// cleared.
			for (int idx = 0; idx < players.length; idx++) {
				Player2 p = players[idx];
				if (p == null) continue;
				p.setReady(false);
			}
			// Set before starting the activity, so a 713 arriving while MJGameActivity opens is
			// ignored.
			gameStarted = true;
			MahjongGameController.getInstance().setGameStarted(true);
			Intent intent = new Intent(this, MJGameActivity.class);
			intent.putExtra("cmdData", d);
			startActivityForResult(intent, 3);
			refreshItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	// 玩家进入通知(614)：座位号(1) + 昵称长度(4) + 昵称(N) + 其余座位信息
	private void handlePlayerJoin(byte[] data) {
		// At least 5 bytes are needed for the seat and nickname length, which are read here only
		// for the announcement. updateSeat checks the full record itself and skips a short one,
		// but the join is still announced.
		if (data == null || data.length < 5) return;
		int seatId = data[0] & 0xff;
		int nickLen = ByteUtil.readIntAt(data, 1);
		if (nickLen < 0 || data.length < 5 + nickLen) return;
		String nickname = new String(data, 5, nickLen);

		// 自己的座位被他人占用时，本地座位号置为-1
		if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// This must run before updateSeat. With the slot emptied and the seat number at -1,
			// updateSeat builds a new Player2 for the newcomer instead of reusing the room object.
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
			if (players != null) players[seatId] = null;
		}

		// Covers a join packet arriving before any list has built the array.
		if (players == null) {
			players = new Player2[GameController.getPlaysOnTable()];
		}
		// The record starts at byte 0 with the seat id.
		updateSeat(data, 0, nickLen);
		GameConnection.getInstance().speakMessage("玩家" + nickname + "进入桌子座位" + (seatId + 1));
		refreshItemList();
		uiHandler.sendEmptyMessage(1);
	}

	// 玩家离开通知(615)：[0]=座位号
	private void handlePlayerLeave(byte[] data) {
		// The byte is read signed, so values 128–255 become negative and are rejected by the range
		// check.
		int seatId = data[0];
		if (players == null || seatId < 0 || seatId >= players.length) return;
		Player2 leaving = players[seatId];
		players[seatId] = null;
		// Clearing the offline flag stops clearOfflineSeats from announcing this seat again after
		// the game.
		if (seatDisconnected != null && seatId >= 0 && seatId < seatDisconnected.length) {
			seatDisconnected[seatId] = false;
		}
		if (leaving != null) {
			GameConnection.getInstance().speakMessage("玩家" + leaving.getNickname() + "离开桌子");
		}
		refreshItemList();
		uiHandler.sendEmptyMessage(1);
	}

	// 踢人响应(518)：[0]=结果，成功时[1]=座位号
	private void handleKickVip(byte[] data) {
		// A success body must be at least 3 bytes long, and only byte 1, the seat, is read.
		if (data == null || data.length < 1) return;
		byte code = data[0];
		if (code == 0) {
			// The seat byte is signed; the range and null checks keep the nickname lookup inside
			// the array.
			if (data.length < 3) return;
			byte seatNum = data[1];
			if (seatNum == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
				GameConnection.getInstance().speakMessage("踢人成功");
			} else {
				GameConnection.getInstance().speakMessage("你被vip玩家:" + (seatNum < 0 || seatNum >= players.length || players[seatNum] == null ? "" : players[seatNum].getNickname()) + "请出桌子");
			}
			refreshItemList();
			uiHandler.sendEmptyMessage(1);
		} else if (code == 1) {
			GameConnection.getInstance().speakMessage("您不能踢除高级会员玩家");
		} else if (code == 2) {
			GameConnection.getInstance().speakMessage("您不能踢除机器人");
		}
	}

	/**
	 * Called from onDestroy only when the activity is finishing, so leaving the table also clears
	 * the table and seat numbers and notifies MahjongGameController.
	 */
	public void resetSeatState() {
		GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
		GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
		MahjongGameController.getInstance().notifyStateChanged();
	}

	/**
	 * Shared by 515/616 (ready) and 516/617 (cancel ready). The seat comes from ByteUtil.readInt
	 * at the start of the body. Changes for unknown or empty seats are dropped.
	 */
	public void handleReadyChanged(byte[] data, boolean isReady) {
		int seatId = ByteUtil.readInt(data);
		Player2 p = (seatId >= 0 && seatId < players.length) ? players[seatId] : null;
		if (p == null) {
			// 座位无效或无人时不处理
			return;
		}
		// When the change is for the user's own seat, it is the reply to their own request, so the
		// pending command is cleared and the user hears "您已准备" or "您已取消准备" instead of a seat
		// announcement.
		boolean isResponce = (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum());
		DeviceInfo2.log("MJ_", "notifyReady: seat=" + seatId
				+ " ready=" + isReady + " isResponce=" + isResponce
				+ " 改变前本地isReady=" + p.isReady()
				+ " 自己seat=" + GameConnection.getInstance().getCurrentRoom().getSeatNum()
				+ " 等待中=" + GameConnection.getInstance().checkCommandTimeout()
				+ " 等待描述=" + GameConnection.getInstance().getCurrentCmdDes());
		p.setReady(isReady);
		if (isResponce) {
			GameConnection.getInstance().speakMessage(isReady ? "您已准备" : "您已取消准备");
			// 清除等待中的请求
			GameConnection.getInstance().clearCurrentCommand();
		} else {
			GameConnection.getInstance().speakMessage("座位" + (seatId + 1) + (isReady ? "已准备" : "取消准备"));
		}
		refreshItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Replaces players and seatDisconnected with new arrays, which drops all earlier seats and
	 * offline flags. It then reads a count byte followed by that many seat records. On bad data it
	 * keeps whatever records it read before the bad one. It returns the offset just past the last
	 * record parsed.
	 */
	public int updatePlayers(byte[] data, int offset) {
		if (data == null || offset < 0 || offset >= data.length) return offset;
		// The count byte is signed; a negative count parses no records.
		int numOfPlayers = data[offset];
		players = new Player2[GameController.getPlaysOnTable()];
		seatDisconnected = new boolean[GameController.getPlaysOnTable()];
		int dataOffset = offset + 1;
		StringBuilder sb = new StringBuilder();
		sb.append("updatePlayer: 数据长度=").append(data.length).append(", 起始offset=").append(offset)
				.append(", playerCount=").append(numOfPlayers);
		// Each pass checks the 5-byte header and the nickname bounds before calling updateSeat.
		// updateSeat does its own 23-byte tail check and may skip the record, but the offset still
		// advances.
		for (int i = 0; i < numOfPlayers; i++) {
			// 至少需要 5 字节（座位号+昵称长度）
			if (data.length < dataOffset + 5) {
				sb.append("; 数据不足i=").append(i);
				break;
			}
			// 昵称长度用于日志和计算下一位玩家的偏移
			int nickLen = ByteUtil.readIntAt(data, dataOffset + 1);
			int seatId = data[dataOffset] & 0xff;
			if (nickLen < 0 || data.length < dataOffset + 5 + nickLen) {
				sb.append("; 座位").append(seatId).append("数据非法(len:").append(nickLen)
						.append(", 剩余=").append(data.length - dataOffset - 5).append(")");
				break;
			}
			String nickname = new String(data, dataOffset + 5, nickLen);
			sb.append("; 座位").append(seatId).append("=").append(nickname).append("(len:").append(nickLen).append(")");

			// dataOffset 指向该玩家的座位号
			updateSeat(data, dataOffset, nickLen);
			// The step must match updateSeat's record size. For example, nickname lengths 6 and 3
			// give records of 34 and 31 bytes, so starting from offset 1 the result is 66.
			dataOffset += 5 + nickLen + 23;
		}
		DeviceInfo2.log("MJ_", sb.toString());

		refreshItemList();
		uiHandler.sendEmptyMessage(1);
		// Packet 603 passes this value to MJGameActivity as "offset", the place where data after
		// the player list begins.
		return dataOffset;
	}
	
	/**
	 * Item clicks are ignored while a request is still waiting for its reply, and the user is told
	 * what is pending. The list position is mapped to its item's cmdStrId from refreshItemList.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(GameConnection.getInstance().checkCommandTimeout()){
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			}
			// Each item must be a CommandItem, because the id comes from its cmdStrId.
			int index = ((CommandItem) mItemList.get(position)).cmdStrId;
			switch(index){
			case 0:
				cancelReadyTimer();
				MahjongGameController.getInstance().sendReady(513);
				break;
			case 1:
				MahjongGameController.getInstance().sendReady(514);
				break;
			case 2://座位
			case 3:
			case 4:
			case 5:
				// Ids 2–5 are seats 0–3.
				sitAtSeat(index - 2);
				break;
			case 6:
				// Leaving only needs confirmation when the user is seated and ready. A confirmed
				// dialog returns as request code 0.
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1
						|| !GameConnection.getInstance().getCurrentRoom().isReady()) {
					// 未就座或未准备：直接退出，无需确认
					cancelReadyTimer();
					MahjongGameController.getInstance().leaveTable(519);
				} else {
					Intent intent = new Intent(MJTableActivity.this, DialogActivity.class);
					intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
					startActivityForResult(intent, 0);
				}
				break;
			}
		}
	};
	
	/**
	 * Rebuilds the menu whenever the list base class asks for its items.
	 */
	ListTouchFormActivity.ItemListPreparer itemListCallback = new ListTouchFormActivity.ItemListPreparer() {
		
		@Override
		public void doSomethingWithItemList() {
			refreshItemList();
		}
	};

	/**
	 * The superclass handles each packet first. Most cases here then update players and run
	 * checkReadyTimer, so the countdown always reflects the newest seat state.
	 */
	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		switch (packet.cmdId) {
			case -100:
				int errCmdId = -1, errCode = -1;
				// An error body holds the failed request id at bytes 0–3 and a reason code at
				// bytes 4–7. A shorter body leaves both at -1.
				if (packet.body != null && packet.body.length >= 8) {
					errCmdId = ByteUtil.readIntAt(packet.body, 0);
					errCode = ByteUtil.readIntAt(packet.body, 4);
				}
				// 根据出错的请求类型记录日志
				String rejectReason = errCmdId == 514 ? "取消准备被拒"
						: errCmdId == 513 ? "准备被拒"
						: errCmdId == 519 ? "离开桌子被拒"
						: "其他请求被拒";
				DeviceInfo2.log("MJ_", "收到ServerError: 出错CmdId=" + errCmdId + "(" + rejectReason + ") reason=" + errCode
						+ " 自己seat=" + GameConnection.getInstance().getCurrentRoom().getSeatNum()
						+ " 自己ready=" + GameConnection.getInstance().getCurrentRoom().isReady());
				// Every server error ends the pending request, so the user can send another.
				GameConnection.getInstance().clearCurrentCommand();
				// When a leave request (519) fails, the table screen still closes.
				if (errCmdId == 519) {
					GameConnection.getInstance().speakMessage("离开桌子失败，请重新进入桌子");
					finish();
				} else {
					GameConnection.getInstance().speakMessage("操作失败，请重试");
				}
				break;
			case 620:
				GameConnection.getInstance().speakMessage(
						packet.body != null && packet.body.length > 0 && packet.body[0] == 1 ? "欢乐豆不足，自动退出房间"
						: "欢乐豆过多，自动退出房间");
				break;
			case 701:
				GameConnection.getInstance().speakMessage("禁言中，不允许聊天");
				break;
			case 560:
				handleSitDown(packet.body);
				break;
			case 515:
				handleReadyChanged(packet.body, true);
				checkReadyTimer();
				break;
			case 516:
				handleReadyChanged(packet.body, false);
				checkReadyTimer();
				break;
			case 518:
				handleKickVip(packet.body);
				break;
			case 594:
				handleRecoverGame(packet.body);
				checkReadyTimer();
				break;
			case 520:
				handleLeaveTable(packet);
				break;
			case 603:
				// Body layout: byte 0 is the state, byte 1 the type and byte 2 a flag. State 0
				// with type 1 carries the table; any other state or type closes the screen if the
				// user is seated.
				byte[] body = packet.body;
				if (body == null || body.length < 3) {
					// 数据异常时，已就座则关闭桌子
					if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
						finish();
					}
					break;
				}
				byte state = body[0];
				byte type = body[1];
				boolean flag = body[2] == 1;
				// When the flag is set, a game is already under way: the player list starts at
				// byte 7 and is followed by game data, and the table screen hands over to
				// MJGameActivity. When the flag is clear, the player list starts at byte 3 and the
				// ready countdown is checked.
				if (state == 0) {
					if (type == 1) {
						if(flag){
							// Parsing the list first gives the offset where the game data starts,
							// which is passed on as the "offset" extra.
							int dataOffset = updatePlayers(body, 7);
							Intent intent = new Intent(MJTableActivity.this, MJGameActivity.class);
							intent.putExtra("cmdData", packet.body);
							intent.putExtra("recover", true);
							// 游戏进行中：跳过准备阶段，直接恢复游戏
							intent.putExtra("offset", dataOffset);
							// CLEAR_TOP | SINGLE_TOP：复用已有的游戏界面
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							for (int idx = 0; idx < players.length; idx++) {
								Player2 p = players[idx];
								if (p != null) {
									p.setReady(false);
								}
							}
							refreshItemList();
							uiHandler.sendEmptyMessage(1);
						}else{
							// The returned offset is not needed here, because no game screen is
							// opened.
							updatePlayers(body, 3);
							checkReadyTimer();
						}
					} else {
						if(GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1){
							finish();
						}
					}
				} else {
					if(GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1){
						finish();
					}
				}

				break;
			case 614:
				handlePlayerJoin(packet.body);
				checkReadyTimer();
				break;
			case 615:
				handlePlayerLeave(packet.body);
				checkReadyTimer();
				break;
			case 713:
				handleGameStart(packet.body);
				cancelReadyTimer();
				break;
			case 616:
				handleReadyChanged(packet.body, true);
				checkReadyTimer();
				break;
			case 617:
				handleReadyChanged(packet.body, false);
				checkReadyTimer();
				break;
			case 9: {
				// Chat is handled here only while the game screen has not taken over the table, as
				// reported by isTableEntered.
				if (MahjongGameController.getInstance().isTableEntered()) break;
				byte[] cd = packet.body;
				// Chat body: seat at bytes 4–7, text length at 8–11, then the text from byte 12.
				if (cd == null || cd.length < 12) break;
				int seatId = ByteUtil.readIntAt(cd, 4);
				int chatLen = ByteUtil.readIntAt(cd, 8);
				if (chatLen < 0 || cd.length < 12 + chatLen) break;
				String content = new String(cd, 12, chatLen);
				Player2 sender = (seatId >= 0 && seatId < players.length) ? players[seatId] : null;
				if (sender == null) break;
				boolean matched = false;
				// When the text exactly matches a preset phrase from
				// MahjongSoundManager.getCharCodes(), the sender's name is spoken and the recorded
				// clip at that index plays. Any other text is spoken as "name:text".
				for (int idx = 0; idx < MahjongSoundManager.getCharCodes().length; idx++) {
					String phrase = MahjongSoundManager.getCharCodes()[idx];
					if (phrase.equals(content)) {
						GameConnection.getInstance().speakMessage(sender.getNickname());
						MahjongSoundManager.playChatPhraseByIndex(this, idx);
						matched = true;
						break;
					}
				}
				// Also reached when the phrase list is empty.
				if (!matched) {
					GameConnection.getInstance().speakMessage(sender.getNickname() + ":" + content);
				}
				break;
			}
			case 23: {
				byte[] cd = packet.body;
				// Connection body: seat at bytes 4–7 and the state at byte 8. State 1 is offline,
				// 2 is left and 3 is back.
				if (cd == null || cd.length < 9) break;
				int seatNo = ByteUtil.readIntAt(cd, 4);
				byte connState = cd[8];
				boolean entered = MahjongGameController.getInstance().isTableEntered();
				// The announcement is skipped while the game screen has the table, but the offline
				// flag is still set, so clearOfflineSeats can remove the player when the game
				// ends.
				if (connState == 1) {
					if (!entered && seatNo >= 0 && seatNo < players.length && players[seatNo] != null) {
						String title = GameConnection.getSeatTitle(seatNo);
						GameConnection.getInstance().speakMessage((title.isEmpty() ? "座位" + (seatNo + 1) : title) + "掉线了");
					}
					if (seatDisconnected != null && seatNo >= 0 && seatNo < seatDisconnected.length) {
						seatDisconnected[seatNo] = true;
					}
				} else if (connState == 2) {
					// State 2 empties the seat at once and clears its offline flag, so it is not
					// announced again later.
					Player2 p = null;
					if (seatNo >= 0 && seatNo < players.length) {
						p = players[seatNo];
						players[seatNo] = null;
					}
					if (seatDisconnected != null && seatNo >= 0 && seatNo < seatDisconnected.length) {
						seatDisconnected[seatNo] = false;
					}
					if (p != null) {
						GameConnection.getInstance().speakMessage("玩家" + p.getNickname() + "离开桌子");
					}
					refreshItemList();
					uiHandler.sendEmptyMessage(1);
				} else if (connState == 3) {
					// A player coming back clears their offline flag, so clearOfflineSeats keeps
					// them.
					if (!entered && seatNo >= 0 && seatNo < players.length && players[seatNo] != null) {
						String title = GameConnection.getSeatTitle(seatNo);
						GameConnection.getInstance().speakMessage((title.isEmpty() ? "座位" + (seatNo + 1) : title) + "回来了");
					}
					if (seatDisconnected != null && seatNo >= 0 && seatNo < seatDisconnected.length) {
						seatDisconnected[seatNo] = false;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Request codes: 0 confirms leaving, 1 clears every ready flag, 2 confirms exiting while a
	 * request is waiting, 3 is the game screen returning, 4 is a chosen chat line, 5 confirms
	 * adding a robot and 6 confirms a kick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				cancelReadyTimer();
				MahjongGameController.getInstance().leaveTable(519);
			}
		} else if (requestCode == 1) {
			// This loop throws if players is null.
			for (Player2 p : players) {
				if (p != null) {
					p.setReady(false);
				}
			}
			refreshItemList();
			uiHandler.sendEmptyMessage(1);
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				cancelReadyTimer();
				GameConnection.getInstance().onExit();
			}
		} else if (requestCode == 3) {
			// Clearing gameStarted here lets the next 713 open a new game. Offline seats are
			// removed before the ready check, so the countdown sees the real number of players.
			gameStarted = false;
			clearOfflineSeats();
			refreshItemList();
			checkReadyTimer();
		} else if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				// Uses the seat saved by the last sitAtSeat call.
				GameController.getInstance().addRobot(pendingSeat);
			}
		} else if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
				GameController.getInstance().kickPlayer(pendingSeat);
			}
		} else if (requestCode == 4) {
			// The chat text comes back in the "ChatContent" extra and is sent along with the table
			// and seat numbers.
			if (resultCode == RESULT_OK && data != null) {
				String chatContent = data.getStringExtra("ChatContent");
				MahjongGameController.getInstance().sendCreateRoom(
						GameConnection.getInstance().getCurrentRoom().getTableNum(),
						GameConnection.getInstance().getCurrentRoom().getSeatNum(),
						chatContent);
			}
		}
	}
	
	/**
	 * Back follows three branches: confirm before exiting if a request is still waiting, exit at
	 * once if the login connection is down or reconnecting, and otherwise leave like the menu's
	 * leave item.
	 */
	@Override
	public void onBackPressed() {
		if(GameConnection.getInstance().checkCommandTimeout()){
			Intent intent = new Intent(MJTableActivity.this, DialogActivity.class);
			intent.putExtra("PromptString", "正在等待服务器响应，你确定要退出游戏吗？");
			startActivityForResult(intent, 2);
		} else if(!LoginConnector.getInstance().isConnected() || LoginConnector.getInstance().isLoginTaskRunning() || LoginConnector.getInstance().isPendingReconnect()){
			GameConnection.getInstance().onExit();
		} else {
			// The same rule as list item 6: confirmation is needed only when the user is seated
			// and ready.
			if(GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1
					|| !GameConnection.getInstance().getCurrentRoom().isReady()) {
				// 未就座或未准备：直接退出，无需确认
				cancelReadyTimer();
				MahjongGameController.getInstance().leaveTable(519);
			} else {
				Intent intent = new Intent(MJTableActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
				startActivityForResult(intent, 0);
			}
		}
	}
	
	/**
	 * Setup order matters. The timer and arrays must exist before updatePlayers and
	 * checkReadyTimer run, and the list level is registered before resumeGame or checkReadyTimer
	 * refresh it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If controller state cannot be restored, the activity closes before any field is set up.
		if (!GameController.restoreInstance(this)) { finish(); return; }

		MahjongSoundManager.loadSounds(this);

		// The timer ticks every second for 20 seconds. Ticks keep countingDown set, in case the
		// timer runs without checkReadyTimer having set the flag.
		countdownTimer = new CountDownTimer(readyCountdownMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				countingDown = true;
				// Integer division rounds down, so 9 999 ms left counts as 9. Clips play only for
				// 10 down to 1, and the spoken warning only at 10.
				int seconds = (int) (millisUntilFinished / 1000);
				switch (seconds) {
					case 10: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c10); GameConnection.getInstance().speakMessage("请尽快准备，时间还剩10秒，超时将自动退出房间"); break;
					case 9: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c9); break;
					case 8: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c8); break;
					case 7: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c7); break;
					case 6: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c6); break;
					case 5: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c5); break;
					case 4: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c4); break;
					case 3: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c3); break;
					case 2: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c2); break;
					case 1: MahjongSoundManager.playLoadedSound(MJTableActivity.this, R.raw.c1); break;
				}
			}

			@Override
			public void onFinish() {
				countingDown = false;
				if (!gameStarted
						&& GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
						&& !GameConnection.getInstance().getCurrentRoom().isReady()) {
					DeviceInfo2.log("MJ_", "准备20秒倒计时到: 自动退出房间(发送LEAVE_TABLE_REQUEST)");
					GameConnection.getInstance().speakMessage("准备超时，您仍未准备，自动退出房间，请重新进入桌子坐下");
					MahjongGameController.getInstance().leaveTable(519);
				}
			}
		};

		// Both arrays are sized by the seat count, so indexes agree between them and with the seat
		// rows.
		int count = GameController.getPlaysOnTable();

		players = new Player2[count];
		seatDisconnected = new boolean[count];
		MahjongGameController.getInstance().setTableEntered(false);

		byte[] data = getIntent().getByteArrayExtra("cmddata");
		DeviceInfo2.log("MJ_", "进桌MJTableActivity.onCreate: cmddata长度=" + (data == null ? 0 : data.length)
				+ ", 自己seatId=" + GameConnection.getInstance().getCurrentRoom().getSeatNum()
				+ ", 自己ready=" + GameConnection.getInstance().getCurrentRoom().isReady()
				+ ", tableId=" + GameConnection.getInstance().getCurrentRoom().getTableNum());
		// The intent extra "cmddata" holds the initial player list from offset 0. Without it,
		// every seat starts empty.
		if (data != null && data.length > 0) {
			updatePlayers(data, 0);
		}

		ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null, itemClickListener,
				itemListCallback, itemListCallback);
		li.setStrings("麻将桌子", "麻将桌子,按确认坐下,按菜单准备/取消准备,按0聊天,按返回退出");
		notifyNewLevelEnter(MJTableActivity.this, li);

		// 需回到游戏时直接恢复游戏，否则检查准备倒计时
		if (GameConnection.getInstance().isBackToGameReady()) {
			// When a return to a running game is pending, the countdown is not started and the
			// game screen opens with a built restore packet.
			resumeGame(GameConnection.getInstance().buildRestorePacket());
		} else {
			checkReadyTimer();
		}

		// Gesture 4 opens chat. Like key 0, it needs a seat and at least 20 000 ms since
		// MahjongGameController's last send time.
		mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot snapshot) {
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
					GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
					return;
				}
				// The chat screen returns its result as request code 4.
				if (System.currentTimeMillis() - MahjongGameController.getInstance().getLastSendTime() >= 20000) {
					Intent intent = new Intent(MJTableActivity.this, ChatListActivity.class);
					startActivityForResult(intent, 4);
				} else {
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
				}
			}
		});
	}

	/**
	 * Media is released on every destroy, but seat state is reset only when the activity is
	 * finishing, so a destroy caused by a configuration change keeps the seat.
	 */
	@Override
	public void onDestroy() {
		MahjongSoundManager.releaseMedia();
		// When the activity is finishing, the table and seat numbers are reset to -1.
		if (isFinishing()) {
			resetSeatState();
		}
		cancelReadyTimer();
		super.onDestroy();
	}

	/**
	 * If MJGameActivity.exiting is set, the table closes as soon as it comes back to the front;
	 * otherwise background music is started first.
	 */
	@Override
	public void onResume() {
		if (MJGameActivity.exiting) {
			super.onResume();
			finish();
		} else {
			MahjongSoundManager.ensureBgMusic(this, 0);
			super.onResume();
		}
	}

	/**
	 * Key 0 opens chat with the same seat and 20-second checks as the gesture. Menu toggles ready:
	 * 514 when the room object is ready, 513 otherwise. Both keys then fall through to the
	 * superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_0) {
			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
				GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
				return super.onKeyUp(keyCode, event);
			}
			if (System.currentTimeMillis() - MahjongGameController.getInstance().getLastSendTime() >= 20000) {
				Intent intent = new Intent(MJTableActivity.this, ChatListActivity.class);
				startActivityForResult(intent, 4);
			} else {
				GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// While a request is waiting, Menu only repeats its description, which prevents a
			// second ready request being sent before the first is answered.
			if (GameConnection.getInstance().checkCommandTimeout()) {
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
			} else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
				if (GameConnection.getInstance().getCurrentRoom().isReady()) {
					MahjongGameController.getInstance().sendReady(514);
				} else {
					cancelReadyTimer();
					MahjongGameController.getInstance().sendReady(513);
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
}

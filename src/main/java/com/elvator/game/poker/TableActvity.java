/*
 * Runs the table screen of a card game as a spoken list of seats. Server packets arrive in
 * onPacket and update the shared seats array. Each update rebuilds mItemList and posts to
 * refreshHandler so the adapter redraws. Taps, the menu and 0 keys, a touch gesture and dialog
 * results become server commands through DdzTableHandler and GameController. updateSeatState
 * counts seated and ready players, runs a 20-second ready countdown that speaks the last ten
 * seconds, and sends the start request once every seat is ready and this app is on top. The
 * current room object from GameConnection holds the player's own seat number, and -1 means not
 * seated.
 */
package com.elvator.game.poker;

import android.annotation.SuppressLint;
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

import app.solnovik.DdzTableHandler;
import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;
import app.qualavik.DisabledExchangeItem;
import app.qualavik.MahjongSoundManager;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.game.ChatListActivity;
import com.elvator.game.DTO.Player2;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.enumerate.RoomType;
import com.elvator.support.Log;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.List;

public class TableActvity extends GameListTouchFormActivity 
{
	/**
	 * Static so that other screens read the same table state. loadSeats replaces it with a new
	 * array sized by GameController.getPlaysOnTable(). A null entry is an empty seat. After
	 * applySeatInfo, the player's own entry is the current room object itself.
	 */
	public static Player2[] seats;	// 所有座位状态
	private CountDownTimer countDownTimer;
	/**
	 * Countdown length in milliseconds. It matches the twenty seconds announced in
	 * updateSeatState, and the timer ticks once per second.
	 */
	private int prepareTimeout = 20000;
	/**
	 * Set true on each tick and false in onFinish and cancelCountdown. updateSeatState reads it so
	 * that a running countdown is not restarted on every seat packet.
	 */
	private boolean counting = false;
	
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mListAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Reset to false at the start of each updateSeatState pass. It is set true only when all seats
	 * are ready and the top task's activity belongs to this package. onBackPressed uses it to pick
	 * the leave prompt.
	 */
	private boolean inForeground = false;	// 表示游戏视图是否在前台
	
	/**
	 * Maps cmdStrId to actions: 0 is ready, 1 cancels ready, 2 to 6 are seats 0 to 4, and 7 leaves
	 * the table. The same ids are assigned in rebuildItemList.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// While a previous command is still waiting for the server, the tap is dropped and the
			// pending command's description is spoken instead.
			if (GameConnection.getInstance().checkCommandTimeout())
			{
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			}
			
			CommandItem city = (CommandItem) mItemList.get(pos);
			switch (city.cmdStrId)
			{
				case 0: // 准备
					cancelCountdown();
					DdzTableHandler.getDdzInstance().sendReady(513);
					break;
				case 1: // 取消准备
					DdzTableHandler.getDdzInstance().sendCancelReady(514);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: // 位置选择
					// The seat index is the id minus 2, so the item for seat 3 (id 4) calls
					// selectSeat(2).
					selectSeat(city.cmdStrId - 2);
					break;
				case 7: // 退出
					{
						// A seated and ready player must confirm in a dialog, which returns with
						// request code 0. Anyone else leaves at once, and the countdown is stopped
						// first so that its onFinish cannot send a second leave.
						boolean seated = GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1;
						boolean ready = GameConnection.getInstance().getCurrentRoom().isReady();
						if (seated && ready)
						{
							Intent intent = new Intent(TableActvity.this, DialogActivity.class);
							intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
							TableActvity.this.startActivityForResult(intent, 0);
						} 
						else
						{
							cancelCountdown();
							DdzTableHandler.getDdzInstance().leaveTable(519);
						}
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Saved by selectSeat so the robot dialog (code 3) and the kick dialog (code 4) know which
	 * seat to act on when they return.
	 */
	private int pendingSeat = 0;	// 当前正在执行操作的位置
	
	/**
	 * Requires countDownTimer, which is created in onCreate. Clearing counting lets the next
	 * updateSeatState pass start a fresh countdown.
	 */
	private void cancelCountdown() {
		counting = false;
		countDownTimer.cancel();
	}

	/**
	 * Rebuilds mItemList whenever the list framework asks for the items to be prepared.
	 */
	ListTouchFormActivity.ItemListPreparer itemListRefresher = new ListTouchFormActivity.ItemListPreparer()
	{
		@Override
		public void doSomethingWithItemList()
		{
			rebuildItemList();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceSatate)
	{
		super.onCreate(savedInstanceSatate);
		
		// Ticks each second for prepareTimeout ms. The whole-second value truncates the remainder,
		// so 9600 ms left counts as 9. Only seconds 10 down to 1 play a count sound.
		countDownTimer = new CountDownTimer(prepareTimeout, 1000) {

			@SuppressLint("ShowToast")
			@Override
			public void onTick(long millisUntilFinished) {
				counting = true;
				int seconds = (int) (millisUntilFinished / 1000);
				
				switch(seconds) {
				case 10:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c10);
					break;
				case 9:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c9);
					break;
				case 8:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c8);
					break;
				case 7:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c7);
					break;
				case 6:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c6);
					break;
				case 5:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c5);
					break;
				case 4:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c4);
					break;
				case 3:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c3);
					break;
				case 2:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c2);
					break;
				case 1:
					MahjongSoundManager.playLoadedSound(TableActvity.this, R.raw.c1);
					break;
				default:
					break;
				}
			}

			@Override
			public void onFinish() {
				// 超时未准备就退出
				counting = false;
				// The player never got ready in time, so the countdown ends by leaving the table
				// with the same 519 request used by the leave item.
				DdzTableHandler.getDdzInstance().leaveTable(519);
			}

		};
		
		// The first byte of this payload is the seat count, so loadSeats starts at offset 0. Seats
		// must be loaded before the level is entered, because rebuildItemList reads them.
		byte[] cmddata = getIntent().getByteArrayExtra("cmddata");
		
		int offset = 0;
		loadSeats(cmddata, offset);
		
		ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null, 
				itemClickListener, 
				itemListRefresher, 
				itemListRefresher);

		// 设置菜单信息
		li.setStrings(getString(R.string.tableview),
				getString(R.string.tableview) 
						+ ",该界面是个列表界面，包括座位1, 座位2，座位3,"
						+ "查询当前桌子和退出桌子五个选项，点击座位1座位2座位3进入座位后，准备以开始游戏");
		notifyNewLevelEnter(this, li);
		
		// When a game is waiting to be resumed, a restore packet is built and handleRecover opens
		// the game screen. Otherwise the seat state is checked, which may start the ready
		// countdown.
		if (GameConnection.getInstance().isBackToGameReady()) {
			byte[] recoverData = GameConnection.getInstance().buildRestorePacket();
			handleRecover(recoverData);
		} else {
			updateSeatState();
		}
		
		// Gesture 4 opens the chat list under the same rules as the 0 key. The player must be
		// seated, and at least 20 s must have passed since the last send, so a send 12 s ago gives
		// a diff of 12000 and is refused.
		mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				boolean seated = GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1;
				if (!seated) {
					GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
					return;
				} 
				
				long diff = System.currentTimeMillis() - DdzTableHandler.getDdzInstance().getLastSendTime();
				if (diff < 20 * 1000)
				{
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
					return;
				}
				
				Intent it = new Intent(TableActvity.this, ChatListActivity.class);
				// Request code 40 returns the chosen phrase, which onActivityResult sends to the
				// table.
				TableActvity.this.startActivityForResult(it, 40);
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		// The table and seat are cleared only when the activity is really finishing. The countdown
		// is cancelled so that onFinish cannot call leaveTable after the screen is gone.
		MahjongSoundManager.releaseMedia();
		
		if (isFinishing())
			resetSeats();
		cancelCountdown();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// The menu key toggles ready when seated, and the 0 key opens chat. Every key is still
		// passed on to super.onKeyUp.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
				if (GameConnection.getInstance().checkCommandTimeout())
				{
					GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
					break;
				}
				boolean seated = GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1;
				if (seated)
				{
					boolean ready = GameConnection.getInstance().getCurrentRoom().isReady();
					if (ready)
					{
						DdzTableHandler.getDdzInstance().sendCancelReady(514);
					} 
					else
					{
						// Getting ready stops the countdown before the request is sent, matching
						// the ready item in the list.
						cancelCountdown();
						DdzTableHandler.getDdzInstance().sendReady(513);
					}
				}
				
				break;
			case KeyEvent.KEYCODE_0:
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
				boolean seated2 = GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1;
				if (!seated2) {
					GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
					break;
				} 
				
				long diff = System.currentTimeMillis() - DdzTableHandler.getDdzInstance().getLastSendTime();
				if (diff < 20 * 1000)
				{
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
					break;
				}
				
				Intent it = new Intent(TableActvity.this, ChatListActivity.class);
				startActivityForResult(it, 40);
			default:
				break;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 更新座位状态，包括检测是否开始游戏以及进入游戏界面
	 */
	private void updateSeatState() {
		// Counts filled and ready seats. The countdown starts only when the player's own seat is
		// filled but not ready and every seat is taken. For example, with 3 seats, 3 players and
		// the player not ready, the 20-second prompt starts, and if someone leaves the countdown
		// is cancelled.
		int readyCount = 0; 	// 准备状态的玩家数
		int playerCount = 0; 	// 桌子上的玩家数
		
		// 统计准备玩家的人数
		for (int i = 0; i < seats.length; i++) {
			Player2 player = seats[i];
			if(player == null) continue;
			playerCount++;
			
			if (player.isReady())
				readyCount++;
		}
		
		// 判断是否座下，并且提示是否准备
		if(GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
			if(seats[GameConnection.getInstance().getCurrentRoom().getSeatNum()] != null && 
					seats[GameConnection.getInstance().getCurrentRoom().getSeatNum()].isReady() == false && 
					seats.length == playerCount) {
				if(counting == false) {
					GameConnection.getInstance().speakMessage("请您尽快准备,时间还剩二十秒");
					// Cancelling before start makes the countdown begin again from the full 20
					// seconds.
					countDownTimer.cancel();
					countDownTimer.start();
				}
			} else {
				cancelCountdown();
			}
		}
		
		inForeground = false;
		// readyCount can equal seats.length only when every seat is filled and ready, since null
		// seats are not counted.
		if (readyCount == seats.length)
		{
			// 所有人都已准备
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Looks only at the top task. If its top activity belongs to another package, the
            // player's own ready is cancelled instead of the game being started.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                    .getRunningTasks(1);
            
            if (runningTaskInfos != null && runningTaskInfos.size() > 0)
            {
	            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos
	                    .get(0);
	            
	            if (runningTaskInfo != null)
	            {
		            String currentRunningPackageName = runningTaskInfo.topActivity.getPackageName();
		            
		            // 判断当前运行的activity是否属于本应用，如果不是，则取消准备
		            if (!getPackageName().equals(currentRunningPackageName))
		            {
		            	int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
						if (mySeat != -1) {
							Player2 myPlayer = seats[mySeat];
							if (myPlayer != null && myPlayer.isReady())
								DdzTableHandler.getDdzInstance().sendCancelReady(514);
						}
		            }
		            else
		            	inForeground = true;
	            }
            }
            
			if (inForeground)
			{
				// 开始
				int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
				if (mySeat != -1) {
					Player2 myPlayer = seats[mySeat];
					if(myPlayer != null && myPlayer.isReady()) {
						// With all seats ready and the app on top, the player's own client sends
						// the start request through sendPass.
						DdzTableHandler.getDdzInstance().sendPass();
					}
				}
			}
		}
	}

	/**
	 * 处理坐下命令
	 * 
	 * @param datas
	 */
	private void handleSitDown(byte[] datas) {
		// Byte 0 is the status. On success the seat block follows at offset 1 in loadSeats format.
		// On failure the seat number set early by selectSeat is undone, and one seat record
		// follows at offset 1, with its name length at bytes 2 to 5.
		boolean success = datas[0] == 0; // 否则该座位已有其他人
		if (success) {
			// 坐下成功
			loadSeats(datas, 1);
			GameConnection.getInstance().speakMessage("坐下");
			updateSeatState();
		} else {
			// 坐下失败
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
			int strLen = ByteUtil.readIntAt(datas, 2);
			applySeatInfo(datas, 1, strLen);
			GameConnection.getInstance().speakMessage("坐下失败，已有其他人");

			// 更新界面
			rebuildItemList();
			refreshHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 构建列表
	 */
	private void rebuildItemList() {
		// Builds the items in this order: a header with id 8, the ready toggle when seated, one
		// item per seat, and leave with id 7. The displayed table number is 1-based. Play time is
		// 50 s for anonymous and low-coin rooms, 20 s for high-coin and VIP rooms, and 30 s
		// otherwise.
		mItemList.clear();
		
		int roomType = GameConnection.getInstance().getCurrentRoom().getRoomType();
		int tableNum = GameConnection.getInstance().getCurrentRoom().getTableNum() + 1;
		String cur = "" + RoomType.getRoomTypeById(roomType).getName() + tableNum + "号桌子";
		int time = 30;
		if(RoomType.getRoomTypeById(roomType) == RoomType.ANONYMOUS_ROOM || RoomType.getRoomTypeById(roomType) == RoomType.LOW_COIN_ROOM) {
			time = 50;
		} else if(RoomType.getRoomTypeById(roomType) == RoomType.HIGH_COIN_ROOM || RoomType.getRoomTypeById(roomType) == RoomType.VIP_COIN_ROOM) {
			time = 20;
		}
		String prompt = "底分" + RoomType.getRoomTypeById(roomType).getMinMoney(GameController.getInstance().getGameType())+ RoomType.getRoomTypeById(roomType).getUnit()+ ",出牌时间" 
				+ time + "秒";
		mItemList.add(new DisabledExchangeItem(8, cur, prompt));
		
		int seatId = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		
		// 添加准备或取消准备
		if (seatId != -1)
		{
			// The ready toggle appears only if the player's own seat entry exists. Its label
			// follows that entry's ready flag.
			Player2 player = seats[seatId];
			if (player != null)
			{
				if (player.isReady()) {
					mItemList.add(new CommandItem(1, "取消准备"));
				} else {
					mItemList.add(new CommandItem(0, "准备"));
				}
			}
		}

		// 添加座位1，...， 座位n
		StringBuilder title;
		for (int i = 0; i < seats.length; i++)
		{
			Player2 player = seats[i];
			Log.d("TableActvity", "seatId:" + seatId + " i:" + i + " p:" + player);
			String sitDownPrompt = "座位" + (i + 1);
			if (player != null)
			{
				title = new StringBuilder(sitDownPrompt)
							.append("(")
							.append((player.isAnonymous() ? "" : "用户"))
							.append(player.getNickname())
							.append(",")
							.append((player.isReady() ? "已准备" : "未准备"))
							.append(")");
				
				// Sex 2 is omitted, 1 reads female and any other value male. A login platform of 1
				// reads phone, anything else robot. Rates are whole percents, so 7 wins in 20
				// games gives 35, and zero games prints 0, which avoids dividing by zero.
				prompt = new StringBuilder()
							.append(player.getSex() == 2 ? "" : (player.getSex() == 1 ? "女" : "男") + ",")
							.append(player.getLoginPlatform() == 1 ? "手机登录" : "机器人")
							.append(",")
							.append("胜率:" + (player.getCountPlay() == 0 ? 0 : ("百分之" + player.getCountWin() * 100 / player.getCountPlay())))
							.append(",")
							.append("逃跑率:" + (player.getCountPlay() == 0 ? 0 : ("百分之" + player.getCountRunaway() * 100 / player.getCountPlay())))
							.append(",")
							.append("最长连胜:" + player.getWinStreak()).toString();
				// Filled seats and empty seats share the id i+2, so both map back to seat i
				// through the click listener.
				mItemList.add(new DisabledExchangeItem(i + 2, 
                        title.toString(), 
                        prompt));
			}
			else
			{
				mItemList.add(new CommandItem(i + 2, 
						sitDownPrompt));
			}
		}
		
		// 退出
		mItemList.add(new CommandItem(7, "退出桌子"));
	}

	/**
	 * 选择座位
	 * 
	 * @param seat
	 */
	private void selectSeat(int seat) {
		// There are three cases. An unseated player tapping an empty seat sits down; the seat
		// number is set before the server replies, and handleSitDown resets it on failure. A
		// seated player tapping an empty seat is asked about adding a robot. A seated VIP tapping
		// another player's seat is asked about kicking them. Anything else does nothing.
		pendingSeat = seat;
		
		if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1
				&& seats[seat] == null) {
			// 座下
			GameConnection.getInstance().getCurrentRoom().setSeatNum(seat);
			DdzTableHandler.getDdzInstance()
					.enterSeat(559,
							GameConnection.getInstance().getCurrentRoom()
									.getTableNum(), seat);
		} else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
				&& seats[seat] == null) { // 加机器人
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString", "桌子上还没有玩家，您可以添加个机器人和您游戏, "
					+ "要添加机器人吗？");
			startActivityForResult(intent, 3);
		} else if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1
				&& seats[seat] != null
				&& GameConnection.getInstance().getCurrentRoom().getVip() == 1
				&& GameConnection.getInstance().getCurrentRoom().getSeatNum() != seat) { // VIP踢人
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString", "您要把玩家" + seats[seat].getNickname()
					+ "踢出桌子吗？");
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * 保存机器人信息
	 */
	private void handleAddRobot(byte[] body) {
		// On success the layout is: status, seat byte, name length at byte 2, the name, then
		// countPlay, countWin, countRunaway and winStreak as 4 bytes each. This field order
		// differs from applySeatInfo. A robot seat is stored as already ready.
		if (body[0] == 0) {
			// 添加机器人成功
			byte seat = body[1];
			int readSize = 0;
			
			// 昵称
			int nickLen = ByteUtil.readIntAt(body, 2);
			readSize += 4;
			if (nickLen < 0 || nickLen > body.length - 2 - readSize)
				return;
			String nick = new String(body, 2 + readSize, nickLen);
			readSize += nickLen;
			
			// 游戏盘数
			int countPlay = ByteUtil.readIntAt(body, 2 + readSize);
			readSize += 4;
			int countWin = ByteUtil.readIntAt(body, 2 + readSize);
			readSize += 4;
			int countRunaway = ByteUtil.readIntAt(body, 2 + readSize);
			readSize += 4;
			int winStreak = ByteUtil.readIntAt(body, 2 + readSize);
			
			if (seat >= 0 && seat < seats.length) {
				if(seats[seat] == null) {
					seats[seat] = new Player2();
				}
				seats[seat].setSeatNum(seat);
				seats[seat].setReady(true);
				seats[seat].setNickname(nick);
				seats[seat].setCountPlay(countPlay);
				seats[seat].setCountRunaway(countRunaway);
				seats[seat].setCountWin(countWin);
				seats[seat].setWinStreak(winStreak);
			}

			rebuildItemList();
			refreshHandler.sendEmptyMessage(1);
			GameConnection.getInstance().speakTip("添加机器人成功");
		} else {
			// 添加机器人失败
			GameConnection.getInstance().speakTip("添加机器人失败");
			// A failure body longer than one byte carries a seat record at offset 1, which is
			// applied so the list shows who holds that seat.
			if (body.length > 1) {
				int len = ByteUtil.readIntAt(body, 2);
				applySeatInfo(body, 1, len);
				rebuildItemList();
				refreshHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * 处理回到游戏界面
	 */
	private void handleRecover(byte[] body)
	{
		// Clears every ready flag. The method stops at the first empty seat without opening the
		// game screen.
		for (int i = 0; i < seats.length; i++) {
			Player2 player = seats[i];
			if(player == null) {
				return;
			}
			player.setReady(false);
		}
		
		// Cleared before launching so that a later onCreate does not recover the same game again.
		GameConnection.getInstance().setBackToGameReady(false);
		Intent intent = new Intent(this, GamePlaying.class);
		intent.putExtra("cmdData", body);
		intent.putExtra("recover", true);
		startActivity(intent);
		
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Keeps a repeated start packet from opening a second game screen. It is cleared when request
	 * 5 returns.
	 */
	private boolean gameStarting = false; // 游戏正在开始的标志，GamePlaying 返回后设为false

	/**
	 * 游戏开始
	 * 
	 * @param datas
	 */
	private void handleGameStart(byte[] datas) {
		// Like handleRecover, this returns without starting the game if any seat is empty.
		if (!gameStarting) {
			for (int i = 0; i < seats.length; i++) {
				Player2 player = seats[i];
				if(player == null) {
					return;
				}
				player.setReady(false);
			}
			
			gameStarting = true;
			
			DdzTableHandler.getDdzInstance().setResumeFlag(true);
			
			Intent intent = new Intent(this, GamePlaying.class);
			intent.putExtra("cmdData", datas);
			// Request code 5 lets onActivityResult clear gameStarting and re-check the seats when
			// play ends.
			startActivityForResult(intent, 5);
			
			rebuildItemList();
			refreshHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 重新登录，进入游戏
	 * 
	 * @param datas
	 */
	private void handleEnterGame(byte[] datas) {
		// Byte 0 is the status, byte 1 a flag and byte 2 the recover flag. When recovering, the
		// seat block starts at offset 7 and the offset just past it goes to GamePlaying. Otherwise
		// the seat block starts at offset 3. If byte 1 is not 1, the table state is reset and the
		// screen closes. A nonzero status is ignored.
		boolean success = datas[0] == 0;
		if (success) {
			// 进入游戏成功
			boolean reviewFlag = datas[1] == 1;

			if (reviewFlag)
			{
				boolean recoverFlag = datas[2] == 1;
				if (recoverFlag) {
					// 恢复游戏
					int offset = 7;
					offset = loadSeats(datas, offset);

					// 跳转到游戏界面，并传递datas
					Intent intent = new Intent(this, GamePlaying.class);
					intent.putExtra("cmdData", datas);
					intent.putExtra("recover", true);
					intent.putExtra("offset", offset);
					startActivity(intent);
					
					for (int i = 0; i < seats.length; i++) {
						Player2 player = seats[i];
						if(player == null) continue;
						player.setReady(false);
					}

					rebuildItemList();
					refreshHandler.sendEmptyMessage(1);
				} else {
					// 覆盖之前的座位信息
					int offset = 3;
					offset = loadSeats(datas, offset);
					
					updateSeatState();
				}
			} else {
				resetSeats();
				finish();
			}
		}
	}
	
	private void handleKick(byte[] datas)
	{
		// Byte 1 is a seat. If it matches the player's own seat, the kick is reported as
		// successful; otherwise the player is told which VIP removed them. Failure codes 1 and 2
		// have messages, and other codes stay silent.
		boolean success = datas[0] == 0;
		// 被踢出房间，提示玩家
		if (success)
		{
			int seatId = datas[1];
			if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum())
			{
				GameConnection.getInstance().speakMessage("踢人成功");
			}
			else
			{
				boolean known = seatId >= 0 && seatId < seats.length && seats[seatId] != null;
				GameConnection.getInstance().speakMessage("你被vip玩家:" + (known ? seats[seatId].getNickname() : "") + "请出桌子");
			}
			rebuildItemList();
			refreshHandler.sendEmptyMessage(1);
		} 
		else
		{
			if (datas[0] == 1)
				GameConnection.getInstance().speakMessage("您不能踢除高级会员玩家");
			else if (datas[0] == 2)
				GameConnection.getInstance().speakMessage("您不能踢除机器人");
		}
	}
	
	@Override
	public void onPacket(Packet packet)
	{
		// The base class sees every packet first. Most seat-changing commands below end with
		// updateSeatState so the countdown and auto-start are re-evaluated.
		super.onPacket(packet);
		
		int commandId = packet.cmdId;
		switch (commandId)
		{
			case 23:
				handlePlayerEvent(packet);
				break;
			case 560:
				// 坐下
				handleSitDown(packet.body);
				break;
			case 614:
				handlePlayerEnter(packet.body);
				updateSeatState();
				break;
			case 615:
				handlePlayerLeave(packet.body, GamePlaying.playerEscaped);
				// 重置，避免影响接下来的非逃跑事件的处理
				GamePlaying.playerEscaped = false;
				updateSeatState();
				break;
			case 515:
			case 616:
				handleReadyChanged(packet.body, true);
				updateSeatState();
				break;
			case 516:
			case 617:
				handleReadyChanged(packet.body, false);
				updateSeatState();
				break;
			case 594:
				handleAddRobot(packet.body);
				updateSeatState();
				break;
			case 520:
				handleTableClosed(packet);
				break;
			
			case 603: // 进入游戏
				handleEnterGame(packet.body);
				break;
			case 103: // 游戏开始
				handleGameStart(packet.body);
				// Stopping the countdown here keeps onFinish from leaving the table while the game
				// is on.
				cancelCountdown();
				break;
			case 518: // 踢人
				handleKick(packet.body);
				break;
			case 9:
				handleEmote(packet.body);
				break;
			case 701:
				GameConnection.getInstance().speakMessage("禁言中，不允许聊天");
				break;
		}
	}
	
	/**
	 * Reads one seat record: seat (1), name length (4), name, userID (4), sex (1), countPlay,
	 * countWin, winStreak and countRunaway (4 each), ready (1) and the zjh state (1). The caller
	 * passes the name length it has already read. A seat byte outside the array parses the record
	 * but stores nothing.
	 */
	public void applySeatInfo(byte[] datas, int offset, int nickLen)
	{
		if (nickLen < 0 || nickLen > datas.length - offset - 5)
			return;
		// size counts the bytes consumed so far, and pos is set to it before each read, so each
		// field starts right after the previous one.
		int size = 0;
		int pos = 0;
		byte seat = datas[offset + pos];
		size++;
		String nick = new String(datas, offset + 1 + 4, nickLen);
		size += 4;
		size += nickLen;
		pos = size;
		
		int userID = ByteUtil.readIntAt(datas, offset + pos);
		size += 4;
		pos = size;
		byte sex = datas[offset + pos];
		size++;
		pos = size;
		
		int countPlay = ByteUtil.readIntAt(datas, offset + pos);
		size += 4;
		pos = size;
		int countWin = ByteUtil.readIntAt(datas, offset + pos);
		size += 4;
		pos = size;
		int winStreak = ByteUtil.readIntAt(datas, offset + pos);
		size += 4;
		pos = size;
		int countRunaway = ByteUtil.readIntAt(datas, offset + pos);
		size += 4;
		pos = size;
		
		byte ready = datas[offset + pos];
		size++;
		pos = size;
		byte zjhPlaying = datas[offset + pos];
		size++;
		pos = size;
		
		if (seat >= 0 && seat < seats.length) {
			if(seats[seat] == null) {
				seats[seat] = new Player2();
			}
			
			// For the player's own seat, only stats and the ready state are copied onto the
			// current room object, and that same object is then stored in the seat. This keeps
			// getCurrentRoom().isReady() and seats[mySeat] in step.
			if (seat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
				// 自己的座位不改昵称等资料
				GameConnection.getInstance().getCurrentRoom().setReady(ready == 1);
				GameConnection.getInstance().getCurrentRoom().setCountPlay(countPlay);
				GameConnection.getInstance().getCurrentRoom().setCountRunaway(countRunaway);
				GameConnection.getInstance().getCurrentRoom().setWinStreak(winStreak);
				GameConnection.getInstance().getCurrentRoom().setCountWin(countWin);
				GameConnection.getInstance().getCurrentRoom().setZjhPlayingState(zjhPlaying);
				seats[seat] = GameConnection.getInstance().getCurrentRoom();
			} else {
				seats[seat].setSeatNum(seat);
				seats[seat].setReady(ready == 1);
				seats[seat].setNickname(nick);
				seats[seat].setPlayerId(userID);
				seats[seat].setSex(sex);
				seats[seat].setCountPlay(countPlay);
				seats[seat].setCountRunaway(countRunaway);
				seats[seat].setWinStreak(winStreak);
				seats[seat].setCountWin(countWin);
				seats[seat].setZjhPlayingState(zjhPlaying);
			}
		}
	}
	
	/**
	 * Both values are set to -1, meaning no table and no seat, on the shared current room object.
	 */
	public void resetSeats()
	{
		GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
		GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
	}
	
	public void handleTableClosed(Packet packet)
	{
		// 解析服务器账户金额
		int offset = 1;
		byte[] datas = packet.body;
		if (datas != null)
		{
			int playerCoin = ByteUtil.readIntAt(datas, offset);
			GameConnection.getInstance().getCurrentRoom().setCoin(playerCoin);
			finish();
		}
		else
		{
			finish();
		}
	}
	
	public void onPlayerReturned(int seatId)
	{
		// When there is no seat title, this falls back to a 1-based seat label, so seat 0 is read
		// as seat 1.
		String pos = GameConnection.getSeatTitle(seatId);
		GameConnection.getInstance().speakMessage((pos.isEmpty() ? ("座位" + (seatId + 1)) : pos) + "回来了");
	}
	
	/**
	 * The seat is cleared before the announcement. An escape also clears the player's own ready
	 * flag, so they must get ready again.
	 */
	public void removePlayer(int seatId, boolean escape)
	{
		if (seatId < 0 || seatId >= seats.length)
			return;
		Player2 player = seats[seatId];
		seats[seatId] = null;
		
		if (player != null && !escape)
		{
			GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "离开桌子");
		}
		else if (player != null)
		{
			int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
			if (mySeat != -1 && seats[mySeat] != null)
				seats[mySeat].setReady(false);
			GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "逃跑了");
		}
		
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	public void handlePlayerEnter(byte[] datas)
	{
		byte seat = datas[0];
		// Setting the player's own seat to -1 first makes applySeatInfo take the other-player
		// branch for this record.
		if (seat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
		}

		// The name starts at byte 5, after the seat byte and the 4-byte length. The length check
		// keeps the name inside the body.
		int nickLen = ByteUtil.readIntAt(datas, 1);
		if (nickLen < 0 || nickLen > datas.length - 5)
			return;
		String nick = new String(datas, 5, nickLen);
		applySeatInfo(datas, 0, nickLen);
		GameConnection.getInstance().speakMessage("玩家" + nick + "进入桌子座位" + (seat + 1));
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	public void handlePlayerLeave(byte[] datas, boolean escape)
	{
		// The seat is a single byte here. An unknown seat still leads to a list rebuild, but
		// nothing is announced.
		byte seat = datas[0];
		Player2 player = null;
		if (seat >= 0 && seat < seats.length)
		{
			player = seats[seat];
			seats[seat] = null;
		}
		if (player != null)
		{
			if (escape)
			{
				GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "逃跑了");
			}
			else
			{
				GameConnection.getInstance().speakMessage("玩家" + player.getNickname() + "离开桌子");
			}
		}
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	public void handleReadyChanged(byte[] datas, boolean ready)
	{
		// The seat is read as a 4-byte int from the start of the body. An empty or out-of-range
		// seat is ignored.
		int seat = ByteUtil.readInt(datas);
		Player2 player = null;
		
		if (seat >= 0 && seat < seats.length)
		{
			player = seats[seat];
		}
		
		if (player == null)
			return;
		
		player.setReady(ready);

		if (seat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// 自己
			GameConnection.getInstance().speakMessage(ready ? "您已准备" : "您已取消准备");
			// A confirmed ready change for the player's own seat clears the pending command held
			// by GameConnection.
			GameConnection.getInstance().clearCurrentCommand();
		} else {
			GameConnection.getInstance().speakMessage("座位" + (seat + 1) + (ready ? "已准备" : "已取消准备"));
		}
		
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	public void onPlayerOffline(int seatId)
	{
		String pos = GameConnection.getSeatTitle(seatId);
		GameConnection.getInstance().speakMessage((pos.isEmpty() ? ("座位" + (seatId + 1)) : pos) + "掉线了");
	}
	
	public void handlePlayerEvent(Packet packet)
	{
		// The first four bytes are skipped, the seat is the int at offset 4 and the event code is
		// the byte at offset 8. Codes other than 1 to 3 are ignored.
		int offset = 4;
		byte[] body = packet.body;
		int seat = ByteUtil.readIntAt(body, offset);
		offset += 4;
		byte event = body[offset];
		
		switch (event)
		{
			case 1: // 掉线
				onPlayerOffline(seat);
				break;
			case 2: // 离开
				removePlayer(seat,GamePlaying.playerEscaped);
				// 重置，避免影响接下来的非逃跑事件的处理
				GamePlaying.playerEscaped = false;
				break;
			case 3: // 回来
				onPlayerReturned(seat);
				break;
		}
	}
	
	public void handleEmote(byte[] datas)
	{
		int offset = 4;
		// The seat is the int at offset 4, the text length the int at 8, and the text starts at
		// 12. Text matching one of the sound manager's phrase codes speaks the sender's name and
		// plays that phrase. Any other text is spoken as "name:text".
		int seat = ByteUtil.readIntAt(datas, offset);
		offset += 4;
		int charLen = ByteUtil.readIntAt(datas, offset);
		offset += 4;
		if (charLen < 0 || charLen > datas.length - offset)
			return;
		String stuff = new String(datas, offset, charLen);
		Player2 player = null;
		if (seat >= 0 && seat < seats.length)
		{
			player = seats[seat];
		}

		if (player == null)
			return;
		
		for (int i = 0; i < MahjongSoundManager.getCharCodes().length; ++i)
		{
			if (MahjongSoundManager.getCharCodes()[i].equals(stuff))
			{
				GameConnection.getInstance().speakMessage(player.getNickname());
				MahjongSoundManager.playChatPhraseByIndex(this, i);
				return;
			}
		}
		
		// 遍历但找不到
		String str = player.getNickname() + ":" + stuff;
		GameConnection.getInstance().speakMessage(str);
	}
	
	/**
	 * Reads a count byte at offset, then that many seat records, and returns the offset just past
	 * the last record read. The array is always sized by getPlaysOnTable(), not by the count, so
	 * seats missing from the packet stay null. Each record is 28 bytes plus the nickname: seat 1,
	 * name length 4, userID 4, sex 1, four counters 16, ready 1, zjh state 1. A 6-byte name makes
	 * a 34-byte record.
	 */
	public int loadSeats(byte[] datas, int offset) {
		// 所有座位信息 座位数*座位信息
		byte seats = datas[offset++];
		// The local byte named seats hides the static array, so the field is assigned through the
		// class name.
		TableActvity.seats = new Player2[GameController.getPlaysOnTable()];
		for (int i = 0; i < seats; i++) {
			// 每个座位: 座位号, 昵称长度+昵称, 用户id, 性别, 战绩, 准备状态等
			int nickLen = ByteUtil.readIntAt(datas, offset + 1);
			// Stops at the first record whose name length would not leave room for the fixed 28
			// bytes. For example, starting at offset 1 with a 9-byte name, the next record begins
			// at offset 38.
			if (nickLen < 0 || nickLen > datas.length - offset - 28)
				break;
			applySeatInfo(datas, offset, nickLen);
			offset += (nickLen + 28);
		}

		// 更新界面
		rebuildItemList();
		refreshHandler.sendEmptyMessage(1);
		return offset;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes 0 and 2 are leave and exit confirmations, 3 and 4 add a robot or kick at
		// pendingSeat, 5 is the return from the game screen, and 40 is the chat choice. The
		// results of 1 and 5 are handled whatever the resultCode.
		switch (requestCode) {
		case 0: // 退出的对话框
			if (resultCode == RESULT_OK) {
				cancelCountdown();
				DdzTableHandler.getDdzInstance().leaveTable(519);
			}
			break;
		case 1:
			for (Player2 player : seats)
				if (player != null)
					player.setReady(false);
			rebuildItemList();
			refreshHandler.sendEmptyMessage(1);
			break;
		case 2: // 退出的对话框
			if (resultCode == RESULT_OK) {
				cancelCountdown();
				GameConnection.getInstance().onExit();
			}
			break;
		case 3: // 是否添加机器人对话框
			if (resultCode == RESULT_OK) {
				GameController.getInstance().addRobot(pendingSeat);
			}
			break;
		case 4: // 是否踢人的对话框
			if (resultCode == RESULT_OK) {
				GameController.getInstance().kickPlayer(pendingSeat);
			}
			break;
		case 5: // 从游戏界面返回
			gameStarting = false;
			rebuildItemList();
			updateSeatState();
			break;
		case 40:
			if (resultCode == RESULT_OK && data != null) {
				String chatstr = data.getStringExtra("ChatContent");
				// Sends the chosen chat text together with the current table and seat through
				// sendCreateRoom.
				DdzTableHandler.getDdzInstance().sendCreateRoom(
						GameConnection.getInstance().getCurrentRoom().getTableNum(),
						GameConnection.getInstance().getCurrentRoom().getSeatNum(),
						chatstr);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
    	// Background music is not restarted after an escape has been flagged by the game screen.
    	if (!GamePlaying.playerEscaped)
			MahjongSoundManager.ensureBgMusic(this, 0);
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// While a command is pending, a confirmation dialog with code 2 exits the whole app. With
		// no login connection, a running login task or a pending reconnect, the app exits
		// directly. A seated and ready player gets a prompt that depends on inForeground and
		// GameConnection.isSeatsFree(seats). Anyone else leaves the table at once.
		if (GameConnection.getInstance().checkCommandTimeout())
		{
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString", ",正在等待服务器响应，你确定要退出游戏吗？");
			// 退出，关闭应用
			startActivityForResult(intent, 2);
		}
		else
		{
			if (!LoginConnector.getInstance().isConnected() || LoginConnector.getInstance().isLoginTaskRunning() || LoginConnector.getInstance().isPendingReconnect())
			{
				// 未连接，直接退出
				GameConnection.getInstance().onExit();
			}
			else
			{
				boolean seated = GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1;
				if (seated && GameConnection.getInstance().getCurrentRoom().isReady())
				{
					Intent intent = new Intent(this, DialogActivity.class);
					if (inForeground)
					{
						if (GameConnection.isSeatsFree(seats))
							intent.putExtra("PromptString", "游戏进行中，是否要强制退出游戏？");
						else
							intent.putExtra("PromptString", "此时退出游戏将会自动托管，直到结束本局，输赢未知，是否要强制退出游戏？");
					} 
					else
						intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
					startActivityForResult(intent, 0);
				} 
				else
				{
					cancelCountdown();
					DdzTableHandler.getDdzInstance().leaveTable(519);
				}
			}
		}
	}
}

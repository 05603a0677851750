/*
 * Android activity for the pre-game view of a card table. It lists the table header, the user's
 * own ready or start action, one entry per seat, the timeout and disconnect settings and a leave
 * entry, and it turns list clicks and keys into requests sent through the PokerTable singleton.
 * Server packets arrive in onPacket and are routed by cmdId to handlers that update
 * PokerTable.players and the current room held by GameConnection. Most handlers then call
 * rebuildItemList and post to uiHandler, which runs checkGameStart and redraws the list. Two
 * countdown timers drive automatic game start, and PlayingActivity is launched once a game begins.
 */
package com.elvator.game.zjh;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;
import app.qualavik.DisabledExchangeItem;
import app.qualavik.MahjongSoundManager;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import game.zhajinhua.PokerTable;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.Util2;
import com.elvator.game.ChatListActivity;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.DTO.Player2;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.enumerate.RoomType;

import java.text.MessageFormat;

/**
 * The list shown is mItemList from the base class. The cmdStrId of each entry, not its position,
 * decides what a click does, because the set of entries changes with seat and ownership.
 */
public class TableActivity extends GameListTouchFormActivity {

	/**
	 * Length of turnTimer in milliseconds: 30 seconds, ticking once per second; only the last ten
	 * ticks produce voice cues.
	 */
	private int timeoutMillis = 30000;
	/**
	 * Set true by every turnTimer tick, and set false when that timer finishes or when at most one
	 * player is ready. checkGameStart checks it so that repeated refreshes do not restart a
	 * countdown that is already running.
	 */
	private boolean countingDown = false;
	//开始游戏倒计时，是否在开始游戏倒计时中
	private boolean gameStartPending = false;
	/**
	 * Every refresh path sends what=1, but the value is ignored. The handler reruns checkGameStart
	 * and then tells the adapter to redraw, so mItemList must already be rebuilt before the
	 * message is sent. The no-argument Handler binds to the looper of the thread that builds the
	 * activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			checkGameStart();
			mListAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Shared by the timeout and disconnect submenus. Both listeners look up the clicked position
	 * here, so the array order is the order the submenu shows.
	 */
	private int[] autoOptions = new int[] { R.string.audo_follow, R.string.audo_drop };
	/**
	 * Maps in order to ante values 1, 2 and 3 in betListener.
	 */
	private int[] betTypes = new int[] { R.string.type1, R.string.type2, R.string.type3 };
	/**
	 * Seat chosen in confirmKickPlayer and kept until the confirm dialog returns with request code
	 * 5. It stays -1 until a kick is first requested.
	 */
	private int pendingKickSeat = -1;

	/**
	 * Root menu handler. Ids 1 and 2 are ready and cancel ready, 3 is start, 4 is the ante
	 * submenu, 5 to 10 are seats 0 to 5, 11 and 12 open the settings submenus, and 13 leaves.
	 */
	AdapterView.OnItemClickListener mainMenuListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
			// While the connection reports a command still awaiting its response, every click is
			// logged with the stuck command's id and state and answered only by speaking that
			// command's description.
			if (GameConnection.getInstance().checkCommandTimeout()) {
				GameController.debugLog("点击被等待响应闸门吞掉, 菜单项=" + ((CommandItem) mItemList.get(position)).cmdStrId + ", 卡在等待响应的cmdId="
				+ GameConnection.getInstance().getCurrentCmdId() + ", des=" + GameConnection.getInstance().getCurrentCmdDes()
				+ ", 座位=" + GameConnection.getInstance().getCurrentRoom().getSeatNum() + ", isGameStarted="
				+ PokerTable.getInstance().isGameStarted() + ", playingActivityStarted="
				+ PokerTable.getInstance().isPlayingActivityStarted());
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			}

			switch (((CommandItem) mItemList.get(position)).cmdStrId) {
			case 1:
				// Item 1 is only listed for a seated non-owner who is not ready, and item 2 only
				// for one who is. rebuildItemList keeps this pairing.
				PokerTable.getInstance().sendReady(513);
				break;
			case 2:
				PokerTable.getInstance().sendCancelReady(514);
				break;

			case 3:
				//开始游戏拦截语音
				if (!gameStartPending) {
					PokerTable.getInstance().sendRequestStart();
				}else{
					GameConnection.getInstance().speakTip("请稍等！");
				}
				break;
			case 4:
				//修改底注
				LevelInfo changeBet = new LevelInfo(betTypes, betListener, null, null);
				changeBet.setStrings("下注额度选择", "下注额度选择，该界面是一个列表界面，有三个选项，选中并点击");
				notifyNewLevelEnter(TableActivity.this, changeBet);
				break;
			case 5:
				// A user who is already seated picks another seat only to kick its player;
				// confirmKickPlayer drops own, empty or disallowed seats. An unseated user sits
				// down only when the seat is empty, sending the table number and seat index 0.
				// Clicking an occupied seat while unseated does nothing.
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(0);
				} else {
					if (PokerTable.getInstance().players[0] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 0);
					}
				}
				break;
			case 6:
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(1);
				} else {
					if (PokerTable.getInstance().players[1] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 1);
					}
				}
				break;
			case 7:
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(2);
				} else {
					if (PokerTable.getInstance().players[2] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 2);
					}
				}
				break;
			case 8:
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(3);
				} else {
					if (PokerTable.getInstance().players[3] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 3);
					}
				}
				break;
			case 9:
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(4);
				} else {
					if (PokerTable.getInstance().players[4] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 4);
					}
				}
				break;
			case 10:
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1) {
					confirmKickPlayer(5);
				} else {
					if (PokerTable.getInstance().players[5] == null) {
						PokerTable.getInstance().enterSeat(559, GameConnection.getInstance().getCurrentRoom().getTableNum(), 5);
					}
				}
				break;
			case 11:
				LevelInfo changeAuto = new LevelInfo(autoOptions, autoActionListener, null, null);
				changeAuto.setStrings("超时操作设置", "超时操作设置，该界面是一个列表界面，有自动跟注和自动弃牌两个选项，选中并点击");
				notifyNewLevelEnter(TableActivity.this, changeAuto);
				break;
			case 12:
				LevelInfo changeDrop = new LevelInfo(autoOptions, dropActionListener, null, null);
				changeDrop.setStrings("掉线操作设置", "掉线操作设置，该界面是一个列表界面，有自动跟注和自动弃牌两个选项，选中并点击");
				notifyNewLevelEnter(TableActivity.this, changeDrop);
				break;
			case 13:
				// Leaving is immediate when the user is unseated or not ready. Otherwise a confirm
				// dialog opens with request code 2, and onActivityResult sends the leave only on
				// RESULT_OK.
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1 || !GameConnection.getInstance().getCurrentRoom().isReady()) {
					PokerTable.getInstance().sendLeaveTable();
				} else {
					Intent intent = new Intent(TableActivity.this, DialogActivity.class);
					intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
					startActivityForResult(intent, 2);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Compares the resource id at the clicked position rather than the position itself. It always
	 * returns to the root level, even if no id matched.
	 */
	AdapterView.OnItemClickListener betListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int name = betTypes[position];
			if (name == R.string.type1) {
				PokerTable.getInstance().sendChangeAnte(1);
			} else if (name == R.string.type2) {
				PokerTable.getInstance().sendChangeAnte(2);
			} else if (name == R.string.type3) {
				PokerTable.getInstance().sendChangeAnte(3);
			}
			notifyBackToPreviousLevel(TableActivity.this);
		}
	};

	/**
	 * Stores the timeout choice only on the client: 7 for follow, 8 for drop, the same values
	 * rebuildItemList reads back for its label. The config is then saved to file and no packet is
	 * sent.
	 */
	AdapterView.OnItemClickListener autoActionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int name = autoOptions[position];
			if (name == R.string.audo_follow) {
				PokerTable.getInstance().setAutoOption(7);
			} else if (name == R.string.audo_drop) {
				PokerTable.getInstance().setAutoOption(8);
			}
			Config.getInstance().saveToFile();
			GameConnection.getInstance().speakTip("设置成功");
			notifyBackToPreviousLevel(TableActivity.this);
		}
	};

	/**
	 * Unlike the timeout setting, this sends the choice to the server as a byte and also mirrors
	 * it locally. The server's answer comes back as cmdId 627 and is handled in
	 * onDisconnectSetting.
	 */
	AdapterView.OnItemClickListener dropActionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int name = autoOptions[position];
			if (name == R.string.audo_follow) {
				PokerTable.getInstance().sendSetOffline((byte) 7);
				PokerTable.getInstance().setAutoOptionLocal(7);
			} else if (name == R.string.audo_drop) {
				PokerTable.getInstance().sendSetOffline((byte) 8);
				PokerTable.getInstance().setAutoOptionLocal(8);
			}
			GameConnection.getInstance().speakTip("设置成功");
			notifyBackToPreviousLevel(TableActivity.this);
		}
	};

	/**
	 * Passed as both callbacks of the root LevelInfo in onCreate, so the base class rebuilds the
	 * root list from current table state whenever it invokes either one.
	 */
	ItemListPreparer refreshCallback = new ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			rebuildItemList();

		}
	};

	/**
	 * A body[0] of 0 means the sit-down succeeded: body[1] is the owner seat and the seat list
	 * starts at offset 2, and parseSeats refreshes the view. Any other status clears the user's
	 * seat to -1 and parses the occupying player's record from offset 1 before the refresh.
	 */
	private void handleSitDown(byte[] body) {
		if (body[0] == 0) {
			PokerTable.getInstance().setOwnerSeat(body[1]);
			this.parseSeats(body, body.length, 2, true);
			GameConnection.getInstance().speakMessage("坐下");
			MahjongSoundManager.ensureBgMusic(this, 0);
		} else {
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
			PokerTable.getInstance().parsePlayerInfo(body, 1);
			GameConnection.getInstance().speakMessage("坐下失败，已有其他人");
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Rebuilds the list from scratch in a fixed order: header, the user's own action (if seated),
	 * one entry per seat, timeout setting, disconnect setting, leave. Callers post to uiHandler
	 * afterwards so the adapter redraws.
	 */
	private void rebuildItemList() {
		this.mItemList.clear();
		int typeId = GameConnection.getInstance().getCurrentRoom().getRoomType();
		int roomId = GameConnection.getInstance().getCurrentRoom().getOwnRoomNum();
		RoomType roomType = RoomType.getRoomTypeById(typeId);
		String levelDes = roomType.getName();
		int useCoin = roomType.getMinMoney(GameType.ZJH);

		if ((roomType == RoomType.TEMPORARY_ROOM ||
				roomType == RoomType.PERMANENT_ROOM) && roomId > 0 && roomId <= 3) {
			useCoin = RoomType.getRoomTypeById(typeId).getMinMoney(GameType.ZJH);
		}
		// The cap is 200 times the ante. With useCoin 10 the text reads 底注:10点明豆,封顶:2,000点明豆,
		// because MessageFormat groups digits for numbers in the default locale.
		String introduction = MessageFormat.format("底注:{0}点明豆,封顶:{1}点明豆", useCoin, useCoin * 200);
		if (roomType == RoomType.TEMPORARY_ROOM) {
			String title = typeId + "号临时房间:";
			PokerTable.getInstance().setLocalRoom(0);
			this.mItemList.add(new DisabledExchangeItem(0, title + GameConnection.getInstance().getCurrentRoom().getRoomName(), introduction));
		} else if (roomType == RoomType.PERMANENT_ROOM) {
			String title = typeId + "号Vip房间:";
			PokerTable.getInstance().setLocalRoom(0);
			this.mItemList.add(new DisabledExchangeItem(0, title + GameConnection.getInstance().getCurrentRoom().getRoomName(), introduction));
		} else {
			// Tables are numbered from 0 internally, so table 0 is shown as 1号桌子.
			this.mItemList.add(new DisabledExchangeItem(0, levelDes + (GameConnection.getInstance().getCurrentRoom().getTableNum() + 1) + "号桌子",
					introduction));
		}
		int seatId = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		Player2[] players = PokerTable.getInstance().players;

		// A seat index outside the players array, or a null array, is logged and treated as not
		// seated, so the players[seatId] lookup just below cannot go out of range.
		if (seatId != -1 && (players == null || seatId < 0 || seatId >= players.length)) {
			DeviceInfo2.log("ReadySeatId", "座位号越界, 按未入座处理: " + seatId);
			seatId = -1;
		}

		if (seatId != -1 && players[seatId] != null) {
			DeviceInfo2.log("ReadySeatId", seatId + "");
			// The owner gets the start entry and, for room types above 100, the ante entry. Every
			// other seated player gets a ready or cancel-ready toggle that matches their current
			// flag.
			if (PokerTable.getInstance().getOwnerSeat() != -1 && seatId == PokerTable.getInstance().getOwnerSeat()) {
				this.mItemList.add(new CommandItem(3, "开始游戏"));
				if (GameConnection.getInstance().getCurrentRoom().getRoomType() > 100) {
					this.mItemList.add(new DisabledExchangeItem(4, "修改下注额度", introduction, "当前,"));
				}
			} else {
				if (PokerTable.getInstance().players[seatId].isReady()) {
					this.mItemList.add(new CommandItem(2, "取消准备"));
				} else {
					this.mItemList.add(new CommandItem(1, "准备"));
				}
			}
		}

		// Seat i gets id i+5, matching cases 5 to 10 in mainMenuListener. Occupied seats show the
		// player's description and stats; empty ones show a 1-based seat label. Ids above 10 reach
		// that listener's default branch.
		for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
			Player2 player = PokerTable.getInstance().players[i];
			if (player != null) {
				this.mItemList.add(new DisabledExchangeItem(i + 5,
						PokerTable.getInstance().describeSeat(player),
						PokerTable.getInstance().describeStats(player)));
			} else {
				this.mItemList.add(new CommandItem(5 + i, "座位" + (i + 1)));
			}
		}

		this.mItemList.add(new CommandItem(11, "超时设置",
				this.getString((PokerTable.getInstance().getAutoFollow() == 7) ? R.string.audo_follow : R.string.audo_drop)));

		this.mItemList.add(new CommandItem(12, "掉线设置",
				this.getString((PokerTable.getInstance().getAutoDrop() == 7) ? R.string.audo_follow : R.string.audo_drop)));

		this.mItemList.add(new CommandItem(13, "退出桌子"));
	}

	@Override
	public void onPacket(Packet packet) {
		// The base class sees each packet first. Then only the cmdIds listed here are handled on
		// the table view, and all others are logged with their body length.
		super.onPacket(packet);
		switch (packet.cmdId) {

		case 9:
			onTableChat(packet.body);
			break;
		case 515:
			onReadyResponse(packet);
			break;
		case 516:
			onCancelReadyResponse(packet);
			break;
		case 518:
			onKickResponse(packet);
			break;
		case 520:
			// Finishing leads to onDestroy with isFinishing true, which clears the seat, the table
			// number and the players array.
			finish();
			break;
		case 524:
			//收到开始游戏响应，清除开始游戏倒计时标志
			gameStartPending = false;
			onGameStart(packet);
			break;
		case 560:
			handleSitDown(packet.body);
			break;
		case 565:
			// Resets every seat for a new round (the owner keeps the ready flag) before the list
			// is rebuilt.
			resetSeatStates();
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
			break;
		case 568:
			onJoinResponse(packet);
			break;
		case 603:
			onTableInfo(packet);
			break;
		case 614:
			onPlayerSitDown(packet);
			break;
		case 615:
			onPlayerLeave(packet);
			break;
		case 616:
			onSeatReady(packet);
			break;
		case 617:
			onSeatCancelReady(packet);
			break;
		case 627:
			onDisconnectSetting(packet);
			break;
		case 650:
			onChangeBetResponse(packet);
			break;
		case 663:
			// Announces a ten-second countdown, worded by whether the user is ready. If the user
			// is the owner and no start countdown is already pending, startTimer begins; it sends
			// the start request itself when it finishes.
			if (GameConnection.getInstance().getCurrentRoom().isReady()) {
				GameConnection.getInstance().speakMessage("十秒后游戏开始");
			} else {
				GameConnection.getInstance().speakMessage("请尽快准备，十秒后游戏开始");
			}
			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == PokerTable.getInstance().getOwnerSeat() && !this.gameStartPending) {
				startTimer.start();
			}
			break;
		case 701:
			GameConnection.getInstance().speakMessage("禁言中，不允许聊天");
			break;
		default:
			GameController.debugLog("TableActivity未处理的cmdId=" + packet.cmdId + ", 数据长度=" + packet.bodyLength);
			break;
		}
	}

	public void onCancelReadyResponse(Packet packet) {
		// The body begins with the seat as a 4-byte int. The connection's current command is
		// cleared before the seat flag is updated.
		GameController.debugLog("收到取消准备响应CANCEL_READY_RESPONSE, 座位=" + ByteUtil.readInt(packet.body));
		GameConnection.getInstance().clearCurrentCommand();
		setSeatReady(ByteUtil.readInt(packet.body), false);
		GameConnection.getInstance().speakTip("已取消准备");
	}

	public void onChangeBetResponse(Packet packet) {
		byte[] body = packet.body;
		// A body[0] of 0 is success, and body[1] is the new lobby type, kept unless it is -1. Any
		// other status is ignored without a message.
		if (body[0] == 0) {
			byte type = body[1];
			if (type != -1) {
				GameConnection.getInstance().getCurrentRoom().setLobbyType(type);
			}
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
			GameConnection.getInstance().speakTip("下注额度已修改");
		}
	}

	/**
	 * Counts ready seats, then prompts and restarts the 30-second turnTimer when at least two are
	 * ready and no countdown is running. For example, three ready players and a seated user who is
	 * not ready gives the prompt to get ready; the owner gets a prompt to start. At most one ready
	 * player stops the timer. Nothing happens once PlayingActivity has started.
	 */
	public void checkGameStart() {
		if(PokerTable.getInstance().isPlayingActivityStarted()){
			return;
		}
		int count = 0;
		for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
			if (PokerTable.getInstance().players[i] != null && PokerTable.getInstance().players[i].isReady()) {
				count++;
			}
		}
		int seatId = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		if (seatId != -1 && count > 1 &&
				PokerTable.getInstance().players[seatId] != null && !PokerTable.getInstance().players[seatId].isReady()) {
			if (!countingDown && !gameStartPending) {
				GameConnection.getInstance().speakTip("游戏即将开始，请尽快准备");
				turnTimer.cancel();
				turnTimer.start();
			}
		}

		if (seatId != -1 && seatId == PokerTable.getInstance().getOwnerSeat()) {
			if (count > 1 && !countingDown && !gameStartPending) {
				GameConnection.getInstance().speakTip("您是房主，请您尽快选择开始游戏");
				turnTimer.cancel();
				turnTimer.start();
			}
		}

		if (count <= 1) {
			turnTimer.cancel();
			countingDown = false;
		}
	}


	/**
	 * Thirty-second timer created in onCreate. When it finishes, an owner still in that seat
	 * requests the start.
	 */
	private CountDownTimer turnTimer;
	//开始游戏计时
	private CountDownTimer startTimer;

	/**
	 * Run when a round ends. The owner's ready flag is kept; every other occupied seat loses its
	 * ready flag, and every occupied seat goes back to dark cards, waiting state and the base
	 * action label.
	 */
	public void resetSeatStates() {
		for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
			if (PokerTable.getInstance().players[i] != null) {
				if (i != PokerTable.getInstance().getOwnerSeat()) { // 房主的准备标识保留
					PokerTable.getInstance().players[i].setReady(false);
				}
				PokerTable.getInstance().players[i].setMingAn(R.string.anpai);
				PokerTable.getInstance().players[i].setZjhPlayingState(R.string.waiting);
				PokerTable.getInstance().players[i].setLastAction(R.string.base);
			}
		}
	}

	public void onJoinResponse(Packet packet) {
		byte[] body = packet.body;
		// A body[0] of 1 means the table is still waiting. An unseated user then parses and
		// announces the entering player, whose seat byte is at offset 1, shown 1-based. Any other
		// value means a game is running, so the table state is parsed from offset 1 and the user
		// only watches.
		if (body[0] == 1) {
			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
				byte seatId = body[1];
				PokerTable.getInstance().parsePlayerInfo(body, 1);
				GameConnection.getInstance().speakTip( (seatId + 1) + "号位有玩家," + PokerTable.getInstance().getPlayerName(seatId) + "进入");
			}
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
		} else {
			GameConnection.getInstance().speakMessage("游戏已经开始，现在进入只能观看游戏");
			parseTableState(body, 1);
		}
	}

	/**
	 * Range check against the current players array. A null array makes every seat invalid.
	 */
	private boolean isValidSeat(int seat) {
		Player2[] players = PokerTable.getInstance().players;
		return players != null && seat >= 0 && seat < players.length;
	}

	/**
	 * The layout from offset: player count, owner seat, host seat, a 4-byte minimum call, then one
	 * record per player, then a 4-byte total bet and a 4-byte score. With offset 1, records start
	 * at 8. A seat outside the array stops parsing before the totals are read and before
	 * PlayingActivity starts.
	 */
	public void parseTableState(byte[] body, int offset) {
		int pos = offset;
		byte playerCount = body[pos];
		PokerTable.getInstance().setOwnerSeat(body[++pos]);
		PokerTable.getInstance().setHostSeat(body[++pos]);
		PokerTable.getInstance().setMinimumCall(ByteUtil.readIntAt(body, ++pos));
		pos += 4;
		for (int j = 0; j < playerCount; j++) {
			byte seatId = body[pos];
			if (!isValidSeat(seatId)) {
				return;
			}
			// Each record starts with its seat byte, which was read just above. parsePlayerInfo
			// returns the offset just past the player fields.
			pos = PokerTable.getInstance().parsePlayerInfo(body, pos);
			// Only ready players carry four extra fields: a card-shown byte (0 for shown), a
			// 4-byte last bet, an action byte (0 add, 1 follow, 2 discard, 3 compare, other base)
			// and a state byte (0 watching, 1 waiting, 2 acting, other discarded). Players who are
			// not ready have none and are marked as watching.
			if (PokerTable.getInstance().players[seatId].isReady()) {
				byte isPai = body[pos++];
				PokerTable.getInstance().players[seatId].setMingAn(isPai == 0 ? R.string.mingpai : R.string.anpai);
				int lastMoney = ByteUtil.readIntAt(body, pos);
				pos += 4;
				PokerTable.getInstance().players[seatId].setLastMoney(lastMoney);
				int action = R.string.base;
				switch (body[pos]) {
				case 0:
					action = R.string.add;
					break;
				case 1:
					action = R.string.follow;
					break;
				case 2:
					action = R.string.discard;
					break;
				case 3:
					action = R.string.vs_cards;
					break;
				}
				++pos;

				PokerTable.getInstance().players[seatId].setLastAction(action);
				int state = R.string.discarded;

				DeviceInfo2.log("util_", "座位号:" + seatId + ",当前的状态值:" + body[pos]);
				switch (body[pos]) {
				case 0:
					state = R.string.lookgame;
					break;
				case 1:
					state = R.string.waiting;
					break;
				case 2:
					state = R.string.operating;
					PokerTable.getInstance().setCurrentSeat(seatId); // 记录当前操作玩家座位号
					break;
				}
				++pos;

				PokerTable.getInstance().players[seatId].setZjhPlayingState(state);
			} else {
				PokerTable.getInstance().players[seatId].setZjhPlayingState(R.string.lookgame);
			}

		}
		int totalBet = ByteUtil.readIntAt(body, pos);
		PokerTable.getInstance().setTotalBet(totalBet);
		pos += 4;
		int score = ByteUtil.readIntAt(body, pos);
		PokerTable.getInstance().setScore(score);
		DeviceInfo2.log("Util_", "Deal Get in Table With Game Start !");
		// Launches PlayingActivity only once, and sets the flag first so that a second game-start
		// packet cannot open another. Its return arrives as request code 4.
		if (!PokerTable.getInstance().isPlayingActivityStarted()) {
			PokerTable.getInstance().setPlayingActivityStarted(true);
			Intent intent = new Intent(this, PlayingActivity.class);
			startActivityForResult(intent, 4);
		}
	}

	public void onReadyResponse(Packet packet) {
		// Same layout as the cancel response: the seat is a 4-byte int at the start of the body.
		GameController.debugLog("收到准备响应GET_READY_RESPONSE, 座位=" + ByteUtil.readInt(packet.body));
		GameConnection.getInstance().clearCurrentCommand();
		setSeatReady(ByteUtil.readInt(packet.body), true);
		GameConnection.getInstance().speakTip("已准备");
	}

	/**
	 * Detaches the user from the table and drops all seat data, the same reset onDestroy does when
	 * the activity is finishing.
	 */
	public void clearTableState() {
		if (GameConnection.getInstance().getCurrentRoom() != null) {
			GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
		}
		PokerTable.getInstance().players = null;
		PokerTable.getInstance().setOwnerSeat(-1);
	}

	// 恢复游戏状态：跳过玩家信息后解析牌桌状态
	public void resumeGame(byte[] body) {
		// Clears the restore flag first. It then skips the player section: one byte per player, a
		// 4-byte length plus that many bytes, 22 bytes and one more byte. For one player with
		// length 6 the offset goes 2, 3, 13, 35, 36.
		GameConnection.getInstance().setBackToGameReady(false);
		int count = 1;
		byte playerCount = body[count++];
		for (int i = 0; i < playerCount; i++) {
			count++;
			count += 4 + ByteUtil.readIntAt(body, count);
			count += 22;
			count++;
		}
		// A value above 100 here is followed by a 4-byte length and that many bytes, which are
		// skipped. A smaller value is skipped as a single int.
		if (ByteUtil.readIntAt(body, count) > 100) {
			count += 4;
			int j = ByteUtil.readIntAt(body, count);
			count += 4;
			count += j;
		} else {
			count += 4;
		}
		count += 1;
		count += 1;
		// A flag of 0 is followed by three card bytes stored for the user; any other flag has no
		// card bytes. parseTableState then reads from the offset reached.
		if (body[count] == 0) {
			count++;
			byte[] cards = new byte[3];
			System.arraycopy(body, count, cards, 0, 3);
			count += 3;
			PokerTable.getInstance().setCardBytes(cards);
		} else {
			count++;
		}
		GameConnection.getInstance().speakMessage("返回游戏成功！");
		parseTableState(body, count);
	}

	public void onSeatCancelReady(Packet packet) {
		// Broadcast for any seat leaving the ready state. The seat is a 4-byte int and is
		// announced 1-based.
		int seatId = ByteUtil.readInt(packet.body);
		setSeatReady(seatId, false);
		GameConnection.getInstance().speakTip("座位" + (seatId + 1) + "已取消准备");
	}

	public void onPlayerSitDown(Packet packet) {
		// If the announced seat is the one recorded as the user's, the user's seat is reset to -1
		// because another player now holds it. The first player to sit at an ownerless table
		// becomes owner.
		byte seatId = packet.body[0];
		if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
		}

		PokerTable.getInstance().parsePlayerInfo(packet.body, 0);
		if (PokerTable.getInstance().getOwnerSeat() == -1) {
			PokerTable.getInstance().setOwnerSeat(seatId);
		}

		rebuildItemList();
		uiHandler.sendEmptyMessage(1);
		GameConnection.getInstance().speakTip( (seatId + 1) + "号位有玩家," + PokerTable.getInstance().getPlayerName(seatId) + "进入");
	}

	public void onPlayerLeave(Packet packet) {
		// body[0] is the seat that left and body[1] is a new owner seat. The announcement is built
		// before the seat is cleared, so the leaving player's name is still available.
		byte siteId = packet.body[0];
		if (!isValidSeat(siteId)) {
			return;
		}
		if (GameConnection.getInstance().getCurrentRoom().getSeatNum() >= 0) {
			if (PokerTable.getInstance().players[siteId] != null)
				GameConnection.getInstance().speakTip((siteId + 1) + "号位玩家," + PokerTable.getInstance().getPlayerName(siteId) + "已离开"
								+ ((packet.body[0] != PokerTable.getInstance().getOwnerSeat()) ? 
								"" : (packet.body[1] + 1) + "号位玩家," + PokerTable.getInstance().getPlayerName(packet.body[1]) + "已成为房主"));
			// Whenever a second byte names a valid, occupied seat, that seat becomes owner and is
			// marked ready. This happens even when the leaving seat was not the owner.
			if (packet.body.length > 1 && isValidSeat(packet.body[1])
					&& PokerTable.getInstance().players[packet.body[1]] != null) {
				PokerTable.getInstance().players[packet.body[1]].setReady(true);
				PokerTable.getInstance().setOwnerSeat(packet.body[1]);
			}
		} else {
			GameConnection.getInstance().speakTip((siteId + 1) + "号位玩家," + PokerTable.getInstance().getPlayerName(siteId) + "已离开");
		}

		// The leaving seat is always cleared, whether or not the user is seated.
		PokerTable.getInstance().players[siteId] = null;
		rebuildItemList();
		uiHandler.sendEmptyMessage(1);
	}

	public void onSeatReady(Packet packet) {
		int seatId = ByteUtil.readInt(packet.body);
		setSeatReady(seatId, true);
		GameConnection.getInstance().speakTip("座位" + (seatId + 1) + "已准备");
	}

	public void setSeatReady(int siteId, boolean isReady) {
		// Invalid or empty seats are ignored and do not trigger a refresh.
		if (isValidSeat(siteId) && PokerTable.getInstance().players[siteId] != null) {
			PokerTable.getInstance().players[siteId].setReady(isReady);
			DeviceInfo2.log("SETREADY", "" + PokerTable.getInstance().players[siteId].isReady());
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	public void onTableInfo(Packet packet) {
		// Always starts from a fresh, empty players array sized for the table.
		PokerTable.getInstance().players = new Player2[GameController.getPlaysOnTable()];
		byte[] body = packet.body;
		// body[1] of 1 means the table exists. Then body[2] of 1 means a game is running and full
		// state is parsed from offset 3. Otherwise body[3] is the owner seat, body[4] the player
		// count, and the records start at 5. A body[1] other than 1 clears the table state and
		// closes the view.
		if (body[0] == 0) {
			if (body[1] == 1) {
				if (body[2] == 1) {
					GameConnection.getInstance().speakMessage("重新连接游戏成功，游戏已经开始！");
					parseTableState(body, 3);
				} else {
					PokerTable.getInstance().setOwnerSeat(body[3]);
					byte playerCount = body[4];
					int index = 5;
					for (int i = 0; i < playerCount; i++) {
						index = PokerTable.getInstance().parsePlayerInfo(body, index);
					}
					rebuildItemList();
					uiHandler.sendEmptyMessage(1);
				}
			} else {
				clearTableState();
				finish();
			}
		}
	}

	public void onGameStart(Packet packet) {
		// A body of one byte or less is the server refusing the start because too few players are
		// ready.
		if(packet.bodyLength <= 1){
			GameConnection.getInstance().speakTip("暂时没有其他玩家准备，不能开始游戏，请稍后！");
			return;
		}
		turnTimer.cancel();
		int pos = 0;
		byte playerCount = packet.body[pos];
		byte firstPlayer = packet.body[++pos];
		PokerTable.getInstance().setCurrentSeat(firstPlayer);
		// The layout: byte 0, the first seat to act at 1, the 4-byte minimum call at 2, six
		// seat-state bytes at 6 to 11, the 4-byte score at 12, and the lobby type byte at 16.
		PokerTable.getInstance().setMinimumCall(ByteUtil.readIntAt(packet.body, ++pos));
		DeviceInfo2.log("Util_", "leastCall:" + ByteUtil.readIntAt(packet.body, pos));
		pos += 4;
		byte[] playersState = new byte[6];
		System.arraycopy(packet.body, pos, playersState, 0, 6);
		pos += 6;

		PokerTable.getInstance().setScore(ByteUtil.readIntAt(packet.body, pos));
		pos += 4;
		for (int i = 5; i > 0; i--) {
			if (isValidSeat(playerCount) && PokerTable.getInstance().players[playerCount] != null) {
				PokerTable.getInstance().setHostSeat(playerCount);
			}
		}

		byte lobbyType = packet.body[pos];
		if (GameConnection.getInstance().getCurrentRoom().getRoomType() > 100) {
			GameConnection.getInstance().getCurrentRoom().setLobbyType(lobbyType);
		}

		for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
			if (PokerTable.getInstance().players[i] != null) {
				// A state of 0 marks the seat as watching. A state of 1 joins the round: its last
				// bet is set to the minimum call, its cards are dark, and the minimum call is
				// added to the total once per joining seat. With a minimum call of 10 and three
				// such seats, 30 is added.
				if (playersState[i] == 0) {
					PokerTable.getInstance().players[i].setZjhPlayingState(R.string.lookgame);
				}
				if (playersState[i] == 1) {
					PokerTable.getInstance().players[i].setLastMoney(ByteUtil.readIntAt(packet.body, 2));
					PokerTable.getInstance().players[i].setMingAn(R.string.anpai);
					if (i == firstPlayer) {
						PokerTable.getInstance().players[i].setZjhPlayingState(R.string.operating);
					} else {
						PokerTable.getInstance().players[i].setZjhPlayingState(R.string.waiting);
					}
					PokerTable.getInstance().addTotalBet(ByteUtil.readIntAt(packet.body, 2));
				}
			}
		}
		DeviceInfo2.log("Util_", "Deal Start Game Response !");
		GameConnection.getInstance().speakMessage("游戏开始");
		if (GameConnection.getInstance().getCurrentRoom().getZjhPlayingState() == R.string.lookgame) {
			GameConnection.getInstance().speakMessage("您未准备只能观看游戏");
		}
		if (!PokerTable.getInstance().isPlayingActivityStarted()) {
			PokerTable.getInstance().setPlayingActivityStarted(true);
			Intent intent = new Intent(this, PlayingActivity.class);
			startActivityForResult(intent, 4);
		}

		// The user's coin count is reduced by the minimum call every time, even for an unready
		// watcher.
		GameConnection.getInstance().getCurrentRoom().setCoin(
				GameConnection.getInstance().getCurrentRoom().getCoin() - PokerTable.getInstance().getMinimumCall());
	}

	/**
	 * The layout: 4 skipped bytes, a 4-byte seat at 4, a 4-byte text length at 8, then the text
	 * from 12. Bodies shorter than 12 bytes, or lengths that run past the end, are dropped. The
	 * text is decoded with the platform default charset.
	 */
	public void onTableChat(byte[] body) {
		int tableIndex = 4;
		if (body == null || body.length < 12) {
			return;
		}
		int seatNum = ByteUtil.readIntAt(body, tableIndex);
		tableIndex += 4;
		int chatMsgLen = ByteUtil.readIntAt(body, tableIndex);
		tableIndex += 4;
		if (chatMsgLen < 0 || chatMsgLen > body.length - tableIndex) {
			return;
		}
		String content = new String(body, tableIndex, chatMsgLen);
		DeviceInfo2.log("Util_", "Enter into tableChat with content : " + content);
		// Text equal to a preset phrase plays that phrase's sound, after speaking the sender's
		// nickname when the seat is known. Any other text is spoken as nickname:content.
		for (int i = 0; i < MahjongSoundManager.getCharCodes().length; i++) {
			if (MahjongSoundManager.getCharCodes()[i].equals(content)) {
				if (isValidSeat(seatNum) && PokerTable.getInstance().players[seatNum] != null) {
					GameConnection.getInstance().speakMessage(PokerTable.getInstance().players[seatNum].getNickname());
				}
				MahjongSoundManager.playChatPhraseByIndex(this, i);
				return;
			}
		}
		if(isValidSeat(seatNum) && PokerTable.getInstance().players[seatNum] != null){
			content = PokerTable.getInstance().players[seatNum].getNickname() + ":" + content;
		}
		GameConnection.getInstance().speakMessage(content);
	}

	public void onDisconnectSetting(Packet packet) {
		// Only success is announced; any other status is silent.
		if (packet.body[0] == 0) {
			GameConnection.getInstance().speakMessage("掉线操作设置成功");
		}
	}

	/**
	 * The player count is at index and the records start at index+1. The players array is only
	 * created when absent, so existing seats are kept and overwritten record by record.
	 */
	public void parseSeats(byte[] body, int bodyLength, int index, boolean isNeedUpdate) {
		int seatIndex = index++;
		byte playerCount = body[seatIndex];
		if (PokerTable.getInstance().players == null) {
			PokerTable.getInstance().players = new Player2[GameController.getPlaysOnTable()];
		}
		for (int i = 0; i < playerCount; i++) {
			index = PokerTable.getInstance().parsePlayerInfo(body, index);
		}
		if(isNeedUpdate){
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	public void confirmKickPlayer(int seatId) {
		// Does nothing for the user's own seat, for an empty seat, or when the lobby type is not
		// 1. Otherwise the seat is remembered and a confirm dialog opens with request code 5.
		if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum() || 
				PokerTable.getInstance().players[seatId] == null || 
				GameConnection.getInstance().getCurrentRoom().getLobbyType() != 1) {
			return;
		}
		pendingKickSeat = seatId;
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("PromptString", "您要把玩家" + PokerTable.getInstance().players[seatId].getNickname() + "踢出桌子吗？");
		startActivityForResult(intent, 5);
	}

	public void onKickResponse(Packet packet) {
		byte[] body = packet.body;
		// A body[0] of 0 is success, with body[1] the affected seat. A status of 1 or 2 gets a
		// specific refusal, and any other status is silent.
		boolean success = body[0] == 0;
		if (success) {
			byte seatId = body[1];
			// When the affected seat equals the user's own, success is announced. Any other seat
			// is announced as the user having been removed, and the name is left blank when that
			// seat is unknown.
			if (seatId == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
				GameConnection.getInstance().speakMessage("踢人成功");
			} else {
				GameConnection.getInstance().speakMessage(
						"你被会员玩家:" + (!isValidSeat(seatId) || PokerTable.getInstance().players[seatId] == null ? 
								"" : PokerTable.getInstance().getPlayerName(seatId)) + "请出桌子");
			}
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
		} else if (body[0] == 1) {
			GameConnection.getInstance().speakMessage("您不能踢除高级会员玩家");
		} else if (body[0] == 2) {
			GameConnection.getInstance().speakMessage("您不能踢除机器人");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 2 confirms leaving the table, 3 confirms exiting while a response is
		// pending, 4 is the return from PlayingActivity, 40 carries chat text from the chat list,
		// and 5 confirms a kick.
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				PokerTable.getInstance().sendLeaveTable();
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				GameConnection.getInstance().onExit();
			}
			break;
		case 4:
			// Runs for any result code. It clears every ready flag so that players must ready up
			// again after a round.
			for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
				if (PokerTable.getInstance().players[i] != null) {
					PokerTable.getInstance().players[i].setReady(false);
				}
			}
			rebuildItemList();
			uiHandler.sendEmptyMessage(1);
			break;
		case 40:
			if (resultCode == RESULT_OK && data != null) {
				String content = data.getStringExtra("ChatContent");
				// The chosen chat text is sent together with the current table and seat numbers.
				PokerTable.getInstance().sendCreateRoom(GameConnection.getInstance().getCurrentRoom().getTableNum(), 
						GameConnection.getInstance().getCurrentRoom().getSeatNum(), content);
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				GameController.getInstance().kickPlayer(pendingKickSeat);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Levels above 1 are submenus, so back only returns to the previous list.
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			// A pending command asks for confirmation before the whole game is exited. With no
			// login connection, or with login or reconnect still in progress, the game exits
			// immediately without a leave request.
			if (GameConnection.getInstance().checkCommandTimeout()) {
				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra("PromptString", ",正在等待服务器响应，你确定要退出游戏吗？");
				startActivityForResult(intent, 3);
				return;
			}

			if (!LoginConnector.getInstance().isConnected() || LoginConnector.getInstance().isLoginTaskRunning()
					|| LoginConnector.getInstance().isPendingReconnect()) {
				GameConnection.getInstance().onExit();
				return;
			}

			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1 ||
					!GameConnection.getInstance().getCurrentRoom().isReady()) {
				PokerTable.getInstance().sendLeaveTable();
			} else {
				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
				startActivityForResult(intent, 2);
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Both timers are created before any seat parsing, because a later refresh runs
		// checkGameStart, which uses turnTimer.
		startTimer = new CountDownTimer(10 * 1000, 1000) {

			@SuppressLint("ShowToast")
			@Override
			public void onTick(long millisUntilFinished) {
				// Every tick, the first included, marks a start as pending so that manual start
				// requests and new countdowns stay blocked until cmdId 524 clears the flag.
				gameStartPending = true;
			}

			@Override
			public void onFinish() {
				countingDown = false;
				// The start is only sent if the user still holds the owner seat when ten seconds
				// have passed.
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == PokerTable.getInstance().getOwnerSeat()) {
					PokerTable.getInstance().sendStartGame();
				}
			}
		};

		turnTimer = new CountDownTimer(timeoutMillis, 1000) {

			@SuppressLint("ShowToast")
			@Override
			public void onTick(long millisUntilFinished) {

				countingDown = true;
				// Integer division gives whole seconds, so 9,999 ms left gives 9. Only 1 to 10
				// play a cue, and 10 also speaks the auto-start tip.
				int seconds = (int) (millisUntilFinished / 1000);
				switch (seconds) {
				case 1:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c1);
					break;
				case 2:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c2);
					break;
				case 3:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c3);
					break;
				case 4:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c4);
					break;
				case 5:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c5);
					break;
				case 6:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c6);
					break;
				case 7:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c7);
					break;
				case 8:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c8);
					break;
				case 9:
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c9);
					break;
				case 10:
					GameConnection.getInstance().speakTip("游戏即将自动开始");
					MahjongSoundManager.playResource(TableActivity.this, R.raw.c10);
					break;
				}
			}

			@Override
			public void onFinish() {
				countingDown = false;
				// Requests a start, as the menu's start entry does, but only when the user is
				// still the owner.
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == PokerTable.getInstance().getOwnerSeat()) {
					PokerTable.getInstance().sendRequestStart();
				}
			}
		};

		Intent intent = getIntent();
		byte[] body = intent.getByteArrayExtra("cmddata");
		// The caller must supply the cmddata byte array; its length is the fallback for
		// datalength. When bodyLength is above 1, body[0] is the owner seat and the player count
		// is at 1; otherwise the count is read from 0.
		int bodyLength = intent.getIntExtra("datalength", body.length);
		if (bodyLength > 1) {
			PokerTable.getInstance().setOwnerSeat(body[0]);
			parseSeats(body, bodyLength, 1, false);
		} else {
			parseSeats(body, bodyLength, 0, false);
		}

		// The root level uses refreshCallback to build its list.
		LevelInfo levelInfo = new LevelInfo(null, mainMenuListener, refreshCallback, refreshCallback);
		levelInfo.setStrings(getString(R.string.tableview), getString(R.string.tableview));
		notifyNewLevelEnter(this, levelInfo);

		// Restore data left by a reconnect is applied after the root list exists, and any
		// exception during that parse is caught so the table view still opens.
		if (GameConnection.getInstance().isBackToGameReady()) {
			try {
				resumeGame(GameConnection.getInstance().getGameRestoreData());
			} catch (Exception ex) {

			}
		}

		// 手势打开聊天列表，两次聊天至少间隔20秒
		this.mListView.registerGestureAction(4, new TouchGestureHandler.GestureAction() {

			// Gesture 4 opens the chat list for seated users only, and only if at least 20,000 ms
			// have passed since the last chat was sent. The chosen text returns as request code
			// 40.
			@Override
			public void onTouchActionPerformed(MotionEvent e, MotionTracker.MotionSnapshot touchStatus) {
				if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
					GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
				} else {
					long time = System.currentTimeMillis() - PokerTable.getInstance().getLastSendTime();
					if (time >= 20 * 1000) {
						Intent intent = new Intent(TableActivity.this, ChatListActivity.class);
						startActivityForResult(intent, 40);
					} else {
						GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The table is marked closed on every destroy, but seat data is cleared only when the
		// activity is really finishing, not when it is being recreated.
		PokerTable.getInstance().setTableOpened(false);

		if (this.isFinishing()) {
			if (GameConnection.getInstance().getCurrentRoom() != null) {
				GameConnection.getInstance().getCurrentRoom().setTableNum(-1);
				GameConnection.getInstance().getCurrentRoom().setSeatNum(-1);
			}
			PokerTable.getInstance().players = null;
			PokerTable.getInstance().setOwnerSeat(-1);
		}
		// Both timers are cancelled so that a destroyed view cannot send start requests or play
		// countdown sounds.
		turnTimer.cancel();
		startTimer.cancel();
		MahjongSoundManager.stopAllVoices();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = event.getKeyCode();
		// The soft-left key follows the same leave rule as the leave entry: immediate when
		// unseated or not ready, otherwise with a confirm dialog. The event still goes on to the
		// superclass.
		if (action == KeyEvent.KEYCODE_SOFT_LEFT) {
			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1 ||
					!GameConnection.getInstance().getCurrentRoom().isReady()) {
				PokerTable.getInstance().sendLeaveTable();
			} else {
				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra("PromptString", "你确定要离开当前桌子吗？");
				startActivityForResult(intent, 2);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The 0 key opens chat under the same seated check and 20-second throttle as the gesture,
		// with a navigation sound first.
		if (keyCode == KeyEvent.KEYCODE_0) {
			if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == -1) {
				GameConnection.getInstance().speakMessage("请坐下后再使用聊天功能");
			} else {
				long time = System.currentTimeMillis() - PokerTable.getInstance().getLastSendTime();
				if (time >= 20 * 1000) {
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
					Intent intent = new Intent(this, ChatListActivity.class);
					startActivityForResult(intent, 40);
				} else {
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key speaks the pending command while one is waiting. Otherwise a seated
            // non-owner toggles ready: 514 is passed when already ready and 513 when not.
            if (GameConnection.getInstance().checkCommandTimeout()) {
                GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
			} else if(GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1 &&
					GameConnection.getInstance().getCurrentRoom().getSeatNum() !=
					PokerTable.getInstance().getOwnerSeat()){
				if(GameConnection.getInstance().getCurrentRoom().isReady()){
					PokerTable.getInstance().sendReady(514);
				}else{
					PokerTable.getInstance().sendReady(513);
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Background music is ensured on every resume, including the return from PlayingActivity
		// or a dialog.
		MahjongSoundManager.ensureBgMusic(this, 0);
		super.onResume();
	}
}

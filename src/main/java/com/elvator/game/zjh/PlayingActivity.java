/*
 * Runs the table screen for a three-card betting game, driven both by server packets and by the
 * player's choices in a spoken list menu. onPacket sends each notification to a handler by command
 * number. The handler updates the shared PokerTable singleton and the room state from
 * GameConnection, sets promptText and statusText, speaks the change, rebuilds the list, and posts
 * to refreshHandler. refreshHandler refreshes a corner overlay and starts the 40-second turn timer
 * whenever the turn passes to this seat. Player commands go through doAction, and some of them
 * return through onActivityResult before a packet is sent.
 */
package com.elvator.game.zjh;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import app.qualavik.DisabledExchangeItem;
import app.qualavik.MahjongSoundManager;
import app.game.GameConnection;
import app.game.GameController;
import app.gesture.MotionTracker.MotionSnapshot;
import app.gesture.TouchGestureHandler.GestureAction;

import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.game.ChatListActivity;
import com.elvator.game.DTO.Player2;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.enumerate.RoomType;

import game.zhajinhua.Card;
import game.zhajinhua.PokerTable;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.text.MessageFormat;

/**
 * Each packet handler assumes that onCreate has already built turnTimer and the overlay TextView,
 * because the handlers post to refreshHandler, which touches both of them.
 */
public class PlayingActivity extends GameListTouchFormActivity {
	
	/**
	 * Local 40-second turn clock, created in onCreate and restarted each time the turn moves to
	 * this seat; on expiry onTurnTimeout picks an automatic move.
	 */
	private CountDownTimer turnTimer;
	/**
	 * Only created by onReconnected, using the seconds left that the server reports, so it stays
	 * null for a game that was not resumed; cancelTurnTimers checks it for null.
	 */
	private CountDownTimer serverTurnTimer;

	/**
	 * Target seat chosen in confirmCompare and read back when request code 4 returns; it stays -1
	 * until a target has been confirmed.
	 */
	private int compareSeat = -1; // 需要比牌的座位号
	private String promptText = "游戏刚开始，请等待";// 当前提示文字 
	/**
	 * Set by the game-over, discard, compare and pot-limit handlers; once true, doAction refuses
	 * every move.
	 */
	private boolean gameOver = false;
	/**
	 * 悬浮文字提示的内容
	 */
	private String floatingText = null;

	/**
	 * 当前状态信息
	 */
	private String statusText = null;
	
	// 当前行动的座位号
	private int currentTurnSeat = -1;
	
	/**
	 * Built without an explicit looper, so it binds to the looper of the thread that constructs
	 * the activity. Packet handlers post to it so that the overlay and adapter refresh happen in
	 * one place.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateFloatingView();
			// Message 5 comes only from onReconnected, which handles the turn timer itself, so
			// this turn-change check is skipped to avoid also starting the local 40-second timer.
			if (msg.what!=5){
				int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
				int currentSeat = PokerTable.getInstance().getCurrentSeat();
				// currentTurnSeat remembers the last turn seen, so repeated refreshes during the
				// same turn do not restart the timer or repeat the spoken prompt.
				if (currentTurnSeat!=currentSeat){
					currentTurnSeat = currentSeat;
					if (currentSeat==mySeat){
						// 是自己下注
						GameConnection.getInstance().speakTip("轮到你下注，请选择你要进行的操作");
						// Cancelling both timers first ensures that only one countdown runs,
						// whether the previous one was local or came from the server.
						cancelTurnTimers();
						turnTimer.start();
					}
				}
			}
			// The adapter refresh runs for every message, including 5, so each handler's call to
			// refreshItemList becomes visible here.
			mListAdapter.notifyDataSetChanged();
		};
	};
	
	/**
	 * 取消所有的计时器
	 */
	private void cancelTurnTimers(){
		// turnTimer is dereferenced without a null check, so this must not be called before
		// onCreate has assigned it.
		turnTimer.cancel();
		if (serverTurnTimer!=null){
			serverTurnTimer.cancel();
		}
	}
	
	private TextView floatingTextView = null;
	private WindowManager windowManager = null;

	/**
	 * 主列表菜单项监听器
	 */
	AdapterView.OnItemClickListener commandClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Dispatches on the command id stored in the item, not on its position, so the varying
			// number of rows above (observers see fewer commands) does not matter. The header (id
			// 0) and seat rows (ids 10 and up) fall into default and do nothing.
			switch (((CommandItem) mItemList.get(position)).cmdStrId) {
				case 1:
					GameConnection.getInstance().speakTip(promptText);
					break;
				case 2:
					PokerTable.getInstance().sendViewTableCards();
					break;
				case 3:
					PokerTable.getInstance().sendViewChips();
					break;
				case 4:
					doAction(4, false);
					break;
				case 5:
					doAction(5, false);
					break;
				case 6:
					doAction(6, false);
					break;
				case 7:
					doAction(7, false);
					break;
				case 8:
					doAction(8, false);
					break;
				case 9:
					showLeaveDialog(GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.waiting||
							GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.operating?"您正在游戏中，确定要离开游戏么?":"确定要离开游戏么?");
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 主列表刷新监听器
	 */
	ItemListPreparer refreshListListener = new ItemListPreparer() {
		// Used as both preparers of the main level, so the main list is rebuilt by refreshItemList
		// whenever that level is entered or refreshed.
		@Override
		public void doSomethingWithItemList() {
			refreshItemList();
		}
	};

	/**
	 * 显示右下角的悬浮文字
	 */
	private void showFloatingView() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.RGBA_8888;
		// The overlay never takes key or touch input from the list.
		layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// The chained assignment sets both width and height to WRAP_CONTENT.
		layoutParams.width = 
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The flags above make the overlay neither focusable nor touchable, so key and touch input
		// reach the game list beneath it.
		layoutParams.token = null;
		// Places the text in the lower right corner.
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The view uses the application context and is kept in a field so that updateFloatingView
        // can change its text and onDestroy can remove it from the window manager.
        floatingTextView = new TextView(getApplicationContext());
        floatingTextView.setTextSize(20);
        floatingTextView.setTextColor(Color.rgb(104, 104, 255));
        floatingTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        floatingTextView.setText(floatingText);
		windowManager.addView(floatingTextView, layoutParams);
	}
	
	/**
	 * 被踢出玩家表后执行的通知工作
	 */
	private void onKickedFromTable(){
		// Guards against a second teardown if the notice arrives while the activity is already
		// finishing.
		if(this.isFinishing()) {
			return;
		}
		DeviceInfo2.log("Util_", "[ZJH] 收到离桌通知, 退出对局界面(被服务端请出桌子)");
		GameConnection.getInstance().clearCurrentCommand();
		MahjongSoundManager.stopPcmWriter();
		finish();
	}

	/**
	 * 刷新扎金花游戏相关列表
	 */
	private void refreshItemList() {
		// The list is shared across levels; at level 2 it holds compare targets, so the main rows
		// must not overwrite it.
		if (mCurrentLevel != 1) {
			return;
		}
		// The list is rebuilt from scratch each time: a header with id 0, commands with ids 1 to
		// 9, then one row per occupied seat with id seat index plus 10.
		mItemList.clear();

		int roomType = GameConnection.getInstance().getCurrentRoom().getRoomType();
		int lobbyType = GameConnection.getInstance().getCurrentRoom().getLobbyType();

		int pot = RoomType.getRoomTypeById(roomType).getMinMoney(GameType.ZJH);
		if (RoomType.getRoomTypeById(roomType)==RoomType.TEMPORARY_ROOM ||
			RoomType.getRoomTypeById(roomType)==RoomType.PERMANENT_ROOM) {
			if (lobbyType > 0 && lobbyType <= 3) {
				pot = RoomType.getRoomTypeById(roomType).getMinMoney(GameType.ZJH);
			}
		}

		// The cap shown is 200 times the base stake; for example, a base of 100 gives a cap of
		// 20000.
		String tip = MessageFormat.format("底注:{0}点明豆,封顶:{1}点明豆", pot, pot * 200);
		String tableTip;
		if (RoomType.getRoomTypeById(roomType) == RoomType.TEMPORARY_ROOM ) {
			tableTip = roomType + "号临时房间:";
			// For temporary and permanent rooms the table pot is reset to 0 on every refresh,
			// which sends onGameOver into its branch announcing the winner's total.
			PokerTable.getInstance().setPot(0);
			mItemList.add(new DisabledExchangeItem(0, tableTip + GameConnection.getInstance().getCurrentRoom().getRoomName(), tip));
		} else if (RoomType.getRoomTypeById(roomType) == RoomType.PERMANENT_ROOM  ) {
			tableTip = roomType + "号Vip房间:";
			PokerTable.getInstance().setPot(0);		
			mItemList.add(new DisabledExchangeItem(0, tableTip + GameConnection.getInstance().getCurrentRoom().getRoomName(), tip));
		} else {
			// Ordinary tables show the room type name and a 1-based table number, so table index 0
			// appears as table 1.
			tableTip = RoomType.getRoomTypeById(roomType).getName() + (GameConnection.getInstance().getCurrentRoom().getTableNum() + 1) + "号桌子";
			mItemList.add(new DisabledExchangeItem(0, tableTip, tip));
		}

		// 桌子信息及上一次玩家操作
		mItemList.add(new CommandItem(1, "上一次玩家操作"));
		if (GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()!=R.string.lookgame){
			mItemList.add(new CommandItem(2, "查看桌上信息"));
			mItemList.add(new CommandItem(3, "查看我的点明豆"));
			
			mItemList.add(new CommandItem(4, "看牌"));
			mItemList.add(new CommandItem(5, "跟注"));
			mItemList.add(new CommandItem(6, "加注"));
			mItemList.add(new CommandItem(7, "比牌"));
			mItemList.add(new CommandItem(8, "弃牌"));
		}
		mItemList.add(new CommandItem(9, "离开游戏"));

		// Empty seats are skipped, so seat row ids can have gaps; for example, seats 0 and 2
		// occupied give ids 10 and 12.
		for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
			String tab = "";
			if (PokerTable.getInstance().players[i] == null) {
				continue;
			}
			// Observers get only the observing label. Other players get open-or-blind status and
			// play state, and the last action and amount are added only while they are still
			// operating or waiting.
			int state = PokerTable.getInstance().players[i].getZjhPlayingState();
			if (state == R.string.lookgame) {
				tab = "" + getString(R.string.lookgame);
			} else {
				tab = getString(PokerTable.getInstance().players[i].getMingAn()) + ",";
				
				tab += getString(PokerTable.getInstance().players[i].getZjhPlayingState()) + ",";
				
				if (PokerTable.getInstance().players[i].getZjhPlayingState() == R.string.operating 
					|| PokerTable.getInstance().players[i].getZjhPlayingState() == R.string.waiting) {
					tab += getString(PokerTable.getInstance().players[i].getLastAction());
					tab += PokerTable.getInstance().players[i].getLastMoney() + "点明豆";
				}
			}
			String zhuang = "";
			// getHostSeat marks the dealer seat; onDestroy resets it to -1, so no seat matches
			// after teardown.
			if (i == PokerTable.getInstance().getHostSeat()) {
				zhuang = ",庄家";
			}
			// Seat numbers are shown 1-based, so array index 3 is announced as seat 4.
			mItemList.add(new DisabledExchangeItem(i + 10, "座位" + (i + 1) + "(" + PokerTable.getInstance().players[i].getNickname() + zhuang + ")",  tab ));
		}
	}
	
	/**
	 * 玩家思考的时间已超时，如果是跟注则选择跟注，其他则选择弃牌
	 */
	private void onTurnTimeout() {
		// A compare-target menu that is still open is closed first, so the automatic move happens
		// from the main level.
		if (mCurrentLevel>1){
			notifyBackToPreviousLevel(this);
		}
		// An autoFollow value of exactly 7 turns a timeout into a follow; any other value
		// discards.
		if (PokerTable.getInstance().getAutoFollow() == 7){
			GameConnection.getInstance().speakMessage("超时操作，自动跟注");
			doAction(5,true);
			return;
		}
		GameConnection.getInstance().speakMessage("超时操作，自动弃牌");
		doAction(8,true);
	}
	
	/**
	 * 倒计时最后十秒的声音提示
	 */
	private void onCountdownTick(long millisUntilFinished) {
		// Integer division gives the whole seconds left; for example, 9500 ms becomes 9 and plays
		// the nine sound, and 10400 ms becomes 10 and plays an alert plus a spoken warning. Ticks
		// above 10 seconds, and 0, are silent.
		switch ((int) (millisUntilFinished / 1000)) {
		case 1:
			MahjongSoundManager.playResource(this, R.raw.countdown1);
			break;
		case 2:
			MahjongSoundManager.playResource(this, R.raw.countdown2);
			break;
		case 3:
			MahjongSoundManager.playResource(this, R.raw.countdown3);
			break;
		case 4:
			MahjongSoundManager.playResource(this, R.raw.countdown4);
			break;
		case 5:
			MahjongSoundManager.playResource(this, R.raw.countdown5);
			break;
		case 6:
			MahjongSoundManager.playResource(this, R.raw.countdown6);
			break;
		case 7:
			MahjongSoundManager.playResource(this, R.raw.countdown7);
			break;
		case 8:
			MahjongSoundManager.playResource(this, R.raw.countdown8);
			break;
		case 9:
			MahjongSoundManager.playResource(this, R.raw.countdown9);
			break;
		case 10:
			MahjongSoundManager.playAlert(this);
			GameConnection.getInstance().speakMessage("时间还剩10秒");
			break;

		default:
			break;
		}				
	}
	
	/**
	 * 更新浮动文字内容
	 */
	private void updateFloatingView(){
		// The text is rebuilt from statusText and the table values before being shown, so a
		// handler only has to set statusText.
		updateFloatingText();
		floatingTextView.setText(floatingText);
	}

	/**
	 * 按命令号分发服务端的通知包
	 */
	@Override
	public void onPacket(Packet packet) {
		// The base class sees the packet first; unknown command ids do nothing here. Id 629 only
		// speaks a not-your-turn notice.
		super.onPacket(packet);
		switch (packet.cmdId) {
			case 23:
				onSeatDisconnected(packet);
				break;
			case 520:
				onKickedFromTable();
				break;
			case 526:
				onPlayerFollow(packet);
				break;
			case 528:
				onRaiseBet(packet);
				break;
			case 530:
				onPlayerLookCard(packet);
				break;
			case 541:
				onCompareResult(packet);
				break;
			case 543:
				onPlayerDiscard(packet);
				break;
			case 565:
				onGameOver(packet);
				break;
			case 568:
				onPlayerObserve(packet);
				break;
			case 603:
				onReconnected(packet);
				break;
			case 615:
				onPlayerEscaped(packet);
				break;
			case 623:
				onPotReachedLimit(packet);
				break;
			case 625:
				onBetLimitInfo(packet);
				break;
			case 628:
				onCoinInsufficient(packet);
				break;
			case 629:
				GameConnection.getInstance().speakMessage("未轮到你或者游戏未开始，请稍等");
				break;
			case 643:
				onRemainingCoin(packet);
				break;
			case 648:
				onWaitingForBet(packet);
				break;
			default:
				break;
		}
	}

	/**
	 * Reads a fixed layout: two seat bytes at 0 and 1, balance at 2, winnings at 6, three card
	 * bytes at 10 to 12, and a bonus at 13. It then reports the result and closes the screen. Byte
	 * 1 is the seat treated as the winner, and byte 0 is read but not used.
	 */
	public void onGameOver(Packet response565) {
		gameOver = true;
		statusText = "游戏结束";
		// Timers are stopped first so that a pending timeout cannot send an automatic move after
		// the game has ended.
		cancelTurnTimers();
  		DeviceInfo2.log("FINISH", "Game is finished !");
  		byte highestSeat = response565.body[0];
  		byte lowestSeat = response565.body[1];
  		int realCoin = ByteUtil.readIntAt(response565.body, 2);
  		int totalCoin = ByteUtil.readIntAt(response565.body, 6);
  		Card[] maxCards = new Card[3];
  		
		for (int i = 0; i < 3; ++i) {
			// Each card byte is split by four: for example, byte 13 becomes Card(13/4+1, 13%4),
			// which is Card(4, 1).
			maxCards[i] = new Card(response565.body[i + 10] / 4 + 1, response565.body[i + 10] % 4);
		}
  		
  		int second = ByteUtil.readIntAt(response565.body, 13);

		String shape = PokerTable.describeCards(maxCards);
		String shapeType = "" + Card.getHandType(maxCards) + "," + shape;

		// 更新我的点明豆
		GameConnection.getInstance().getCurrentRoom().setCoin(realCoin);

		final StringBuilder promptBuilder = new StringBuilder();
		final StringBuilder speakPromptBuilder = new StringBuilder();
		
		// When another seat won, a positive table pot produces a loss message for that amount, and
		// otherwise the message states the winner's net winnings. The spoken copy carries a [n2]
		// marker before the amount.
		if (lowestSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			if (PokerTable.getInstance().getPot() > 0){
				promptBuilder.append("游戏结束," + (lowestSeat + 1) + "号玩家" + PokerTable.getInstance().getPlayerName(lowestSeat) + "的手牌:" + shapeType + "获胜,您已失败，共失去" + PokerTable.getInstance().getPot() + "点明豆。");
				speakPromptBuilder.append("游戏结束," + (lowestSeat + 1) + "号玩家" + PokerTable.getInstance().getPlayerName(lowestSeat) + "的手牌:" + shapeType + "获胜,您已失败，共失去[n2]" + PokerTable.getInstance().getPot() + "点明豆。");
			}else{
				promptBuilder.append("游戏结束," + (lowestSeat + 1) + "号玩家" + PokerTable.getInstance().getPlayerName(lowestSeat) + "的手牌:" + shapeType + "获胜,去除本金共赢取" + totalCoin + "点明豆。");
				speakPromptBuilder.append("游戏结束," + (lowestSeat + 1) + "号玩家" + PokerTable.getInstance().getPlayerName(lowestSeat) + "的手牌:" + shapeType + "获胜,去除本金共赢取[n2]" + totalCoin + "点明豆。");
			}

		}

		if (lowestSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			MahjongSoundManager.playZjhWin(this);
			promptBuilder.append("游戏结束,恭喜您的手牌:" + shapeType + "获胜,去除本金共赢取" + totalCoin + "点明豆。");
			speakPromptBuilder.append("游戏结束,恭喜您的手牌:" + shapeType + "获胜,去除本金共赢取[n2]" + totalCoin + "点明豆。");
		}
		
		// The bonus sentence is added only when the int at offset 13 is positive.
		if (second > 0) {
			promptBuilder.append("二小时额外奖励" + second + "点明豆。");
			speakPromptBuilder.append("二小时额外奖励" + second + "点明豆。");
		}
		
		SpeakManager.getInstance().resetService();

		// The result dialog is started before finish(), so it shows over the table screen as that
		// screen closes.
		Intent intent = new Intent(this, DialogActivity.class);
		intent.setType("default");
		intent.putExtra("PromptString", promptBuilder + "右滑确定！");
		intent.putExtra("PromptStringForSpeak", speakPromptBuilder + "右滑确定！");
		startActivity(intent);
		finish();
	}
	
	/**
	 * 接收到的包为加注通知，需要通知其他玩家当前的加注数值
	 * @param response528 加注通知包
	 */
  	public void onRaiseBet(Packet response528) {

  		// Layout: byte 0 is the next seat to act, byte 1 is the raiser, 2 to 5 the amount, byte 6
  		// the type, and 7 to 10 the table total.
  		byte farSeat = response528.body[0];
  		byte nearSeat = response528.body[1];
  		int addMoney = ByteUtil.readIntAt(response528.body, 2);
  		byte addType = response528.body[6];
  		int allMoney = ByteUtil.readIntAt(response528.body, 7);
  		
		// The raw amount becomes the new minimum call before any doubling, so the stored minimum
		// stays at the blind rate.
		PokerTable.getInstance().setMinimumCall(addMoney);

		// Type 0 is announced as a raise after looking, and its amount is doubled for display and
		// last-money; for example, 400 is shown as 800.
		if ( addType==0 ){
			addMoney = addMoney * 2;
	  	} 
		PokerTable.getInstance().players[nearSeat].setLastMoney(addMoney);
		PokerTable.getInstance().setCurrentSeat(farSeat);
		PokerTable.getInstance().players[nearSeat].setLastAction(R.string.add);
		PokerTable.getInstance().players[nearSeat].setZjhPlayingState(R.string.waiting);
		PokerTable.getInstance().players[farSeat].setZjhPlayingState(R.string.operating);
		// 需要更新点明豆总数及第几轮,如果近座位是庄家座位,下轮为第2轮
		PokerTable.getInstance().setTotalBet(allMoney);
		// When the raiser is the dealer seat, a betting round has finished and the round counter
		// advances.
		if ( nearSeat == PokerTable.getInstance().getHostSeat()){
			PokerTable.getInstance().incrementRound();
		}
		promptText = (nearSeat+1)+"号玩家"+(addType==0?"看牌":"蒙牌")+"加注到[n2]"+addMoney+"点明豆";
		statusText = (nearSeat+1)+"号玩家"+(addType==0?"看牌":"蒙牌")+"加注到"+addMoney+"点明豆，等待"+(farSeat+1)+"号玩家下注";
		
		playActionSound(nearSeat,6);
		if (farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {// 该轮到我下注
			GameConnection.getInstance().speakMessage((nearSeat+1)+"号玩家"+(addType==0?"看牌":"蒙牌")+"加注到[n2]"+addMoney+"点明豆，轮到您下注");
			statusText = (nearSeat+1)+"号玩家"+(addType==0?"看牌":"蒙牌")+"加注到"+addMoney+"点明豆，轮到您下注";
		} else {
			if (nearSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) GameConnection.getInstance().speakMessage(promptText);
			// Only the raiser's own client subtracts the shown amount from its balance, so a seen
			// raise of 400 reduces the coin by 800.
			if (nearSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {// 是自已的包
				GameConnection.getInstance().getCurrentRoom().setCoin(GameConnection.getInstance().getCurrentRoom().getCoin()
						- addMoney);
				GameConnection.getInstance().speakMessage("加注成功");
				statusText = "您"+(addType==0?"看牌":"蒙牌")+"加注到"+addMoney+"点明豆，等待"+(farSeat+1)+"号玩家下注";
			}
		}
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
	}
  	
  	/**
  	 * 自动弃牌，因为点明豆不足
  	 * @param response628  点明豆不足   
  	 */
  	public void onCoinInsufficient(Packet response628) {  
  		// Reads the new balance from the start of the body. The client only speaks that its own
  		// cards were thrown; it does not refresh the list here.
  		int myCoin = ByteUtil.readInt(response628.body);
  		GameConnection.getInstance().getCurrentRoom().setCoin(myCoin);
		GameConnection.getInstance().speakMessage("点明豆不够，自动弃牌");

	}
  	
  	/**
  	 * 设置当前轮到的玩家座位号，可以是自已
  	 * @param response648  
  	 */
  	public void onWaitingForBet(Packet response648) { 
  		// 设置服务端当前为轮到的座位
  		int nextSeat = response648.body[0];
  		// A single byte gives the seat whose turn it is. The list refresh below then leads
  		// refreshHandler to start the local timer if that seat is this one.
  		PokerTable.getInstance().setCurrentSeat(nextSeat);

		if (nextSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// 轮到自已下注
			promptText = "等待您下注";
			statusText = "等待您下注";
			// For this seat the room-level state is set to operating, while other seats are marked
			// in the players array.
			GameConnection.getInstance().getCurrentRoom().setZjhPlayingState(R.string.operating);
		} else {// 轮到其它玩家下注
			statusText = promptText = "等待" + (nextSeat + 1) + "号玩家下注";
			PokerTable.getInstance().players[nextSeat].setZjhPlayingState(R.string.operating);
		}
		GameConnection.getInstance().speakMessage(promptText);
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
	}
  	
  	/**
  	 * 重新设置玩家剩余的点明豆
  	 * @param response643  
  	 */
  	public void onRemainingCoin(Packet response643) {
  		int myCoin = ByteUtil.readIntAt(response643.body,0);
		// 更新我的点明豆
		GameConnection.getInstance().getCurrentRoom().setCoin(myCoin);
  		GameConnection.getInstance().speakTip("您还剩余[n2]" + myCoin + "点明豆");
  	}
  	
  	/**
  	 * 玩家弃牌通知，由两部份组成，第1部份为弃牌的玩家,第2部份包含当前为轮到的座位号
  	 * @param response543  
  	 */
  	public void onPlayerDiscard(Packet response543) {  
  		// Layout: byte 0 is the seat that discarded, 1 to 4 this client's balance, byte 5 the
  		// game-over flag, and 6 to 9 the amount lost. A byte at 10, if present, gives the next
  		// seat.
  		byte farSeat = response543.body[0];
  		int myCoin = ByteUtil.readIntAt(response543.body, 1);
  		byte gameOverFlag = response543.body[5];// 游戏结束
  		int totalCoin = ByteUtil.readIntAt(response543.body,6);
  		// 设置当前玩家为弃牌标志
		PokerTable.getInstance().players[farSeat].setLastAction(R.string.discard);
		PokerTable.getInstance().players[farSeat].setZjhPlayingState(R.string.discarded);
		if (farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// 我弃了，播放：放弃
			GameConnection.getInstance().getCurrentRoom().setCoin(myCoin);
			PokerTable.getInstance().setLostCoin(totalCoin);
			MahjongSoundManager.playResource(this, R.raw.zjhlose);

		}
		playActionSound(farSeat,8);
		statusText = promptText = (farSeat+1)+"号玩家已弃牌";
		
		// With flag 1 the method returns early, so the list is not rebuilt and no refresh is
		// posted.
		if (gameOverFlag == 1){
			statusText +="游戏结束";
			if ( farSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum() ) GameConnection.getInstance().speakMessage(promptText+"游戏结束");
			if ( farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum() ) GameConnection.getInstance().speakMessage("您已弃牌，游戏结束");
			gameOver = true;
			return;
		}else{
			// A body longer than 10 bytes carries the next seat. A dealer discard then advances
			// the round, just as a dealer follow or raise does.
			if ( response543.bodyLength>10 ){//游戏未结束但有下一轮通知
				if (farSeat == PokerTable.getInstance().getHostSeat()){
					PokerTable.getInstance().incrementRound();
				}
  				byte nextSeat = response543.body[10];
  				// 设置服务端当前为轮到的座位 
  				PokerTable.getInstance().setCurrentSeat(nextSeat);
  		
		  		// The next seat may be empty in the players array, so the state change is guarded.
		  		if ( PokerTable.getInstance().players[nextSeat] != null )
		  			PokerTable.getInstance().players[nextSeat].setZjhPlayingState(R.string.operating);
		  		
		  		statusText +=",等待"+(nextSeat+1)+"号玩家下注";
		  		if (nextSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()){
		  			GameConnection.getInstance().speakMessage((farSeat+1)+"号玩家已弃牌,轮到您下注"); 
		  			statusText = (farSeat+1)+"号玩家已弃牌,轮到您下注";
		  		}else{
		  			if (farSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) GameConnection.getInstance().speakMessage(promptText);
					if (farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()){ 
						GameConnection.getInstance().speakMessage("您已弃牌，请等待游戏结束");
						statusText = "您已弃牌，请等待游戏结束";
					}
		  		}
		  	}else{
				if (farSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) GameConnection.getInstance().speakMessage(promptText);
				if (farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()){ 
					GameConnection.getInstance().speakMessage("您已弃牌，请等待游戏结束");
					statusText = "您已弃牌，请等待游戏结束";
				}
		  	}
		}
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
  	}
  	
  	
  	/**
  	 * 玩家跟注通知
  	 * @param response526  
  	 */
  	public void onPlayerFollow(Packet response526) {  
  		// Layout: byte 0 is the next seat, byte 1 the seat that followed, byte 2 whether it looked
  		// first, and 3 to 6 the table total, which is stored as the total bet.
  		byte farSeat = response526.body[0];
		byte nearSeat = response526.body[1];
		byte followType = response526.body[2];// 0:看牌,其他:蒙牌
		int myCoin = ByteUtil.readIntAt(response526.body, 3);
		
		//更新座位所对应的点明豆
		int tmpAddTotalCoin = PokerTable.getInstance().getMinimumCall();
		// The paid amount is not in the packet; it is taken as the stored minimum call, doubled if
		// the follower has seen cards. For example, a minimum of 300 costs a seen player 600.
		if ( PokerTable.getInstance().players[nearSeat].getMingAn()==R.string.mingpai){
			tmpAddTotalCoin = tmpAddTotalCoin * 2;
		}
		PokerTable.getInstance().players[nearSeat].setLastMoney(tmpAddTotalCoin);
		PokerTable.getInstance().setCurrentSeat(farSeat);
		PokerTable.getInstance().players[nearSeat].setLastAction(R.string.follow);
		PokerTable.getInstance().players[nearSeat].setZjhPlayingState(R.string.waiting);
		PokerTable.getInstance().players[farSeat].setZjhPlayingState(R.string.operating);
		
		// 需要更新点明豆总数及第几轮,如果近座位是庄家座位,下轮为第2轮
		PokerTable.getInstance().setTotalBet(myCoin);
		if ( nearSeat == PokerTable.getInstance().getHostSeat()){
			PokerTable.getInstance().incrementRound();
		}
		promptText = (nearSeat+1)+"号玩家"+(followType==0?"看牌":"蒙牌")+"跟注";
		statusText = (nearSeat+1)+"号玩家"+(followType==0?"看牌":"蒙牌")+"跟注，等待"+(farSeat+1)+"号玩家下注";
		playActionSound(nearSeat,5);
		if (farSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {// 该轮到我下注
			GameConnection.getInstance().speakMessage((nearSeat+1)+"号玩家"+(followType==0?"看牌":"蒙牌")+"跟注，轮到您下注");
			statusText = (nearSeat+1)+"号玩家"+(followType==0?"看牌":"蒙牌")+"跟注，轮到您下注";
		} else {
			if (nearSeat != GameConnection.getInstance().getCurrentRoom().getSeatNum()) GameConnection.getInstance().speakMessage(promptText);
			// Only the follower's own client subtracts the computed amount from its balance.
			if (nearSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {// 是自已的跟注
				// 需要计算更新自已的点明豆
				GameConnection.getInstance().getCurrentRoom().setCoin(GameConnection.getInstance().getCurrentRoom().getCoin() - tmpAddTotalCoin);
				GameConnection.getInstance().speakMessage("跟注成功");
				statusText = "您"+(followType==0?"看牌":"蒙牌")+"跟注，等待"+(farSeat+1)+"号玩家下注";
			}
		}
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
  	}
  	
  	/**
  	 * 玩家进入游戏桌子观察游戏
  	 * @param response568  
  	 */
  	public void onPlayerObserve(Packet response568) {
  		// Only a first byte of 1 carries player data; that data starts at offset 1, whose byte is
  		// also the seat.
  		if (response568.body[0]==0x01){
  			byte seatAt = response568.body[1];
  			// 更新玩家数据
  			PokerTable.getInstance().parsePlayerInfo(response568.body, 1);
  			GameConnection.getInstance().speakMessage((seatAt+1)+"号位有玩家"+PokerTable.getInstance().getPlayerName(seatAt)+"进入桌子观看游戏");
  			// parsePlayerInfo above must fill this seat first, or the state change would hit an
  			// empty slot.
  			PokerTable.getInstance().players[seatAt].setZjhPlayingState(R.string.lookgame);
  			statusText = (seatAt+1)+"号位有玩家"+PokerTable.getInstance().getPlayerName(seatAt)+"进入桌子观看游戏";
  		}
  		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
  	}
	
	/**
	 * 显示我要离开游戏的对话框并通知服务器，点了确定后退出
	 */
	public void showLeaveDialog(String value){
		// Request code 2 comes back to onActivityResult, which sends the leave request and closes
		// the screen only on confirmation.
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("PromptString", value);
		startActivityForResult(intent, 2);
	}
	
  	/**
	 * 通知其他玩家，某玩家掉线了
	 * @param response23  
	 */
	public void onSeatDisconnected(Packet response23) {
		// The seat index is an int at offset 4 and the state a byte at 8. State 1 announces a
		// drop, 3 a return, and other values are silent.
		int seatNum = ByteUtil.readIntAt(response23.body, 4);
		byte state = response23.body[8];
		if(state==1){
			GameConnection.getInstance().speakTip("座位"+(seatNum+1)+"掉线了");
		}else if(state==3){
			GameConnection.getInstance().speakTip("座位"+(seatNum+1)+"返回游戏了");
		}
	}
	
	/**
	 * 游戏中的点明豆已达封顶值，由系统自动开牌并结束  
	 * @param response623  
	 */
	public void onPotReachedLimit(Packet response623) {  
		// The screen is not closed here; the forwarded body goes to the all-cards activity under
		// "cmddata".
		gameOver = true;
		GameConnection.getInstance().speakMessage("桌上点明豆已达封顶值，由系统自动开牌，游戏结束");
		statusText = "桌上点明豆已达封顶值，由系统自动开牌，游戏结束";
		Intent activity = new Intent(this, ALLPlayerCardActivity.class);		
		activity.putExtra("cmddata", response623.body);		
		startActivity(activity);
	}
	
	/**
	 * 某个玩家逃跑了，从桌上移除该玩家
	 * @param response615  
	 */
	public void onPlayerEscaped(Packet response615) { 
  		// 更新其它玩家数据
  		byte seatNum = response615.body[0];
		
  		// An empty seat needs no change. Otherwise the escape is announced only for a seat still
  		// playing, and the seat is then cleared in every case.
  		if ( PokerTable.getInstance().players[seatNum] != null ){
  			if (PokerTable.getInstance().players[seatNum].getZjhPlayingState() == R.string.waiting 
  				|| PokerTable.getInstance().players[seatNum].getZjhPlayingState() == R.string.operating) {
  		  		GameConnection.getInstance().speakMessage((seatNum+1)+"号玩家"+PokerTable.getInstance().getPlayerName(seatNum)+"已逃跑");
  		  		statusText = (seatNum+1)+"号玩家"+PokerTable.getInstance().getPlayerName(seatNum)+"已逃跑";
  			}
  			
	  		PokerTable.getInstance().players[seatNum] = null;
	  		refreshItemList();
			refreshHandler.sendEmptyMessage(1);
  		}
  	}
	
	/**
	 * 玩家选择某一个操作
	 * @param action 
	 * <p>
	 * 4:看牌<br>
	 * 5:跟注<br>
	 * 6:加注<br>
	 * 7:比牌<br>
	 * 8:弃牌<br>
	 * </p>
	 * @param fromTimeout 是否为超时操作
	 */
	public void doAction(int action,boolean fromTimeout){
		// Checks run in order: observer, discarded, lost comparison, game over, then turn. Each
		// refusal is spoken and stops the action.
		int currentSeat = PokerTable.getInstance().getCurrentSeat();
		int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
		
		if ( GameConnection.getInstance().getCurrentRoom().getZjhPlayingState() == R.string.lookgame ){
			GameConnection.getInstance().speakMessage("观看游戏中，不能进行其他操作");
			return;
		}
		if ( GameConnection.getInstance().getCurrentRoom().getZjhPlayingState() == R.string.discarded ){
			GameConnection.getInstance().speakMessage("您已弃牌，不能进行其他操作");
			return;
		}
		if ( GameConnection.getInstance().getCurrentRoom().getZjhPlayingState() == R.string.vs_result ){
			GameConnection.getInstance().speakMessage("您已输掉比牌，不能进行其他操作");
			return;
		}
		if (gameOver) {
			GameConnection.getInstance().speakTip("游戏已经结束，请等待系统计算输赢");
			return;
		}
		// 请等待某某玩家下注，已拿到手牌时可随时看牌
		if ((currentSeat != mySeat)&& !(action==4&&PokerTable.getInstance().getCardBytes()!=null)) {
			// Looking is the only action allowed out of turn, and only once the hand is already
			// held, so it just replays the hand.
			GameConnection.getInstance().speakTip("请等待" + (currentSeat + 1) + "号玩家" + PokerTable.getInstance().getPlayerName(currentSeat) + "下注");
			return;
		}
		Intent intent;
		switch(action){
			// A follow costs the minimum call, doubled for seen cards; with too few coins a
			// discard is sent in its place.
			case 5:// 跟注操作
				//停止转位计时器
				cancelTurnTimers();
				// This compares the base bet, doubled for seen cards, with the coin balance.
				if (GameConnection.getInstance().getCurrentRoom().getCoin() >= (GameConnection.getInstance().getCurrentRoom().getMingAn()==R.string.mingpai ? PokerTable.getInstance().getMinimumCall()*2 : PokerTable.getInstance().getMinimumCall())) {
					PokerTable.getInstance().sendFollow();
				} else {
					GameConnection.getInstance().speakMessage("您的点明豆不够,自动弃牌");
					PokerTable.getInstance().sendDiscard();
				}
				break;
			case 6: // 加注操作
				DeviceInfo2.log("Util_", "getTopMoney():"+PokerTable.getInstance().getScore());
				DeviceInfo2.log("Util_", "getCoin():"+GameConnection.getInstance().getCurrentRoom().getCoin());
							
				// getScore holds the table cap, and a raise is refused once the minimum call
				// reaches 5% of it; for example, with a cap of 20000, a minimum of 1000 or more
				// blocks raising.
				if (PokerTable.getInstance().getMinimumCall() >= (PokerTable.getInstance().getScore() * 0.05)) {
					GameConnection.getInstance().speakMessage("最小跟注已达最大值，不能再加注了");
					return;
				} else {
					boolean myIsTurnOverCard = false;
					if(GameConnection.getInstance().getCurrentRoom().getMingAn()==R.string.mingpai){
						myIsTurnOverCard = true;
					}
					int multiplier = 1;// 如果为明牌,那么加倍
					if (GameConnection.getInstance().getCurrentRoom().getCoin() >= (myIsTurnOverCard ? PokerTable.getInstance().getMinimumCall()*2 : PokerTable.getInstance().getMinimumCall())) {
						if(myIsTurnOverCard)GameConnection.getInstance().speakMessage("明牌加注将会翻倍，请继续");
						if(myIsTurnOverCard)multiplier = 2;// 如果为明牌,那么加倍
						// The selector step is 0.5% of the cap, doubled for seen cards: with a cap
						// of 20000 that is 100, or 200 when seen.
						int raiseStep = (int)(PokerTable.getInstance().getScore() * 0.005 * multiplier); // 增加分数
						int mHostCoin; // 可加注的上限，不超过封顶值的5%
						// The upper bound is the smaller of 5% of the cap and the current balance;
						// for example, a balance of 700 under a 1000 limit gives 700.
						mHostCoin = GameConnection.getInstance().getCurrentRoom().getCoin()>(PokerTable.getInstance().getScore()*0.05)?(int)(PokerTable.getInstance().getScore()*0.05):(int)GameConnection.getInstance().getCurrentRoom().getCoin();
						
						// For a seen player with a minimum of 300, a step of 200 and a bound of
						// 1000, the selector runs from 800 to 2000. Request code 6 comes back to
						// onActivityResult, which halves the chosen value.
						intent = new Intent(getApplication(), SelectorForZJH.class);
						intent.putExtra("Selectors", 1);
						intent.putExtra("NextValueWithLimit", true);
						if (myIsTurnOverCard){
							intent.putExtra("StartValue1", (PokerTable.getInstance().getMinimumCall()*2)+raiseStep);
						}else{
							intent.putExtra("StartValue1", PokerTable.getInstance().getMinimumCall()+raiseStep);
						}
						if (myIsTurnOverCard){
							intent.putExtra("EndValue1", (mHostCoin*2));
						}else{
							intent.putExtra("EndValue1", mHostCoin);
						}
						if (myIsTurnOverCard){
							intent.putExtra("CurrentValue1", (PokerTable.getInstance().getMinimumCall()*2)+raiseStep);
						}else{
							intent.putExtra("CurrentValue1", PokerTable.getInstance().getMinimumCall()+raiseStep);
						}
						intent.putExtra("Increase", raiseStep);
						startActivityForResult(intent, 6);
					} else {
						GameConnection.getInstance().speakMessage("您的点明豆不够,自动弃牌");
						PokerTable.getInstance().sendDiscard();
					}
				}
				break;
			case 7: // 比牌操作
				GameConnection.getInstance().speakMessage("比牌需要付出两倍的底注");
				// The comparison level lists other seats that are still operating or waiting, with
				// the seat index as item id, and adds a cancel item with id 17 that no seat index
				// can collide with.
				ItemListPreparer comparePreparer = new ItemListPreparer() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						for (int i = 0; i < PokerTable.getInstance().players.length; i++) {
							if (i == GameConnection.getInstance().getCurrentRoom().getSeatNum())
								continue;
							Player2 player = PokerTable.getInstance().players[i];
							if (player != null && (player.getZjhPlayingState() == R.string.operating || player.getZjhPlayingState() == R.string.waiting)) {
								String zhuang = "";
								String tab = getString(player.getMingAn()) + ",";
								tab += getString(player.getZjhPlayingState()) + ",";
								tab += getString(player.getLastAction());
								tab += player.getLastMoney() + "点明豆";
								if (i == PokerTable.getInstance().getHostSeat()) {
									zhuang = ",庄家";
								}
								mItemList.add(new DisabledExchangeItem(i, "座位" + (i + 1) + "(" + player.getNickname() + zhuang + ")", tab));
							}
						}
						// 添加取消按钮
						mItemList.add(new CommandItem(17, "取消比牌"));
					}
				};
					
				// The same preparer both builds and refreshes the level; compareClickListener
				// handles its clicks.
				LevelInfo compareLevel = new LevelInfo(null, compareClickListener, comparePreparer, comparePreparer);
				compareLevel.setStrings(getString(R.string.vscardview), getString(R.string.vscardview));
				notifyNewLevelEnter(this, compareLevel);
				break;
			case 8: // 弃牌操作
				// A timeout discards at once, while a manual discard first asks for confirmation
				// through request code 3.
				if (fromTimeout){
					//停止转位计时器
					cancelTurnTimers(); 
					PokerTable.getInstance().sendDiscard();
				}else{
					intent = new Intent(this, DialogActivity.class);
					intent.putExtra("PromptString", "您确定要弃牌吗？");
					startActivityForResult(intent, 3);
				}
				break;
			case 4: // 看牌按钮
				// Without held cards a request is sent and onPlayerLookCard stores the reply; with
				// held cards they are only shown again. A sex value of 0 picks the male voice.
				if (PokerTable.getInstance().getCardBytes()==null){
					PokerTable.getInstance().sendShowCards();
				}else{
					boolean maleVoice = false;
					if(GameConnection.getInstance().getCurrentRoom().getSex()==0)maleVoice = true;
					PokerTable.getInstance().showResult(getApplication(), maleVoice);
				}
				break;
		}
	}
	
	/**
	 * 从服务端接收包含最小跟注及封顶值的通知包  
	 * @param response625  
	 */
	public void onBetLimitInfo(Packet response625) {  
		// Reads three ints at 0, 4 and 8, and the number of remaining players from byte 12, and
		// only speaks them without storing them.
		int minFollowMoney = ByteUtil.readIntAt(response625.body, 0); 
		int totalMoney = ByteUtil.readIntAt(response625.body, 4); 
		int tableTopMoney = ByteUtil.readIntAt(response625.body, 8);
		byte playerLeft = response625.body[12]; 
		
		
		int tmpMinFollowMoney = minFollowMoney;// 当前最小跟注
		
		// Any state other than blind counts as seen, so the spoken minimum is doubled.
		if(GameConnection.getInstance().getCurrentRoom().getMingAn() != R.string.anpai)// 如果为明牌,那么增加一倍
			tmpMinFollowMoney*=2;
		
		GameConnection.getInstance().speakTip("当前最小跟注[n2]："+tmpMinFollowMoney + "点明豆，当前所有跟注[n2]："+totalMoney + "点明豆，当前桌上封顶值[n2]：" + tableTopMoney + "点明豆." + "当前游戏中还剩余" +playerLeft+ "名玩家");
	}
	
	/**
	 * 重新连接游戏后恢复桌上的状态
	 * @param response603  
	 */
	public void onReconnected(Packet response603) {  
		// 取消倒计时
		cancelTurnTimers();
		
		// 初始玩家队列
		PokerTable.getInstance().players = new Player2[GameController.getPlaysOnTable()];
		
  		// The players array was already replaced with an empty one of table size, so even a
  		// rejected reply leaves no seats. Byte 0 must be 0 and byte 1 must be 1 to continue.
  		byte opcode = response603.body[0];
  		byte success = response603.body[1];
		if (opcode != 0 || success != 1) {
			return;
		}
  		byte reConnected = response603.body[2]; // 1为连接成功
  		if (reConnected == 1) {
  			GameConnection.getInstance().speakMessage("重新连接游戏成功！");
  			int playerCount = response603.body[3];
  			// 获取游戏状态 
  			PokerTable.getInstance().setGameMode(response603.body[4]);
  			// 设置庄家的座位号
  			PokerTable.getInstance().setHostSeat(response603.body[5]);
  			// 当前最小跟注
  			PokerTable.getInstance().setMinimumCall(ByteUtil.readIntAt(response603.body, 6));
  			// Player records start at offset 10, after the count, mode, dealer seat and the 4-byte
  			// minimum call; each step continues from the offset parsePlayerInfo returns.
  			int offset = 10;
			for (int i = 0; i < playerCount; ++i) {
				// 获取玩家的座位
				byte seat = response603.body[offset];
				// The seat byte is read before parsing because the record starts with it, and
				// parsePlayerInfo moves the offset past the whole record.
				offset = PokerTable.getInstance().parsePlayerInfo(response603.body, offset);
				// 准备状态
				if (PokerTable.getInstance().players[seat].isReady()) {
					// 明牌或暗牌
					byte mingAn = response603.body[offset++];
					// Ready players carry 7 extra bytes: the open flag, where 0 means seen, a
					// 4-byte last amount, an action byte and a state byte. Unready players are
					// made observers with no extra bytes.
					PokerTable.getInstance().players[seat].setMingAn(mingAn == 0x00 ? R.string.mingpai : R.string.anpai);
					int lastMoney = ByteUtil.readIntAt(response603.body, offset);
					offset += 4;
					PokerTable.getInstance().players[seat].setLastMoney(lastMoney);
					
					// 上一次的操作是啥？
					int lastAction = R.string.base;
					// 0为加注,1为跟注,2为弃牌,3为比牌
					byte lastAcionOP = response603.body[offset];
					// Unknown action codes keep the base-bet label, and unknown state codes below
					// keep the discarded state.
					switch (lastAcionOP) {
						case 0:lastAction=R.string.add;   break;
						case 1: lastAction = R.string.follow; break;
						case 2: lastAction = R.string.discard; break;
						case 3: lastAction = R.string.vs_cards; break;
						default:   break;
					}
					offset++;
					PokerTable.getInstance().players[seat].setLastAction(lastAction);
					
					int lastZjhPlayingState = R.string.discarded;
					/*0为观察游戏,1为等待下注，2为当前下注*/
					DeviceInfo2.log("util_", "座位号:"+seat+",当前的状态值:"+response603.body[offset]);
					switch (response603.body[offset]) {
						case 0: lastZjhPlayingState = R.string.lookgame; break;
						case 1: lastZjhPlayingState = R.string.waiting; break;
						case 2:
							lastZjhPlayingState = R.string.operating;
							PokerTable.getInstance().setCurrentSeat(seat);// 设置当前轮到的座位为正在进行下注的座位
							break;
						default:
							break;
  					}
					offset++;
					PokerTable.getInstance().players[seat].setZjhPlayingState(lastZjhPlayingState);
				} else {
					PokerTable.getInstance().players[seat].setZjhPlayingState(R.string.lookgame);
				}
			}
			// 设置桌上点明豆
			 int totalBet = ByteUtil.readIntAt(response603.body, offset);
  		  	 // After the players come the table total and the cap, each 4 bytes; the cap becomes
  		  	 // the score used for the raise limits.
  		  	 offset+=4;
  		  	 PokerTable.getInstance().setTotalBet(totalBet);
			// 设置封顶值
  		  	 int topCoin = ByteUtil.readIntAt(response603.body, offset);
  		  	 offset+=4;
  		  	 PokerTable.getInstance().setScore(topCoin);
			refreshItemList();
			// Message 5 refreshes the view but skips the turn check. currentTurnSeat is set
			// directly below, so later refreshes in the same turn do not start the local 40-second
			// timer.
			refreshHandler.sendEmptyMessage(5);
			int mySeat = GameConnection.getInstance().getCurrentRoom().getSeatNum();
			currentTurnSeat = PokerTable.getInstance().getCurrentSeat();
			if (currentTurnSeat==mySeat){
				// A single trailing byte holds the seconds left for this seat. If it is missing or
				// not positive, the turn is treated as expired at once.
				if (response603.body.length==offset+1&&response603.body[offset]>0){
					// 当前轮到我下注
					GameConnection.getInstance().speakTip("轮到你下注，请选择你要进行的操作");
		  			// The byte counts whole seconds; for example, 25 gives a 25000 ms countdown
		  			// with the same tick sounds as the local timer.
		  			int totalSeconds = response603.body[offset] * 1000;
		  			serverTurnTimer = new CountDownTimer(totalSeconds, 1000) {
							@Override
							public void onFinish() {
								onTurnTimeout();
							}
							@Override
							public void onTick(long millisUntilFinished) {
								onCountdownTick(millisUntilFinished);
							}
		  			};
		  			// 启动倒计时
		  			serverTurnTimer.start();
				}else{
					onTurnTimeout();
				}
			}
		} else {
			GameConnection.getInstance().speakMessage("游戏已结束");
			finish();
		}
  	}
  	
  	/**
  	 * 更新悬浮文字内容
  	 */
	public void updateFloatingText() {
		// The minimum call is doubled unless this seat is blind, matching the cost check in
		// doAction.
		floatingText = statusText + "\n" + "所有点明豆:" + PokerTable.getInstance().getTotalBet() + "\n"
				+"最小跟注:"+(GameConnection.getInstance().getCurrentRoom().getMingAn() == R.string.anpai?PokerTable.getInstance().getMinimumCall():PokerTable.getInstance().getMinimumCall()*2)+"\n"
				+ "封顶点明豆:" + PokerTable.getInstance().getScore();
	}
	
	/**
	 * 玩家看牌通知
	 * @param response530
	 */
	public void onPlayerLookCard(Packet response530) {
		// A 1-byte body names another seat that looked. A longer body carries this seat's three
		// card bytes.
		if (response530.bodyLength==1){
			byte seat = response530.body[0];
			//播放声音	
			playActionSound(seat,4);
			GameConnection.getInstance().speakMessage((seat+1)+"号玩家正在看牌");
			PokerTable.getInstance().players[seat].setMingAn(R.string.mingpai);
			statusText = (seat+1)+"号玩家正在看牌";
		} else { // 这是看自已的牌
			statusText = "您正在看牌";
			playActionSound(GameConnection.getInstance().getCurrentRoom().getSeatNum(),4);
			byte[] srcCards = new byte[3];
			// Storing the cards lets a later look command replay the hand out of turn without
			// asking the server again.
			System.arraycopy(response530.body, 0, srcCards, 0, 3); // 复制手牌
			PokerTable.getInstance().setCardBytes(srcCards);
			
			boolean maleVoice = false;
			if(GameConnection.getInstance().getCurrentRoom().getSex()==0)maleVoice = true;
			PokerTable.getInstance().showResult(getApplication(), maleVoice);
			
			PokerTable.getInstance().players[GameConnection.getInstance().getCurrentRoom().getSeatNum()].setMingAn(R.string.mingpai);
			MahjongSoundManager.setBgMusicResource(this,2);
		}
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
	}

	/**
	 * 根据玩家的性别及当前动作，文字播放出动作声音
	 * @param seat 座位号
	 * @param action 动作类型  
	 */
	public void playActionSound(int seat, int action) {
		// 男生或女生
		int sex = PokerTable.getInstance().players[seat].getSex();
		// A sex value of 1 selects the female sound set, and any other value the male set. Action
		// codes match doAction, with 16 for a lost comparison; other codes play nothing.
		switch (action) {
			case 4:// 看牌
                    if (sex == 1) {
                        MahjongSoundManager.playGlook(this);
                    } else {
                        MahjongSoundManager.playBlook(this);
                    }
				break;
			case 5:// 跟注
                    if (sex == 1) {
                        MahjongSoundManager.playGcall2(this);
                    } else {
                        MahjongSoundManager.playBcall2(this);
                    }
				break;
			case 6:// 加注
				if (sex == 1) {
					MahjongSoundManager.playGadd(this);
				} else {
					MahjongSoundManager.playBadd(this);
				}
				break;
			case 7:// 比牌
                    if (sex == 1) {
                        MahjongSoundManager.playGpk(this);
                    } else {
                        MahjongSoundManager.playBpk(this);
                    }
				break;
			case 8:// 弃牌
                    if (sex == 1) {
                        MahjongSoundManager.playGquit1(this);
                    } else {
                        MahjongSoundManager.playBquit1(this);
                    }
				break;
			case 16:// 比牌输了
                    if (sex == 1) {
                        MahjongSoundManager.playGloss(this);
                    } else {
                        MahjongSoundManager.playBloss(this);
                    }
				break;
		}
	}
	
	/**
	 * 比牌菜单项监听器
	 */
	AdapterView.OnItemClickListener compareClickListener = new AdapterView.OnItemClickListener() {
		// The item at the clicked position is cast to CommandItem to read its id: 17 returns to
		// the main level, and any other id is treated as a seat index.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 区分是取消按钮，还是比牌菜单
			if (((CommandItem) mItemList.get(position)).cmdStrId == 17) {
				GameConnection.getInstance().speakTip("已取消");
				notifyBackToPreviousLevel(PlayingActivity.this);
			} else {
				// 要采取哪位玩家比牌
				confirmCompare(((CommandItem) mItemList.get(position)).cmdStrId);
			}
		}
	};
	
	/**
	 * 开始比牌操作确认
	 */
	public void confirmCompare(int seat){
		// Empty seats are ignored silently, and observers or players who discarded are refused
		// with a spoken reason; otherwise the seat is stored before the confirmation dialog opens.
		String promptString = "确定要与" + (seat + 1) + "号位玩家比牌吗？";
		if (PokerTable.getInstance().players[seat] == null) {
			return;
		}
		if (PokerTable.getInstance().players[seat].getZjhPlayingState() == R.string.lookgame) {// 弃牌或观察游戏不能比
			GameConnection.getInstance().speakTip("玩家正在观看游戏，不能与其比牌");
			return;
		}
		if (PokerTable.getInstance().players[seat].getZjhPlayingState() == R.string.discarded) {// 弃牌或观察游戏不能比
			GameConnection.getInstance().speakTip("玩家已经弃牌，不能与其比牌");
			return;
		}
		this.compareSeat = seat;

		Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
		intent.putExtra("PromptString", promptString);
		startActivityForResult(intent, 4);
	}
	
	/**
	 * 比牌结果通知
	 * @param response541
	 */
	public void onCompareResult(Packet response541) {
		// Layout: byte 0 is the next seat, 1 the challenger, 2 the target, 3 the loser flag, 4 to
		// 7 the new minimum, byte 8 the game-over flag, 9 to 12 the amount lost, and 13 to 16 the
		// table total.
		byte nextSeat = response541.body[0];
		byte leftSeat = response541.body[1];
		byte rightSeat = response541.body[2];
		byte lose = response541.body[3];
		int zhuzhuMoney = ByteUtil.readIntAt(response541.body, 4);
		byte gameOver = response541.body[8];
		int mainZhuMoney = ByteUtil.readIntAt(response541.body, 9);
		int topMoney = ByteUtil.readIntAt(response541.body, 13);
		
		// The local gameOver shadows the field, so the field is set through this.gameOver below.
		PokerTable.getInstance().setMinimumCall(zhuzhuMoney);
		PokerTable.getInstance().setCurrentSeat(nextSeat);
		
		// 设置比牌的动作
		PokerTable.getInstance().players[leftSeat].setLastAction(R.string.vs_cards);
		PokerTable.getInstance().players[rightSeat].setLastAction(R.string.vs_cards);
		
		// Flag 0 marks the challenger as the loser. Flag 1 marks the target as the loser and puts
		// the challenger back to waiting.
		PokerTable.getInstance().players[(lose==0?leftSeat:rightSeat)].setZjhPlayingState(R.string.vs_result);
		if (lose == 1){
			PokerTable.getInstance().players[leftSeat].setZjhPlayingState(R.string.waiting);
  		}
		
		// 需要更新点明豆总数及第几轮,如果近座位是庄家座位,下轮为第2轮
		PokerTable.getInstance().setTotalBet(topMoney);
		if ( leftSeat == PokerTable.getInstance().getHostSeat()){
			PokerTable.getInstance().incrementRound();
		}
  		
		if (gameOver==1){
			this.gameOver = true;
		}else{
			PokerTable.getInstance().players[nextSeat].setZjhPlayingState(R.string.operating);
		}
  		
		// 如果需要播放的声音
		if (GameConnection.getInstance().getCurrentRoom().getSeatNum() == (lose == 1 ? rightSeat : leftSeat)) {// 自已输了
			// This seat is treated as the loser when it is the target under flag 1 or the
			// challenger under flag 0, matching the state change above.
			playActionSound(GameConnection.getInstance().getCurrentRoom().getSeatNum(),16);
			PokerTable.getInstance().setLostCoin(mainZhuMoney);
		}else{
			playActionSound(leftSeat,7);
		}
		String nextPlayerSpeakString = gameOver!=1?",轮到您下注":",游戏结束";
		String win = "失败";
		if (leftSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// The challenger pays twice the minimum just stored; for example, a new minimum of 300
			// takes 600 from this balance.
			GameConnection.getInstance().getCurrentRoom().setCoin(GameConnection.getInstance().getCurrentRoom().getCoin() - PokerTable.getInstance().getMinimumCall() * 2);
			promptText = "您与" + (rightSeat + 1) + "号玩家比牌,您已" + (lose != 0 ? "胜利" : win)+(gameOver==1?",游戏结束":"");
			if ( lose == 0 ){//您输了
				MahjongSoundManager.playResource(this, R.raw.zjhlose);
			}
		} else if (rightSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()&&(nextSeat ==rightSeat)) {
			// This branch covers a target that also acts next, so its message adds the turn
			// prompt.
			promptText = (leftSeat + 1) + "号玩家与您比牌,您已"+(lose != 1 ? "胜利" : win)+(gameOver!=1?nextPlayerSpeakString:",游戏结束");
			if ( lose == 1 ){//您输了
				MahjongSoundManager.playResource(this, R.raw.zjhlose);
			}
		} else if (rightSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum()){
			promptText = (leftSeat + 1) + "号玩家与您比牌,您已"+(lose != 1 ? "胜利" : win)+(gameOver==1?",游戏结束":"");
			if ( lose == 1 ){//您输了
				MahjongSoundManager.playResource(this, R.raw.zjhlose);
			}
		} else if ( nextSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum() ){//轮到您下注
			promptText = (leftSeat + 1) + "号玩家与" + (rightSeat + 1) + "号玩家比牌,已"+(lose != 0 ? "胜利" : win)+(gameOver!=1?nextPlayerSpeakString:",游戏结束");
		} else {//等待别的玩家操作
			promptText = (leftSeat + 1) + "号玩家与" + (rightSeat + 1) + "号玩家比牌,已"+(lose != 0 ? "胜利" : win)+(gameOver==1?",游戏结束":"");
		}
		GameConnection.getInstance().speakMessage(promptText);
		statusText = promptText;
		// The separate spoken turn prompt follows the result text whenever this seat acts next.
		if ( nextSeat == GameConnection.getInstance().getCurrentRoom().getSeatNum() ){
			GameConnection.getInstance().speakMessage("等待您下注");
		}
		refreshItemList();
		refreshHandler.sendEmptyMessage(1);
	}
	
	
	/**
	 * 处理确认对话框、加注选择及聊天界面的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code matches the place that started the activity: 2 leave, 3 discard, 4
		// compare, 6 raise, and 40 chat.
		switch (requestCode) {
			case 3:// 玩家确定要弃牌吗?
				if (resultCode==DialogActivity.RESULT_OK){
					cancelTurnTimers();// 停止转位计时器
					PokerTable.getInstance().sendDiscard();
				}
				break;
			case 40:// 聊天
				// Chat text is sent with this client's table and seat through sendCreateRoom.
				if (resultCode == RESULT_OK && data != null) {
					String chatContent = data.getStringExtra("ChatContent");
					PokerTable.getInstance().sendCreateRoom(GameConnection.getInstance().getCurrentRoom().getTableNum(), GameConnection.getInstance().getCurrentRoom().getSeatNum(),chatContent);
				}
				break;
			case 2:// 玩家选择离开桌子
				if (resultCode==DialogActivity.RESULT_OK){
					PokerTable.getInstance().sendLeaveTable();
					finish();
				}
				break;
			case 4:// 玩家进行比牌操作
				if (resultCode==DialogActivity.RESULT_OK){
					cancelTurnTimers();// 停止转位计时器
					// The compare packet carries only the stored target seat and is sent only
					// while this client has a seat.
					if (GameConnection.getInstance().getCurrentRoom().getSeatNum() != -1){
						GameController.sendPacket(new Packet(0x021c, (byte)compareSeat));
						notifyBackToPreviousLevel(PlayingActivity.this);
					}
				}
				break;
			case 6:// 玩家选择加注
				if (resultCode == RESULT_OK) {
					int raiseVal = data.getIntExtra("SelectResult1", PokerTable.getInstance().getMinimumCall());
					boolean myIsTurnOverCard = false;// 是否为明牌的标志,
					if(GameConnection.getInstance().getCurrentRoom().getMingAn() == R.string.mingpai)myIsTurnOverCard=true;
					// The selector showed doubled values for seen players, so the value is halved
					// back; for example, 800 is sent as 400.
					if (myIsTurnOverCard){
						raiseVal = raiseVal/2;
					}
					PokerTable.getInstance().sendRaise(raiseVal);
					cancelTurnTimers();// 停止转位计时器
				}
				break;
		}
	}
	
	/**
	 * 监听返回按键事件
	 */
	@Override
	public void onBackPressed() {
		// 如果不在主列表，返回上一级
		if (mCurrentLevel > 1) {
			// Levels below the main list go back one level; the main list asks for leave
			// confirmation, with a stronger warning while playing.
			notifyBackToPreviousLevel(this);
		} else {
			// 在主列表按返回键，提示离开或继续
			showLeaveDialog(GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.waiting||
					GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.operating?"您正在游戏中，确定要离开游戏么?":"确定要离开游戏么?");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DeviceInfo2.log("OnCreat", "PlayingActivity is created !");

		super.onCreate(savedInstanceState);

		// The screen is locked to portrait and kept on for the whole game.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 设置比赛中的背景音乐
		MahjongSoundManager.setBgMusicResource(this, 1);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		gameOver = false;
		statusText = "游戏开始";
		// These table flags are cleared again in onDestroy, because PokerTable is shared and
		// outlives this activity.
		PokerTable.getInstance().setInTable(true);
		PokerTable.getInstance().setGameStarted(true);

		// 监听播放声音
		PokerTable.getInstance().setAutoPlay(true);
		
		// 创建一个40秒倒计时
		turnTimer = new CountDownTimer(40000, 1000) {
			// The timer must exist before any refresh or cancelTurnTimers call, since both use it
			// without a null check.
			@Override
			public void onFinish() {
				onTurnTimeout();
			}
			@SuppressLint("ShowToast")
			@Override
			public void onTick(long millisUntilFinished) {
				onCountdownTick(millisUntilFinished);
			}
		};
		
		LevelInfo levelInfo = new LevelInfo(null, commandClickListener, refreshListListener, refreshListListener);
		levelInfo.setStrings(getString(R.string.playview), getString(R.string.playview));
		// 如果是轮到我自已下注，启动计时器
		if (PokerTable.getInstance().getCurrentSeat() == GameConnection.getInstance().getCurrentRoom().getSeatNum()) {
			// The first turn is checked here because refreshHandler only reacts when the turn
			// changes, and currentTurnSeat starts at -1.
			turnTimer.start();
			GameConnection.getInstance().speakMessage("游戏界面,等待您下注，请选择您要进行的操作");
			statusText += ",等待您下注";
		} else {
			GameConnection.getInstance().speakMessage("请等待" + (PokerTable.getInstance().getCurrentSeat() + 1) + "号玩家下注");
			statusText += "等待" + (PokerTable.getInstance().getCurrentSeat() + 1) + "号玩家下注";
		}
		// The main level is entered first, then the overlay text is built before the overlay view
		// is created, so the overlay never shows empty.
		notifyNewLevelEnter(this, levelInfo);
		updateFloatingText();
		showFloatingView();
		// Gesture 4 opens chat, but only when at least 20 seconds have passed since
		// getLastSendTime.
		mListView.setGestureAction(4, new GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event,
					MotionSnapshot snapshot) {
				if (System.currentTimeMillis() - PokerTable.getInstance().getLastSendTime() >= 20000L) {
					Intent intent = new Intent(PlayingActivity.this,
							ChatListActivity.class);
					PlayingActivity.this.startActivityForResult(intent, 40);
				} else {
					GameConnection.getInstance().speakMessage(
							"请不要连续使用聊天功能，请稍后再试");
				}
			}
		});		
	}

	@Override
	public void onDestroy() {
		// Resets the shared table singleton so the next game starts with no dealer, cards, turn,
		// loss, or pot, and in round 1.
		PokerTable.getInstance().setHostSeat(-1);
		PokerTable.getInstance().setCardBytes(null);
		// 当前没有轮到的座位
		PokerTable.getInstance().setCurrentSeat(-1);
		// 输掉的点明豆清零
		PokerTable.getInstance().setLostCoin(0);
		// 第一轮
		PokerTable.getInstance().setRound(1);
		// 设置点明豆为0
		PokerTable.getInstance().setTotalBet(0);
		
		PokerTable.getInstance().setInTable(false);
		PokerTable.getInstance().setGameStarted(false);
		PokerTable.getInstance().setPlayingActivityStarted(false);

		PokerTable.getInstance().setAutoPlay(false);
		
		// 结束所有的计时器
		cancelTurnTimers();
		// 如果浮动窗口已经显示，释放
		if (floatingTextView != null) {
			// The overlay is removed only if it was added, and windowManager is always set along
			// with it in showFloatingView.
			windowManager.removeView(floatingTextView);
		}
		
		// 释放播放器
		MahjongSoundManager.releaseMedia();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The soft-left key opens the leave dialog, and the event is still passed on to the base
		// class.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT)) {
			// 提示确定要离开游戏
			showLeaveDialog(GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.waiting||
							GameConnection.getInstance().getCurrentRoom().getZjhPlayingState()==R.string.operating?"您正在游戏中，确定要离开游戏么?":"确定要离开游戏么?");
		}
		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key 0 opens chat with the same 20-second limit as the gesture, and plays a navigation
		// effect first.
		if ((keyCode == KeyEvent.KEYCODE_0))
		{
			if (System.currentTimeMillis() - PokerTable.getInstance().getLastSendTime() >= 20000L)
			{
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
				Intent intent = new Intent(this,ChatListActivity.class);
				this.startActivityForResult(intent, 40);
			}
			else
			{
				GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}

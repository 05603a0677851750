/*
 * Runs the table screen of a four-seat mahjong game for a spoken list interface. It keeps local
 * copies of the hand, the discards, melds and flowers of each seat, and the turn, claim and
 * trustee state. From that state it rebuilds a list of spoken command items, and it turns item
 * clicks, keys and gestures into controller requests. Server packets enter through onPacket, which
 * dispatches by command id to parser methods; the game-event packets read their fields from byte
 * 4. Each handler updates the shared fields, then calls itemRefresher.doSomethingWithItemList()
 * and posts uiHandler message 1 to redraw. A CountDownTimer covers the player's own turn, claim or
 * suit window, and reconnects are rebuilt wholesale from a status query by onRestoreGame.
 */
package com.elvator.game.mahjong;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvator.common.AppContextHolder;
import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.game.ChatListActivity;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;
import com.elvator.game.DTO.Player2;
import com.elvator.game.enumerate.GameType;

import app.qualavik.DisabledExchangeItem;
import app.qualavik.GameAudioGate;
import app.qualavik.MahjongSoundManager;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;

import app.mahjong.game.MahjongGameController;
import app.mahjong.game.MahjongTileNames;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements GameAudioGate.GameCallback so the audio gate can call onTimeout and onReset; the
 * callback is registered in onCreate and cleared in onDestroy, so it only fires while this screen
 * exists.
 */
public class MJGameActivity extends GameListTouchFormActivity implements GameAudioGate.GameCallback {

	// 列表命令项 id
	private static final int ID_FLOWERS = 103;
	/**
	 * Command ids for list items. Clicks are routed by comparing CommandItem.cmdStrId against
	 * these, so each must stay distinct from the hand ranges below and from the literal ids 100,
	 * 101 and 102 that the click handler also tests.
	 */
	private static final int ID_SUMMARY = 104;
	private static final int ID_MELD_DETAIL = 105;
	private static final int ID_BONUS_TILE = 106;
	private static final int ID_CHOW = 110;
	private static final int ID_PUNG = 111;
	private static final int ID_KONG = 112;
	private static final int ID_HU = 113;
	private static final int ID_PASS = 114;
	private static final int ID_CANCEL_TRUSTEE = 115;
	private static final int ID_MS_WAN = 116;
	private static final int ID_MS_TIAO = 117;
	private static final int ID_MS_TONG = 118;
	private static final int ID_TRUSTEE = 119;
	/**
	 * Chow combination items take ids 130 upward, one per entry in chowCombos; the parser accepts
	 * at most 16 combos, so the highest is 145, still below ID_HAND_TITLE.
	 */
	private static final int ID_CHOW_COMBO_BASE = 130;
	private static final int ID_HAND_TITLE = 200;
	/**
	 * Hand tiles are listed as 201+i while the player may discard and as 301+i otherwise. The
	 * click handler maps 3xx ids back with id - 301 to speak a prompt, and 2xx ids with id - 201
	 * to discard. Example: the third sorted tile is 203 on the player's turn and 303 otherwise.
	 */
	private static final int ID_HAND_TILE_BASE = 201;
	private static final int ID_HAND_ACTION_BASE = 301;
	/**
	 * The wall-count footer. Its id is above 300, so a click on it enters the hand-tile branch,
	 * where 999 - 301 = 698 is out of range for any hand and nothing happens.
	 */
	private static final int ID_HEADER = 999;

	/**
	 * Static so other screens can read it; set to true when the exit dialog opens or the exit is
	 * confirmed, and back to false in onCreate or when the exit dialog is declined.
	 */
	public static boolean exiting;

	/**
	 * Own concealed tiles. They are re-sorted with MahjongTileNames.sortedCopy after start,
	 * restore and each draw, and removeTile keeps that order, so list positions and
	 * pendingHandIndex refer to the same sorted indexes.
	 */
	private byte[] hand = new byte[0];
	/**
	 * Per-seat discards indexed by absolute seat 0..3, recreated by onGameStart and onRestoreGame;
	 * only the last entry of each list is shown in the floating overlay.
	 */
	private List<Byte>[] discards;
	/**
	 * Per-seat exposed melds, each a byte array of three or four tiles. A four-tile array of all
	 * -1 is a concealed-kong placeholder, and hiddenKongFlags[seat] is resized alongside so index
	 * j of both refers to the same meld.
	 */
	private List<byte[]>[] melds;
	private List<Byte>[] flowers; // 花牌: flowers[seat] = 花牌列表
	/**
	 * Absolute seat of this player, -1 until a 713 or 624 packet sets it; getSeatRelation returns
	 * an empty string while it is negative.
	 */
	private int mySeat = -1;
	private int dealerSeat = -1;
	/**
	 * Seat whose move the UI shows; -1 when none is known, for example during this player's claim
	 * query, before Sichuan suit selection ends, or after a continuing round result.
	 */
	private int currentTurn = -1;
	private boolean afterDiscard = false; // true=有人打牌后，false=摸牌或鸣牌后
	/**
	 * Tiles left in the wall, from two bytes in 713 and 714 and from a four-byte int in 624; shown
	 * in the list footer.
	 */
	private int wallCount = 0;

	// 待响应状态
	private byte discardTile = -1;
	private int lastKongTile = -1;  // 本地最后一次杠牌的牌值（用于还原暗杠占位）
	/**
	 * Seat whose discard is being claimed, copied from lastDiscardSeat; -1 for self-draw queries,
	 * which switches the spoken prompt when a hand tile is clicked.
	 */
	private int claimFromSeat = -1;
	/**
	 * Action codes offered by the server, mapped by the list builder and the prompt texts as 1
	 * chow, 2 pung, 3 kong and 4 hu; null outside a claim.
	 */
	private byte[] actions = null;
	/**
	 * Two-tile pairs listed by the server for a chow. Index i matches item id ID_CHOW_COMBO_BASE +
	 * i, and the chosen pair is sent back in sendMeld.
	 */
	private List<byte[]> chowCombos = new ArrayList<byte[]>();
	/**
	 * True while this player must answer a 717 query. It hides the discard title, lists hand tiles
	 * under 301+ ids, and sends claim-item clicks to onActionClicked.
	 */
	private boolean isWaitingClaim = false;
	private boolean actionSubmitted = false; // 本轮响应已提交，等待服务端确认，防重复点击

	/**
	 * Query types 1, 3 and 4 are treated as queries after this player's own draw, with no
	 * discarder; type 1 also limits local kong removal to a full set of four.
	 */
	private byte queryType = 0; // 717 末尾 queryType
	private boolean[][] hiddenKongFlags = new boolean[4][]; // 每家 melds 的暗杠标志, 与 melds[seat] 一一对应
	/**
	 * True from a 726 query for this seat until the player or the server picks a suit; it shows
	 * the three suit buttons and runs a 30000 ms countdown.
	 */
	private boolean waitingMissingSuit = false;
	/**
	 * Chosen suit 0, 1 or 2, labelled 万, 条 and 筒 by the buttons. A tile value v up to 26 belongs
	 * to suit v / 9, for example 12 / 9 = 1.
	 */
	private int missingSuit = -1;
	private int bonusTile = -1; // 会牌/赖子，-1 表示无
	private boolean gameOver = false; // true=本人已胡牌，对局继续观战
	private Runnable pendingWinAction = null; // 延迟的结算弹窗动作，按返回键时立即执行
	private int kongScore = 0;  // 本次对局累计杠牌得分(正=赢，负=输)
	private int totalScore = 0; // 本次对局累计结算得分

	// 场上出牌/鸣牌记录
	private final List<String> discardLog = new ArrayList<String>();
	// 每个副露的详细信息列表（第一个元素是标题，其余是牌值），用于副露详情页面
	private final List<ArrayList<String>> meldDetails = new ArrayList<ArrayList<String>>();

	// 托管
	private boolean trusteeActive = false;
	private boolean trusteeRequestPending = false; // 自动请求托管后，等待服务端回复
	private boolean cancelTrusteePending = false; // 为 true 时收到取消托管结果只静默清除托管状态
	private boolean awaitingTrusteeReply = false; // 用户确认请求托管后，等待服务端回复
	/**
	 * Seat of the most recent 716 discard; onActionPrompt copies it into claimFromSeat for claim
	 * queries.
	 */
	private int lastDiscardSeat = -1;
	private boolean selfDiscardEcho = false; // 自己出牌已播报，服务端回传716时跳过播报
	private int lastDiscarder = -1; // 最后一条场上记录的座位
	private String summaryText = ""; // 状态汇总条目文字
	private boolean recovering = false; // 重连恢复中（正在查询游戏状态）

	// 标志位：重连标记，阻止并发恢复请求
	private boolean recoverRequested = false;

	private int offset = 0;

	// 打开子页面（如聊天）前设为true，返回时播报主界面
	private boolean returningFromChat = false;

	// 本次 onResume 是否从子页面返回，为 true 时状态恢复后不播报
	private boolean resumeFromChat = false;

	// 取消托管成功后，下次状态恢复时播报出牌提示
	private boolean needRefreshAfterCancel = false;

	/**
	 * Time of the last spoken turn prompt. isRecentDraw compares against it, so a draw, a restore
	 * and a cancelled trustee within 10 s do not repeat the same prompt.
	 */
	private long lastActionTime = 0; // 上次播报轮到出牌的时间
	// 摸牌后延迟播报
	private Runnable pendingAutoDiscard = null;
	private byte autoDiscardTile = -1;
	/**
	 * Deferred claim prompt from scheduleDiscardPrompt; cancelled when the player answers, when a
	 * draw or meld packet arrives, and in onDestroy.
	 */
	private Runnable pendingTimeoutRunnable = null;
	private boolean lastWaitingClaim = false; // 上次 isWaitingClaim 的值，用于检测"非等待→等待"转换
	private int pendingHandIndex = -1; // 摸牌后待定位的手牌排序后下标，ids=300+index+1

	/**
	 * Message 1 is the only message handled. Callers first rebuild mItemList and then post it; the
	 * handler refreshes the overlay text and the adapter, and then moves focus where needed.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				refreshFloatingInfo();
				mListAdapter.notifyDataSetChanged();
				// Focus jumps to the first claim button only on the false-to-true edge of
				// isWaitingClaim. Countdown ticks post message 1 every second, so without the edge
				// test focus would be pulled back on every tick.
				if (isWaitingClaim && !lastWaitingClaim && !timedOut) {
					int ci = findClaimItemIndex();
					if (ci >= 0) {
						mListView.moveToItem(ci, false, false);
						mListView.focusItem(ci);
					}
				}
				lastWaitingClaim = isWaitingClaim;
				// 摸牌后焦点移到该手牌
				if (pendingHandIndex >= 0) {
					// pendingHandIndex is consumed once, whether or not a row was found, so later
					// refreshes leave focus where the user put it.
					int idx = findItemIndexForTile(pendingHandIndex);
					if (idx >= 0) {
						mListView.moveToItem(idx, false, false);
						mListView.focusItem(idx);
					}
					pendingHandIndex = -1;
				}
			}
		}
	};

	// 悬浮信息栏
	private TextView floatingInfoView = null;
	private WindowManager windowManager = null;
	/**
	 * Overwritten by every startCountDown call; the value here is only used before the first timer
	 * exists.
	 */
	private long timeoutMillis = 35000; // 本次回合超时毫秒数
	private CountDownTimer countDownTimer = null;
	/**
	 * Whole seconds left, shown in the overlay; -1 when no countdown is running, which the overlay
	 * shows as 30 during suit selection.
	 */
	private int countdownSeconds = -1;
	private boolean timedOut = false; // 回合超时标志
	private int serverDeadlineSec = -1; // 服务端下发的截止倒计时秒数(-1=未知)
	private boolean resumed = false; // 首次 onResume 跳过恢复请求（onCreate已处理）

	// 列表数据生成
	ListTouchFormActivity.ItemListPreparer itemRefresher = new ListTouchFormActivity.ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			// The list is rebuilt from state in a fixed order: summary, trustee button, bonus
			// tile, own melds, other melds, flowers, record entry, suit buttons, claim items,
			// hand, and the wall footer. meldDetails is cleared and refilled in the same pass, so
			// the n-th ID_MELD_DETAIL row matches meldDetails.get(n).
			mItemList.clear();
			meldDetails.clear();

			Log.e("Util_", "[MJ] UI刷新: hand=" + hand.length + " isWaitingClaim=" + isWaitingClaim
					+ " currentTurn=" + currentTurn + " mySeat=" + mySeat
					+ " actions=" + (actions == null ? "null" : Arrays.toString(actions)));

			// 状态汇总
			String[] status = buildStatusLines();
			// Kept so that clicking the summary row speaks both status lines joined by 。.
			summaryText = status[0] + "。" + status[1];
			mItemList.add(new DisabledExchangeItem(ID_SUMMARY, status[0], status[1]));

			// 托管/取消托管按钮
			if (trusteeActive) {
				// Cancel is offered whenever trustee mode is on, while the request button appears
				// only in rooms whose getVip() returns 1.
				mItemList.add(new CommandItem(ID_CANCEL_TRUSTEE, "取消托管"));
			} else if (GameConnection.getInstance().getCurrentRoom().getVip() == 1) {
				mItemList.add(new CommandItem(ID_TRUSTEE, "托管"));
			}

			// 北京麻将会牌 / 武汉麻将赖子
			if ((GameController.getInstance().getGameType() == GameType.MJ_BEIJING
					|| GameController.getInstance().getGameType() == GameType.MJ_WUHAN)
					&& bonusTile >= 0) {
				// The bonus tile row appears only in Beijing and Wuhan games with a known
				// bonusTile; Wuhan labels it 赖子 and Beijing 会牌.
				String label = GameController.getInstance().getGameType() == GameType.MJ_WUHAN ?
						"赖子" : "会牌";
				mItemList.add(new CommandItem(ID_BONUS_TILE,
						label + ": " + MahjongTileNames.name((byte) bonusTile)));
			}

			// 我的副露
			if (mySeat >= 0 && melds != null && mySeat < melds.length
					&& melds[mySeat] != null && !melds[mySeat].isEmpty()) {
				// Own melds are shown from a sorted copy. Each meld's tiles are sorted, then the
				// melds are ordered by first tile as an unsigned byte, with empty or null melds
				// first. A placeholder starts with -1, which is 255 unsigned, so it sorts after
				// every visible meld.
				List<byte[]> sorted = new ArrayList<byte[]>(melds[mySeat]);
				for (int j = 0; j < sorted.size(); j++) {
					sorted.set(j, MahjongTileNames.sortedCopy(sorted.get(j)));
				}
				Collections.sort(sorted, new Comparator<byte[]>() {
					public int compare(byte[] a, byte[] b) {
						if (a == null || a.length == 0) return (b == null || b.length == 0) ? 0 : -1;
						if (b == null || b.length == 0) return 1;
						return (a[0] & 0xFF) - (b[0] & 0xFF);
					}
				});
				StringBuilder sb = new StringBuilder("我的副露: ");
				ArrayList<String> detail = new ArrayList<String>();
				detail.add("我的副露");
				for (int i = 0; i < sorted.size(); i++) {
					byte[] tiles = sorted.get(i);
					sb.append("[");
					StringBuilder meldContent = new StringBuilder();
					// 牌都为-1时是暗杠占位
					boolean myHidden = tiles != null && tiles.length == 4
							&& tiles[0] == -1 && tiles[1] == -1 && tiles[2] == -1 && tiles[3] == -1;
					// Here only the all -1 placeholder counts as hidden; an own concealed kong
					// whose faces were restored from lastKongTile is listed with its tiles.
					if (myHidden) {
						sb.append("暗杠");
						meldContent.append("暗杠");
					} else {
						for (byte t : tiles) {
							String s = MahjongTileNames.name(t);
							sb.append(s);
							meldContent.append(s);
						}
					}
					sb.append("] ");
					detail.add(meldContent.toString());
				}
				mItemList.add(new CommandItem(ID_MELD_DETAIL, sb.toString()));
				meldDetails.add(detail);
			}

			// 其他玩家副露（可点击查看完整内容）
			if (mySeat >= 0 && melds != null) {
				// Other seats keep server order. A meld counts as hidden when its flag is set or
				// all four tiles are -1, but it is printed as 暗杠 only when it has exactly four
				// tiles.
				for (int i = 0; i < 4; i++) {
					if (i == mySeat) continue;
					if (melds[i] == null || melds[i].isEmpty()) continue;
					StringBuilder sb = new StringBuilder();
					sb.append(i == mySeat ? "我的" : getSeatRelation(i)).append("副露: ");
					ArrayList<String> detail = new ArrayList<String>();
					detail.add((i == mySeat ? "我的" : getSeatRelation(i)) + "副露");
					boolean[] flags = (hiddenKongFlags != null && i < hiddenKongFlags.length)
							? hiddenKongFlags[i] : null;
					for (int j = 0; j < melds[i].size(); j++) {
						byte[] tiles = melds[i].get(j);
						sb.append("[");
						StringBuilder meldContent = new StringBuilder();
						boolean flag = (flags != null && j < flags.length && flags[j])
								|| (tiles != null && tiles.length == 4
										&& tiles[0] == -1 && tiles[1] == -1
										&& tiles[2] == -1 && tiles[3] == -1);
						if (flag && tiles != null && tiles.length == 4) {
							sb.append("暗杠");
							meldContent.append("暗杠");
						} else {
							for (byte t : tiles) {
								String s = MahjongTileNames.name(t);
								sb.append(s);
								meldContent.append(s);
							}
						}
						sb.append("] ");
						detail.add(meldContent.toString());
					}
					mItemList.add(new CommandItem(ID_MELD_DETAIL, sb.toString()));
					meldDetails.add(detail);
				}
			}

			// 花牌（每家一条: 花牌: x 共x张）
			if (mySeat >= 0 && flowers != null) {
				// One row per seat that has flowers, this player included; flowers is filled by
				// 713, 624 and 728 packets.
				for (int i = 0; i < 4; i++) {
					if (flowers[i] == null || flowers[i].isEmpty()) continue;
					StringBuilder fb = new StringBuilder();
					fb.append(i == mySeat ? "我的花牌: " : getSeatRelation(i) + "花牌: ");
					for (Byte f : flowers[i]) {
						fb.append(MahjongTileNames.name(f)).append(" ");
					}
					fb.append("共").append(flowers[i].size()).append("张");
					mItemList.add(new CommandItem(ID_FLOWERS, fb.toString()));
				}
			}

			// Id 101 opens the record page. While recovering it shows a waiting label, but a click
			// still opens the records if any exist.
			if (recovering) {
				mItemList.add(new CommandItem(101, "正在查询游戏状态，请稍后..."));
			} else {
				mItemList.add(new CommandItem(101, "查看场上信息"));
			}

			// 定缺按钮（定缺阶段、未超时且未托管时显示）
			if (waitingMissingSuit && !timedOut && !trusteeActive) {
				// The three buttons map to suits 0, 1 and 2 in the click handler.
				mItemList.add(new CommandItem(ID_MS_WAN, "缺万"));
				mItemList.add(new CommandItem(ID_MS_TIAO, "缺条"));
				mItemList.add(new CommandItem(ID_MS_TONG, "缺筒"));
			}

			// 吃碰杠胡操作项
			if (isWaitingClaim && actions != null && !timedOut) {
				// One row per offered action in the server's order, then a pass row. Chow expands
				// into one row per combo only when there are two or more; with one or none, the
				// plain 吃 row sends zero combo bytes.
				for (byte act : actions) {
					switch (act) {
						case 1:
							if (chowCombos.size() > 1) {
								for (int ci = 0; ci < chowCombos.size(); ci++) {
									byte[] c = chowCombos.get(ci);
									mItemList.add(new CommandItem(ID_CHOW_COMBO_BASE + ci,
											"吃" + MahjongTileNames.name(c[0]) + MahjongTileNames.name(c[1])));
								}
							} else {
								mItemList.add(new CommandItem(ID_CHOW, "吃"));
							}
							break;
						case 2:
							mItemList.add(new CommandItem(ID_PUNG, "碰"));
							break;
						case 3:
							mItemList.add(new CommandItem(ID_KONG, "杠"));
							break;
						case 4:
							mItemList.add(new CommandItem(ID_HU, "胡"));
							break;
					}
				}
				mItemList.add(new CommandItem(ID_PASS, "跳过"));
			}

			// 手牌标题和牌（对局结束后隐藏）
			if (hand.length > 0 && !gameOver) {
				// Discard mode needs this seat's turn with no claim, suit choice or timeout
				// pending. Example: during a claim query currentTurn is -1, so there is no title
				// and the tiles get 301+ ids that only speak prompts.
				boolean showHand = (currentTurn == mySeat && !isWaitingClaim && !waitingMissingSuit && !timedOut);
				if (showHand) {
					String turnPrompt = "轮到您出牌";
					// Sichuan adds the chosen suit to the title, for example 轮到您出牌（您缺条）.
					if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN && missingSuit >= 0) {
						turnPrompt += "（" + getMissingSuitName() + "）";
					}
					mItemList.add(new CommandItem(ID_HAND_TITLE, turnPrompt));
				}
				int idBase = showHand ? ID_HAND_TILE_BASE : ID_HAND_ACTION_BASE;
				for (int i = 0; i < hand.length; i++) {
					mItemList.add(new CommandItem(idBase + i, MahjongTileNames.name(hand[i])));
				}
			}

			// Always added last, so the wall count is the final row whatever else is shown.
			mItemList.add(new CommandItem(ID_HEADER, "剩余牌墙" + wallCount + "张"));

		}
	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A pending notice from the connection takes priority over every row; the click only
			// speaks it.
			if (GameConnection.getInstance().hasPendingNotice()) {
				GameConnection.getInstance().speakReward(GameConnection.getInstance().getPendingNotice());
				return;
			}
			// Routing is by id in a fixed order: info rows, hand prompts (ids of 300 and up),
			// trustee rows, suit choice, the trustee and timeout blockers, claim actions and
			// finally a discard. Moving a check changes which row wins.
			int cmdStrId = ((CommandItem) mItemList.get(position)).cmdStrId;
			int tableNum = GameConnection.getInstance().getCurrentRoom().getTableNum();
			int seatNum = GameConnection.getInstance().getCurrentRoom().getSeatNum();
			// Chat opens only when at least 20000 ms have passed since the controller's last send;
			// the chosen text returns as request 40 in onActivityResult.
			if (cmdStrId == 102) {
				// 打开聊天列表
				if (System.currentTimeMillis() - MahjongGameController.getInstance().getLastSendTime() >= 20000) {
					returningFromChat = true;
					Intent intent = new Intent(MJGameActivity.this, ChatListActivity.class);
					startActivityForResult(intent, 40);
				} else {
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
				}
				return;
			}
			if (cmdStrId == 100) {
				GameConnection.getInstance().speakReward("手牌" + MahjongTileNames.describe(hand));
				return;
			}
			if (cmdStrId == 101) {
				// 场上信息（最新记录在前）
				if (discardLog.isEmpty()) {
					GameConnection.getInstance().speakReward("没有牌");
					return;
				}
				// Records are copied and reversed, so MJRecordActivity shows the newest first.
				// returningFromChat makes onResume announce the main screen and skip the restore
				// voice.
				ArrayList<String> records = new ArrayList<String>(discardLog);
				Collections.reverse(records);
				returningFromChat = true;
				Intent intent = new Intent(MJGameActivity.this, MJRecordActivity.class);
				intent.putStringArrayListExtra("records", records);
				startActivity(intent);
				return;
			}
			if (cmdStrId == ID_SUMMARY) {
				GameConnection.getInstance().speakReward(summaryText);
				return;
			}
			if (cmdStrId == ID_BONUS_TILE) {
				GameConnection.getInstance().speakReward(((CommandItem) mItemList.get(position)).cmdStr);
				return;
			}
			if (cmdStrId == ID_MELD_DETAIL) {
				// 按列表中副露条目的顺序找到对应详情
				int meldIndex = 0;
				// Counts the meld rows above this position to index meldDetails. Example: a click
				// on the second meld row finds one earlier meld row and opens meldDetails.get(1);
				// entry 0 of a detail is its title and the rest are one string per meld.
				for (int i = 0; i < position; i++) {
					if (((CommandItem) mItemList.get(i)).cmdStrId == ID_MELD_DETAIL) {
						meldIndex++;
					}
				}
				if (meldIndex >= 0 && meldIndex < meldDetails.size()) {
					ArrayList<String> detail = meldDetails.get(meldIndex);
					if (detail != null && !detail.isEmpty()) {
						returningFromChat = true;
						Intent intent = new Intent(MJGameActivity.this, MJMeldDetailActivity.class);
						intent.putExtra("meldTitle", detail.get(0));
						intent.putStringArrayListExtra("meldItems",
								new ArrayList<String>(detail.subList(1, detail.size())));
						startActivity(intent);
						return;
					}
					GameConnection.getInstance().speakReward("副露数据为空");
					return;
				}
				GameConnection.getInstance().speakReward("副露数据为空");
				return;
			}
			if (cmdStrId == ID_FLOWERS) {
				GameConnection.getInstance().speakReward(((CommandItem) mItemList.get(position)).cmdStr);
				return;
			}
			if (cmdStrId >= 300) {
				// 非出牌状态下点击手牌：提示当前可做的操作
				int idx = cmdStrId - 300 - 1;
				// Example: id 305 gives idx 4. During a claim the tile is not read; the options
				// are spoken instead, naming the discarder when claimFromSeat and discardTile are
				// set, or the self-draw form for query types 1, 3 and 4. Otherwise the click warns
				// whose turn it is or reads the tile.
				if (idx >= 0 && idx < hand.length) {
					if (isWaitingClaim) {
						if (claimFromSeat >= 0 && discardTile >= 0) {
							GameConnection.getInstance().speakPrompt(getSeatRelation(claimFromSeat) + "打出了"
									+ MahjongTileNames.name(discardTile) + "，您可以选择" + getClaimOptionsText() + "，跳过");
						} else if (queryType == 1 || queryType == 3 || queryType == 4) {
							String text = containsHu(actions)
									? "您自摸，可以选择" + getClaimOptionsText() + "，跳过"
									: "您可以选择" + getClaimOptionsText() + "，跳过";
							GameConnection.getInstance().speakPrompt(text);
						}
					} else if (currentTurn != mySeat && currentTurn >= 0 && mySeat >= 0) {
						GameConnection.getInstance().speakPrompt("未轮到您出牌，请等待" + getSeatRelation(currentTurn) + "出牌");
					} else {
						GameConnection.getInstance().speakReward(MahjongTileNames.name(hand[idx]));
					}
				}
				return;
			}
			// Trustee asks for confirmation first; requestTrustee is sent only when the dialog
			// returns RESULT_OK as request 100.
			if (cmdStrId == ID_TRUSTEE) {
				returningFromChat = true;
				Intent intent = new Intent(MJGameActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确认要托管吗？");
				startActivityForResult(intent, 100);
				return;
			}
			// The cancel request is sent at once; trusteeActive is cleared later by the 647 or 725
			// reply.
			if (cmdStrId == ID_CANCEL_TRUSTEE) {
				GameConnection.getInstance().speakReward("正在取消托管，请稍后");
				MahjongGameController.getInstance().cancelTrustee();
				return;
			}
			// While suit selection is open and not timed out, it takes every remaining click; in
			// trustee mode those clicks are ignored without a word.
			if (waitingMissingSuit && !timedOut) {
				if (trusteeActive) {
					return;
				}
				String suitName;
				int suit;
				if (cmdStrId == ID_MS_WAN) {
					suitName = "万";
					suit = 0;
				} else if (cmdStrId == ID_MS_TIAO) {
					suitName = "条";
					suit = 1;
				} else if (cmdStrId == ID_MS_TONG) {
					suit = 2;
					suitName = "筒";
				} else {
					suitName = "";
					suit = -1;
				}
				// The choice is applied before any server reply: the suit is stored, the countdown
				// stopped and the suit index sent. In Sichuan a currentTurn equal to this seat is
				// cleared, so the discard title stays hidden until the server moves the turn.
				if (suit >= 0) {
					missingSuit = suit;
					waitingMissingSuit = false;
					cancelCountDown();
					MahjongGameController.getInstance().sendReaction(tableNum, seatNum, suit);
					if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN && currentTurn == mySeat) {
						currentTurn = -1;
					}
					int voice = getPlayerSex(seatNum);
					final String chosen = suitName;
					// The spoken confirmation is passed to playDingque as its Runnable, not spoken
					// directly.
					MahjongSoundManager.playDingque(MJGameActivity.this, voice, new Runnable() {
						@Override
						public void run() {
							GameConnection.getInstance().speakReward("缺" + chosen);
						}
					});
					itemRefresher.doSomethingWithItemList();
					uiHandler.sendEmptyMessage(1);
				}
				return;
			}
			// These blockers come after suit selection on purpose: trustee and timeout only stop
			// claims and discards, each with a spoken reason.
			if (trusteeActive) {
				GameConnection.getInstance().speakReward("游戏托管中，请先取消托管");
				return;
			}
			if (timedOut) {
				GameConnection.getInstance().speakReward("本回合已超时，请等待");
				return;
			}
			if (isWaitingClaim) {
				onActionClicked(cmdStrId, tableNum, seatNum);
				return;
			}
			// Only 2xx ids reach here as hand tiles: handPos = id - 201, so 201 is the first
			// sorted tile. Any other id gives an out-of-range index and nothing is sent.
			if (currentTurn == mySeat && !isWaitingClaim) {
				int handPos = cmdStrId - 200 - 1;
				if (handPos >= 0 && handPos < hand.length) {
					discardTile(tableNum, seatNum, handPos);
				}
			}
		}
	};

	/**
	 * 从hand数组移除一张指定牌
	 */
	private byte[] removeTile(byte[] arr, byte tile) {
		// Returns a new array without the first match, or the same array instance when nothing
		// matches; callers detect a miss by comparing references. Example: [3,5,5] minus 5 gives
		// [3,5].
		if (arr == null || arr.length == 0) return arr;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == tile) {
				byte[] newArr = new byte[arr.length - 1];
				System.arraycopy(arr, 0, newArr, 0, i);
				System.arraycopy(arr, i + 1, newArr, i, arr.length - i - 1);
				return newArr;
			}
		}
		return arr;
	}

	/**
	 * Removal errors are logged and swallowed, and the field is cleared either way, so a later
	 * showFloatingInfo starts from a clean slate.
	 */
	private void removeFloatingInfo() {
		if (floatingInfoView == null) return;
		if (windowManager != null) {
			try {
				windowManager.removeViewImmediate(floatingInfoView);
			} catch (Exception e) {
				Log.e("Util_", "[MJ] 移除悬浮信息栏异常: " + e.getMessage());
			}
		}
		floatingInfoView = null;
	}

	/**
	 * Countdown length for a restored state: 30000 ms for claims and suit choice, the room turn
	 * time otherwise, capped by the server's remaining seconds minus 3000 ms for claims and suits.
	 * Example: a claim with 20 s left gives min(17000, 30000) = 17000; a turn in room type 3 with
	 * 40 s left gives min(40000, 25000) = 25000; -1 seconds uses the local value alone.
	 */
	private long calcTimeoutMillis() {
		long localCountdown = (waitingMissingSuit || isWaitingClaim) ? 3000 : 0;
		long effective = (waitingMissingSuit || isWaitingClaim) ? 30000 : getTurnTimeout();
		if (serverDeadlineSec < 0) return effective;
		long server = (long) serverDeadlineSec * 1000 - localCountdown;
		if (server <= 0) return 0;
		return Math.min(server, effective);
	}

	/**
	 * 显示游戏信息悬浮窗，四方最后出的牌和本地状态
	 */
	private void showFloatingInfo() {
		// Replaces any existing overlay with a centred TextView that is neither touchable nor
		// focusable, so touches still reach the list underneath; refreshFloatingInfo later only
		// changes its text.
		removeFloatingInfo();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.TRANSLUCENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.token = null;
		params.gravity = Gravity.CENTER;
		floatingInfoView = new TextView(this);
		floatingInfoView.setTextSize(22);
		floatingInfoView.setTextColor(0xFF00FF00);
		floatingInfoView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		floatingInfoView.setText(buildFloatingText());
		windowManager.addView(floatingInfoView, params);
	}

	/**
	 * 摸牌后播报（托管时只播报摸到的牌）
	 */
	private void handleTileDraw(byte tile) {
		// Speaks a draw for this seat only during its live turn. In trustee mode only a real tile
		// is named. Tile -2 adds nothing and speaks the turn prompt unless one was spoken in the
		// last 10 s. For a real tile the draw sound plays and the name is joined with the turn
		// prompt, or spoken alone when a prompt was recent.
		if (isFinishing()) return;
		if (mySeat < 0 || currentTurn != mySeat || timedOut || gameOver) {
			return;
		}
		if (trusteeActive) {
			if (tile >= 0) {
				MahjongSoundManager.playDraw(this);
				GameConnection.getInstance().speakReward("您摸到" + MahjongTileNames.name(tile));
			}
			return;
		}
		if (tile == -2) {
			if (isRecentDraw()) return;
			lastActionTime = System.currentTimeMillis();
			GameConnection.getInstance().speakReward(buildDiscardPrompt(null));
			return;
		}
		if (tile < 0) return;
		MahjongSoundManager.playDraw(this);
		if (isRecentDraw()) {
			GameConnection.getInstance().speakReward("您摸到" + MahjongTileNames.name(tile));
		} else {
			lastActionTime = System.currentTimeMillis();
			GameConnection.getInstance().speakReward(
					buildDiscardPrompt("您摸到" + MahjongTileNames.name(tile)));
		}
	}

	/**
	 * 自己回合开始：按房间类型启动本地倒计时
	 */
	private void startTimer() {
		// Room type decides the length through getTurnTimeout: 55 s, 25 s or 35 s.
		startCountDown(getTurnTimeout());
	}

	/**
	 * Replaces any running timer. Ticks come every second; the timer stops itself once the player
	 * no longer has to act. On finish it sets timedOut, which hides suit, claim and hand rows
	 * until some handler calls cancelCountDown.
	 */
	private void startCountDown(long millis) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		timeoutMillis = millis;

		countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
			@Override
			public void onFinish() {
				// Runs on the main thread, so the list can be rebuilt here directly before posting
				// message 1.
				countdownSeconds = 0;
				timedOut = true;
				itemRefresher.doSomethingWithItemList();
				uiHandler.sendEmptyMessage(1);
				// 定缺阶段不播报超时
				if (!waitingMissingSuit) {
					GameConnection.getInstance().speakReward("本回合已超时，即将为您自动操作");
				}
			}

			// The first check stops the timer as soon as no claim, suit choice or own turn
			// remains, for example after a 716 moves the turn elsewhere.
			@Override
			public void onTick(long millisUntilFinished) {
				// 不再需要本人操作时，取消倒计时并刷新
				if (!isWaitingClaim && !waitingMissingSuit && (mySeat < 0 || currentTurn != mySeat)) {
					cancelCountDown();
					itemRefresher.doSomethingWithItemList();
					uiHandler.sendEmptyMessage(1);
					return;
				}
				// 剩余时间向上取整为秒
				int sec = (int) ((millisUntilFinished + 999) / 1000);
				// (ms + 999) / 1000 rounds up: 9001 ms gives 10, which triggers the ten-second
				// alert, while 9000 ms gives 9 and its countdown sound.
				countdownSeconds = sec;
				// 倒计时1-9秒播放音效
				switch (sec) {
					case 1: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown1); break;
					case 2: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown2); break;
					case 3: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown3); break;
					case 4: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown4); break;
					case 5: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown5); break;
					case 6: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown6); break;
					case 7: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown7); break;
					case 8: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown8); break;
					case 9: MahjongSoundManager.playResource(MJGameActivity.this, R.raw.countdown9); break;
					// At ten seconds an alert sound and a spoken reminder replace the numbered
					// sound.
					case 10:
						MahjongSoundManager.playAlert(MJGameActivity.this); // 十秒提示音
						GameConnection.getInstance().speakReward("还有十秒拉，快点哦");
						break;
				}
				// Every tick posts message 1, so the overlay shows the new seconds.
				uiHandler.sendEmptyMessage(1);
			}
		};
		// timedOut is cleared and the starting seconds shown before start(), so the overlay reads,
		// for example, 30 for a 30000 ms window at once.
		timedOut = false;
		countdownSeconds = (int) (timeoutMillis / 1000);
		uiHandler.sendEmptyMessage(1);
		countDownTimer.start();
	}

	/**
	 * Stops overlapping recoveries: recoverRequested stays true until onRestoreGame completes or a
	 * refused reply calls resetRecoverFlags.
	 */
	private void startRecover(byte[] cmdData) {
		if (recoverRequested) return;
		recoverRequested = true;
		recovering = true;
		onRecoverRequest(cmdData);
	}

	/**
	 * In Sichuan the dealer discards only after suit selection, and the announcement says so;
	 * without a known dealer only 游戏开始 is spoken.
	 */
	private void announceGameStart() {
		StringBuilder sb = new StringBuilder("游戏开始");
		boolean isSichuan = GameController.getInstance().getGameType() == GameType.MJ_SICHUAN;
		if (mySeat >= 0 && dealerSeat == mySeat) {
			sb.append("，您是庄家，");
			sb.append(isSichuan ? "定缺完成后由您先出牌" : "由您先出牌");
		} else {
			if (dealerSeat >= 0) {
				String dealerName = getSeatRelation(dealerSeat);
				sb.append("，本局庄家是").append(dealerName).append("，");
				sb.append(isSichuan ? "定缺完成后由庄家先出牌" : "由庄家先出牌");
			}
		}
		GameConnection.getInstance().speakReward(sb.toString());
	}

	/**
	 * Cheap refresh used by message 1; it does nothing before showFloatingInfo has created the
	 * view.
	 */
	private void refreshFloatingInfo() {
		if (floatingInfoView != null) {
			floatingInfoView.setText(buildFloatingText());
		}
	}

	/**
	 * 显示结算弹窗
	 * @param confirm true=对局结束，关闭本界面；false=血战到底，对局继续
	 */
	private void showGameOverDialog(final boolean confirm, final String displayText, final String speakText) {
		// Stops voices and interrupts speech so the dialog text is heard, then hands the dialog to
		// GameAudioGate. With confirm the screen closes; otherwise this player becomes a
		// spectator: gameOver hides the hand and the claim, countdown and turn state are cleared.
		MahjongSoundManager.stopAllVoices();
		SpeakManager.getInstance().speakNow(0, "", null);
		returningFromChat = true;
		Intent intent = new Intent(MJGameActivity.this, DialogActivity.class);
		intent.setType("default");
		intent.putExtra("PromptString", displayText);
		intent.putExtra("PromptStringForSpeak", speakText);
		GameAudioGate.startActivityOrDefer(MJGameActivity.this, intent);
		if (confirm) {
			finish();
		} else {
			// 血战到底，保持对局继续观战，仅标记对局结束状态
			gameOver = true;
			resetClaimState();
			cancelCountDown();
			currentTurn = -1;
			itemRefresher.doSomethingWithItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	// ===================== getter =====================

	private String getClaimOptionsText() {
		StringBuilder sb = new StringBuilder();
		if (actions != null) {
			for (byte act : actions) {
				switch (act) {
					case 1:
						sb.append("吃、");
						break;
					case 2:
						sb.append("碰、");
						break;
					case 3:
						sb.append("杠、");
						break;
					case 4:
						sb.append("胡、");
						break;
				}
			}
		}
		if (sb.length() > 0) sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Same mapping in bracket form, always ending with [跳过]. Example: {1,3} gives [吃] [杠] [跳过].
	 */
	private String getClaimOptionsBracketText() {
		StringBuilder sb = new StringBuilder();
		if (actions != null) {
			for (byte act : actions) {
				switch (act) {
					case 1:
						sb.append("[吃] ");
						break;
					case 2:
						sb.append("[碰] ");
						break;
					case 3:
						sb.append("[杠] ");
						break;
					case 4:
						sb.append("[胡] ");
						break;
				}
			}
		}
		sb.append("[跳过]");
		return sb.toString();
	}

	/**
	 * 构造"轮到您出牌"提示，可指定前缀（如"您摸到X"或空）
	 */
	private String buildDiscardPrompt(String prefix) {
		// A null or empty prefix gives the bare 轮到您出牌; otherwise the prefix and a comma come
		// first.
		StringBuilder b = new StringBuilder();
		if (prefix != null && prefix.length() > 0) {
			b.append(prefix).append("，");
		}
		b.append("轮到您出牌");
		return b.toString();
	}

	/**
	 * 构造重连恢复语音：
	 * - myTurn: 轮到您出牌
	 * - 托管中: 提示可取消托管
	 * - waitingClaim: 您可以选择: X X X
	 * - 定缺: 请选择缺门
	 * - 等待他人: 等待X操作
	 */
	private String buildRecoverText(boolean myTurn, int recCurrentTurn) {
		// Precedence after an own turn is trustee, then claim, then suit choice. When waiting for
		// another seat, an empty relation (unknown seat or this seat) gives 请稍候.
		if (myTurn) {
			return buildDiscardPrompt("游戏状态已恢复");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("游戏状态已恢复");
		if (trusteeActive) {
			sb.append("，当前托管中，可取消托管后继续操作");
		} else if (isWaitingClaim) {
			sb.append("，您可以选择: ");
			sb.append(getClaimOptionsBracketText());
		} else if (waitingMissingSuit) {
			sb.append("，请选择缺门");
		} else {
			String rel = getSeatRelation(recCurrentTurn);
			if (rel.isEmpty()) {
				sb.append("，请稍候");
			} else {
				sb.append("，等待").append(rel).append("操作");
			}
		}
		return sb.toString();
	}

	/**
	 * 构造场上状态汇总（两行）：
	 * [0] 上条: 最近一条场上记录
	 * [1] 当前操作: ...
	 */
	private String[] buildStatusLines() {
		// 第0行: 上条
		String last;
		// The last record begins with the actor's label, which is stripped and put back after 上条:.
		// Example: entry 对家，出，X with lastDiscarder across the table gives 上条: 对家，出，X; this
		// player's own records use 我.
		if (!discardLog.isEmpty()) {
			String entry = discardLog.get(discardLog.size() - 1);
			String who = getSeatRelation(lastDiscarder);
			String prefix = lastDiscarder == mySeat ? "我" : who;
			// 去掉记录开头的玩家称谓
			String tileInfo = (!prefix.isEmpty() && entry.startsWith(prefix))
					? entry.substring(prefix.length()) : entry;
			last = "上条: " + (lastDiscarder == mySeat ? "我" : who) + tileInfo;
		} else {
			last = "上条: 暂无";
		}
		// 第1行: 当前操作
		String current;
		// The current line is chosen in priority order: claim or own turn, suit choice, the two
		// Sichuan suit phases (currentTurn -1), just after a discard, a known turn, and finally
		// the seat after this player.
		if (isWaitingClaim) {
			current = timedOut ? "本回合已超时" : "轮到您出牌了，请选择";
		} else if (currentTurn >= 0 && currentTurn == mySeat) {
			current = timedOut ? "本回合已超时" : "轮到您出牌了，请选择";
		} else if (waitingMissingSuit && missingSuit < 0) {
			current = "请选择缺门";
		} else if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
				&& missingSuit < 0 && !waitingMissingSuit && currentTurn == -1) {
			current = "定缺中，请稍候";
		} else if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
				&& missingSuit >= 0 && !waitingMissingSuit && currentTurn == -1) {
			current = "等待其他玩家定缺";
		} else if (afterDiscard) {
			current = "等待上家出牌";
		} else if (currentTurn >= 0 && mySeat >= 0) {
			String rel = getSeatRelation(currentTurn);
			current = "等待" + (currentTurn != mySeat ? rel : "我") + "出牌";
		} else if (mySeat >= 0) {
			// Example: mySeat 1 names seat 2, which getSeatRelation calls 下家.
			current = "等待" + getSeatRelation((mySeat + 1) % 4) + "出牌";
		} else {
			current = "等待上家出牌";
		}
		return new String[]{last, "当前操作: " + current};
	}

	// ===================== 状态机 =====================

	private void cancelTimeoutRunnable() {
		// The prompt is removed from the voice queue as well as forgotten, so it cannot speak
		// after the claim is gone.
		if (pendingTimeoutRunnable != null) {
			MahjongSoundManager.cancelAfterVoices(pendingTimeoutRunnable);
			pendingTimeoutRunnable = null;
		}
	}

	/**
	 * Also clears timedOut, so every handler that calls this also brings back rows hidden by a
	 * timeout.
	 */
	private void cancelCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countdownSeconds = -1;
		timedOut = false;
	}

	/**
	 * Clears the tile before removing the runnable, so onActionPrompt no longer folds a stale draw
	 * into its prompt.
	 */
	private void cancelAutoDiscard() {
		autoDiscardTile = -1;
		if (pendingAutoDiscard != null) {
			MahjongSoundManager.cancelAfterVoices(pendingAutoDiscard);
			pendingAutoDiscard = null;
		}
	}

	/**
	 * Clears the claim and the suit wait. actionSubmitted is left alone; only a new 717 or a
	 * restored claim resets it.
	 */
	private void resetClaimState() {
		isWaitingClaim = false;
		actions = null;
		discardTile = -1;
		claimFromSeat = -1;
		chowCombos.clear();
		waitingMissingSuit = false;
	}

	/**
	 * Used when the server refuses a restore, so a later startRecover call is not blocked by
	 * recoverRequested.
	 */
	private void resetRecoverFlags() {
		GameConnection.getInstance().clearCurrentCommand();
		recovering = false;
		recoverRequested = false;
	}

	private boolean containsHu(byte[] acts) {
		if (acts == null) return false;
		for (byte a : acts) {
			if (a == 4) return true;
		}
		return false;
	}

	/**
	 * The hand may be listed under either base depending on turn state, so both ids for the sorted
	 * index are accepted.
	 */
	private int findItemIndexForTile(int sortedIndex) {
		int targetChow = ID_HAND_TILE_BASE + sortedIndex;
		int targetPung = ID_HAND_ACTION_BASE + sortedIndex;
		for (int i = 0; i < mItemList.size(); i++) {
			int id = ((CommandItem) mItemList.get(i)).cmdStrId;
			if (id == targetChow || id == targetPung) return i;
		}
		return -1;
	}

	/**
	 * Returns the first chow, chow combo, pung, kong or hu row (the literals equal ID_CHOW,
	 * ID_CHOW_COMBO_BASE, ID_PUNG, ID_KONG and ID_HU). The pass row is not matched, so focus lands
	 * on a real option when one exists.
	 */
	private int findClaimItemIndex() {
		for (int i = 0; i < mItemList.size(); i++) {
			int id = ((CommandItem) mItemList.get(i)).cmdStrId;
			if (id == 110 || (id >= 130 && id < 130 + chowCombos.size())
					|| id == 111 || id == 112 || id == 113) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Text used inside the Sichuan turn title; empty while no suit is chosen.
	 */
	private String getMissingSuitName() {
		if (missingSuit == 0) return "您缺万";
		if (missingSuit == 1) return "您缺条";
		if (missingSuit == 2) return "您缺筒";
		return "";
	}

	/**
	 * Four lines, one per absolute seat from 0, each with that seat's latest discard, then a
	 * status line that follows buildStatusLines and adds remaining seconds.
	 */
	private String buildFloatingText() {
		StringBuilder sb = new StringBuilder();
		if (discards != null && mySeat >= 0) {
			for (int i = 0; i < 4; i++) {
				sb.append(i == mySeat ? "我" : getSeatRelation(i)).append(":");
				if (discards[i] != null && !discards[i].isEmpty()) {
					sb.append(MahjongTileNames.name(discards[i].get(discards[i].size() - 1)));
				} else {
					sb.append("未出牌");
				}
				sb.append("\n");
			}
		}
		if (isWaitingClaim || (currentTurn >= 0 && currentTurn == mySeat)) {
			if (timedOut) {
				sb.append("本回合已超时");
			} else {
				sb.append("轮到您出牌了，请选择");
				if (countdownSeconds >= 0) {
					sb.append("（剩余").append(countdownSeconds).append("秒）");
				}
			}
		} else if (waitingMissingSuit && missingSuit < 0) {
			sb.append("请选择缺门(剩余").append(countdownSeconds < 0 ? 30 : countdownSeconds).append("秒)");
		} else if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
				&& missingSuit < 0 && !waitingMissingSuit && currentTurn == -1) {
			sb.append("定缺中，请稍候");
		} else if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
				&& missingSuit >= 0 && !waitingMissingSuit && currentTurn == -1) {
			sb.append("等待其他玩家定缺");
		} else {
			if (afterDiscard) {
				sb.append("等待上家出牌");
			} else if (currentTurn >= 0 && mySeat >= 0) {
				sb.append("等待").append(getSeatRelation(currentTurn)).append("出牌");
			} else {
				sb.append("等待上家出牌");
			}
		}
		return sb.toString();
	}

	/**
	 * Falls back to 玩家 plus the one-based seat when the table's player list lacks the seat; seat 2
	 * gives 玩家3.
	 */
	private String getPlayerName(int seat) {
		Player2[] ps = MJTableActivity.players;
		if (ps != null && seat >= 0 && seat < ps.length && ps[seat] != null) {
			return ps[seat].getNickname();
		}
		return "玩家" + (seat + 1);
	}

	/**
	 * Returns 0 when the player is unknown; the value is passed as the voice choice to the sound
	 * manager.
	 */
	private int getPlayerSex(int seat) {
		Player2[] ps = MJTableActivity.players;
		if (ps != null && seat >= 0 && seat < ps.length && ps[seat] != null) {
			return ps[seat].getSex();
		}
		return 0;
	}

	/**
	 * Room types 1 and 4 get 55000 ms, 3 and 5 get 25000 ms, and every other type 35000 ms.
	 */
	private long getTurnTimeout() {
		int roomType = GameConnection.getInstance().getCurrentRoom().getRoomType();
		switch (roomType) {
			case 1:
			case 4:
				return 55000;
			case 3:
			case 5:
				return 25000;
			default:
				return 35000;
		}
	}

	/**
	 * Relation = (seat - mySeat + 4) % 4. Example with mySeat 2: seat 3 gives 1 下家, seat 0 gives 2
	 * 对家, seat 1 gives 3 上家, and seat 2 gives 0, the empty string.
	 */
	private String getSeatRelation(int seat) {
		if (mySeat < 0 || seat < 0 || seat >= 4) return "";
		int rel = (seat - mySeat + 4) % 4;
		switch (rel) {
			case 1:
				return "下家";
			case 2:
				return "对家";
			case 3:
				return "上家";
			default:
				return "";
		}
	}

	// ===================== 处理函数 =====================

	/**
	 * 724: 服务端自动托管
	 */
	private void onTrusteeStart(byte[] body) {
		// The first byte is the reason: 2 gives the disconnect message, any other value or an
		// empty body the two-timeouts message.
		trusteeActive = true;
		byte reason = (body != null && body.length >= 1) ? body[0] : 1;
		String msg = (reason == 2) ? "检测到您已掉线，已为您自动托管" : "连续两次超时，已为您自动托管";
		GameConnection.getInstance().speakReward(msg);
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);

	}

	/**
	 * 640: 请求托管结果
	 */
	private void onTrusteeResult(byte[] body) {
		// The first byte is 0 for success, 1 for a refusal to non-members and anything else for
		// other failures. A request started by onTimeout (trusteeRequestPending) speaks neither
		// result; failure clears that flag, while success keeps it set until trustee is cancelled.
		if (body != null && body.length >= 1 && body[0] == 0) {
			trusteeActive = true;
			awaitingTrusteeReply = false;
			if (!trusteeRequestPending) {
				GameConnection.getInstance().speakReward("托管成功");
			}
			itemRefresher.doSomethingWithItemList();
			uiHandler.sendEmptyMessage(1);

		} else if (body != null && body.length >= 1 && body[0] == 1) {
			awaitingTrusteeReply = false;
			if (trusteeRequestPending) {
				trusteeRequestPending = false;
			} else {
				GameConnection.getInstance().speakReward("请求托管失败，仅会员可托管");
			}
		} else {
			awaitingTrusteeReply = false;
			if (trusteeRequestPending) {
				trusteeRequestPending = false;
			} else {
				GameConnection.getInstance().speakReward("请求托管失败，游戏已结束或未开始");
			}
		}
	}

	/**
	 * 647: 取消托管结果
	 */
	private void onCancelTrusteeResult(byte[] body) {
		// With cancelTrusteePending set the reply is applied silently whatever its code. Otherwise
		// code 0 ends trustee and asks for a full status query; needRefreshAfterCancel makes
		// onRestoreGame speak the turn or claim prompt instead of the general restore text.
		if (cancelTrusteePending) {
			cancelTrusteePending = false;
			trusteeRequestPending = false;
			trusteeActive = false;
			timedOut = false;
			itemRefresher.doSomethingWithItemList();
			uiHandler.sendEmptyMessage(1);
			return;
		}
		if (body != null && body.length >= 1 && body[0] == 0) {
			trusteeActive = false;
			timedOut = false; // 取消托管后清除超时状态
			trusteeRequestPending = false;
			GameConnection.getInstance().speakReward("取消托管成功");
			needRefreshAfterCancel = true;
			// 请求游戏状态，让手牌及时恢复
			MahjongGameController.getInstance().queryGameStatus();
		} else if (body != null && body.length >= 1 && body[0] == 2) {
			GameConnection.getInstance().speakReward("取消托管失败，未处于托管状态");
		} else {
			GameConnection.getInstance().speakReward("取消托管失败，游戏已结束或未开始");
		}
	}

	/**
	 * Sends the answer to a claim query. actionSubmitted blocks a second answer until the next 717
	 * or restore. Combo rows send action 1 with the chosen pair; plain chow, pung, kong and hu
	 * send zero tile bytes; pass goes through sendPairData. Each path clears isWaitingClaim and
	 * stops the countdown before the rebuild.
	 */
	private void onActionClicked(int ids, int tableIndex, int seatIndex) {
		// 重复按键防抖：已提交本轮响应则拦截
		if (actionSubmitted) {
			GameConnection.getInstance().speakReward("该操作已提交，请等待");
			return;
		}
		// 操作提交后取消延迟的提示播报
		cancelTimeoutRunnable();

		Log.e("Util_", "[MJ] 点击操作按钮: ids=" + ids
				+ " myHand=" + hand.length
				+ " isWaitingClaim=" + isWaitingClaim
				+ " pendingDiscardTile=" + (int) discardTile);
		// 吃多种组合（ids >= ID_CHOW_COMBO_BASE）
		if (ids >= ID_CHOW_COMBO_BASE && ids < ID_CHOW_COMBO_BASE + chowCombos.size()) {
			int comboIdx = ids - ID_CHOW_COMBO_BASE;
			byte[] combo = chowCombos.get(comboIdx);
			MahjongGameController.getInstance().sendMeld(tableIndex, seatIndex, (byte) 1, combo[0], combo[1]);
			isWaitingClaim = false;
			actionSubmitted = true;
			cancelCountDown();
			// actions/discardTile 保留
			chowCombos.clear();
			itemRefresher.doSomethingWithItemList();
			uiHandler.sendEmptyMessage(1);
			return;
		}
		if (ids == ID_CHOW) {
			// 吃单种组合
			MahjongGameController.getInstance().sendMeld(tableIndex, seatIndex, (byte) 1, (byte) 0, (byte) 0);
			isWaitingClaim = false;
			actionSubmitted = true;
		} else if (ids == ID_PUNG) {
			MahjongGameController.getInstance().sendMeld(tableIndex, seatIndex, (byte) 2, (byte) 0, (byte) 0);
			isWaitingClaim = false;
			actionSubmitted = true;
		} else if (ids == ID_KONG) {
			MahjongGameController.getInstance().sendMeld(tableIndex, seatIndex, (byte) 3, (byte) 0, (byte) 0);
			isWaitingClaim = false;
			actionSubmitted = true;
			// Kong tiles leave the hand at once. The count of copies of discardTile is used,
			// except that a type 1 self-draw query removes four only when all four are held,
			// otherwise none. Example: claiming a discarded 7 with three 7s removes three; a
			// self-draw query with three 7s removes none.
			if (discardTile >= 0) {
				// 统计手牌中与 discardTile 相同的张数
				int rem = 0;
				for (byte t : hand) {
					if ((t & 0xFF) == discardTile) rem++;
				}
				// 自摸询问时只有凑满4张才在本地移除
				if (queryType == 1) {
					rem = (rem >= 4) ? 4 : 0;
				}
				// Remembers the tile so a later all -1 placeholder for this seat in 719 can be
				// shown with real faces.
				if (rem > 0) {
					// 记录杠牌值，收到暗杠占位时用它还原牌面
					lastKongTile = discardTile;
					for (int i = 0; i < rem; i++) {
						byte[] newHand = removeTile(hand, discardTile);
						if (newHand == hand) break; // 找不到就提前退出
						hand = newHand;
					}
				}
			}
		} else if (ids == ID_HU) {
			MahjongGameController.getInstance().sendMeld(tableIndex, seatIndex, (byte) 4, (byte) 0, (byte) 0);
			isWaitingClaim = false;
			actionSubmitted = true;
		} else if (ids == ID_PASS) {
			// Pass is the only answer that speaks immediately; the others wait for the 719 sound.
			MahjongGameController.getInstance().sendPairData(tableIndex, seatIndex);
			isWaitingClaim = false;
			actionSubmitted = true;
			GameConnection.getInstance().speakReward("跳过");
		}
		cancelCountDown();
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 717: 服务端询问操作
	 * seatId(1)+actionCount(1)+actionTypes(N)+tile(1)+chowChoiceCount(1)+chowChoices(M*2)+queryType(1)
	 */
	private void onActionPrompt(byte[] body) {
		// Layout after byte 4: seat, action count, actions, tile, then an optional chow count with
		// pairs and an optional query type. Example: count 2 needs at least 9 bytes and puts the
		// tile at byte 8 and the chow count at byte 9. Counts outside 0..4 reject the packet; more
		// than 16 pairs, or pairs that do not fit, are not added.
		if (body == null || body.length < 7) {
			Log.e("Util_", "[MJ] 717数据长度不足, len=" + (body == null ? "null" : body.length));
			return;
		}
		int seatId = body[4] & 0xFF;
		byte actionCount = body[5];
		if (actionCount < 0 || actionCount > 4 || body.length < 6 + actionCount + 1) {
			Log.e("Util_", "[MJ] 717动作数非法: count=" + (int) actionCount);
			return;
		}
		int cursor = 6;
		actions = new byte[actionCount];
		for (int i = 0; i < actionCount; i++) {
			actions[i] = body[cursor++];
		}
		discardTile = body[cursor++];
		chowCombos.clear();
		// 解析吃多种组合
		if (cursor < body.length) {
			int chowCount = body[cursor++] & 0xFF;
			if (chowCount <= 16 && body.length >= cursor + chowCount * 2) {
				for (int i = 0; i < chowCount; i++) {
					byte t1 = body[cursor++];
					byte t2 = body[cursor++];
					chowCombos.add(new byte[]{t1, t2});
				}
			}
		}
		// A body that ends before this byte gives query type 0, a claim on a discard.
		if (cursor < body.length) {
			queryType = body[cursor];
		} else {
			queryType = 0;
		}

		Log.e("Util_", "[MJ] 717: seatId=" + seatId
				+ " actions=" + Arrays.toString(actions)
				+ " discardTile=" + (int) discardTile
				+ " chowCombos=" + chowCombos.size()
				+ " queryType=" + (int) queryType
				+ " mySeat=" + mySeat);

		cancelTimeoutRunnable();
		// A query for this seat opens the claim window: currentTurn is cleared, the countdown is
		// set to 30000 ms, and claimFromSeat is the last discarder unless the query type marks a
		// self-draw.
		if (seatId == mySeat) {
			isWaitingClaim = true;
			actionSubmitted = false;
			currentTurn = -1;
			afterDiscard = false;
			// queryType 为 1/3/4 时是自己摸牌后的询问，没有出牌方
			boolean isDraw = (queryType == 1) || (queryType == 3) || (queryType == 4);
			claimFromSeat = isDraw ? -1 : lastDiscardSeat;
			startCountDown(30000);
			StringBuilder msg = new StringBuilder();
			if (isDraw && containsHu(actions)) {
				msg.append("您自摸，可以选择: ");
			} else {
				msg.append("您可以选择: ");
			}
			msg.append(getClaimOptionsBracketText());
			// For query types 1 and 4, a draw announcement still waiting in the queue is cancelled
			// and its tile name becomes the start of the claim prompt, so the player hears one
			// sentence.
			byte pendingTile = (queryType == 1 || queryType == 4) && autoDiscardTile >= 0 ? autoDiscardTile : -1;
			if (pendingTile >= 0) {
				cancelAutoDiscard();
				msg.insert(0, "您摸到" + MahjongTileNames.name(pendingTile) + "，");
			}
			// The prompt waits for current voices to finish and is dropped if the claim has been
			// answered by then.
			scheduleDiscardPrompt(msg.toString(), pendingTile);
		} else {
			// Another seat is deciding: it becomes currentTurn, so the status reads 等待 that seat,
			// and local claim options are cleared.
			isWaitingClaim = false;
			actions = null;
			currentTurn = seatId;
			afterDiscard = false;
			cancelCountDown();
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 出牌
	 */
	private void discardTile(int tableIndex, int seatIndex, int handPos) {
		// Checks a discard before sending: it must be this seat's turn; in Sichuan a suit must be
		// chosen and, while any tile of that suit is held, only that suit may go; in Beijing the
		// bonus tile is refused. Example: missingSuit 1 with a 条 tile held, tile 3 gives 3 / 9 =
		// 0, so it is refused.
		byte tile = hand[handPos];
		if (currentTurn != mySeat) {
			String reason = "";
			if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
					&& missingSuit >= 0 && currentTurn == -1) {
				reason = "等待其他玩家定缺";
			} else if (currentTurn >= 0 && mySeat >= 0) {
				reason = "未轮到您出牌，请等待" + getSeatRelation(currentTurn) + "出牌";
			} else {
				reason = "未轮到您出牌";
			}
			GameConnection.getInstance().speakReward(reason);
			return;
		}
		// 四川必须先定缺才能出牌
		if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN && missingSuit < 0) {
			GameConnection.getInstance().speakReward("请先等待定缺");
			return;
		}
		// 四川有缺门牌时必须先打出缺门牌
		if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN && missingSuit >= 0
				&& hasMissingSuitTile()
				&& (tile & 0xFF) / 9 != missingSuit) {
			GameConnection.getInstance().speakReward("请先打出缺门牌");
			return;
		}
		// 北京麻将会牌不能打出
		if (GameController.getInstance().getGameType() == GameType.MJ_BEIJING
				&& bonusTile >= 0 && (tile & 0xFF) == bonusTile) {
			GameConnection.getInstance().speakReward("会牌禁止打出，请选择其他牌");
			return;
		}
		// After sending, the turn moves ahead to the next seat and the sound or tile name plays
		// now. selfDiscardEcho tells onOtherDiscard to skip the repeat when the server echoes the
		// discard; the tile leaves the hand only when that 716 echo arrives.
		MahjongGameController.getInstance().sendDiscard(tableIndex, seatIndex, tile);
		currentTurn = (seatIndex + 1) % 4;
		cancelCountDown();

		if (MahjongSoundManager.isSoundEnabled()) {
			MahjongSoundManager.playDiscard(this, "", tile & 0xFF,
					getPlayerSex(seatIndex));
			selfDiscardEcho = true;
		} else {
			GameConnection.getInstance().speakReward(MahjongTileNames.name(tile));
			selfDiscardEcho = true;
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 716: 有人打牌
	 */
	private void onOtherDiscard(byte[] body) {
		// Handles every discard, this player's echo included: it writes the record, appends to the
		// seat's discards, and for this seat removes the tile from the hand.
		if (body == null || body.length < 6) return;
		int seatId = body[4] & 0xFF;
		byte tile = body[5];
		String who = getSeatRelation(seatId);
		discardLog.add((seatId == mySeat ? "我" : getSeatRelation(seatId)) + "，出，" + MahjongTileNames.name(tile));
		lastDiscarder = seatId;
		lastDiscardSeat = seatId;
		if (seatId == mySeat) {
			if (discards != null && seatId >= 0 && seatId < discards.length) {
				discards[seatId].add(tile);
			}
			hand = removeTile(hand, tile);
			if (selfDiscardEcho) {
				selfDiscardEcho = false;
			} else {
				MahjongSoundManager.playDiscard(this, "", tile & 0xFF,
						getPlayerSex(seatId));
				if (!MahjongSoundManager.isSoundEnabled()) {
					GameConnection.getInstance().speakReward(MahjongTileNames.name(tile));
				}
			}
		} else {
			if (discards != null && seatId >= 0 && seatId < discards.length) {
				discards[seatId].add(tile);
			}
			MahjongSoundManager.playDiscard(this, who, tile & 0xFF,
					getPlayerSex(seatId));
			if (!MahjongSoundManager.isSoundEnabled()) {
				GameConnection.getInstance().speakReward(who + MahjongTileNames.name(tile));
			}
		}
		// The next seat becomes currentTurn unless it is this player, whose turn starts with the
		// 714 draw. Example: seat 3 discards with mySeat 0; nextTurn is 0, currentTurn is not
		// changed, and afterDiscard shows 等待上家出牌.
		int nextTurn = (seatId + 1) % 4;
		if (nextTurn != mySeat) {
			currentTurn = nextTurn;
		}
		afterDiscard = true;
		cancelCountDown();
		// Any open claim ends once another discard arrives.
		resetClaimState();
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 714: 摸牌
	 */
	private void onDrawTile(byte[] body) {
		// Layout: seat at byte 4, tile at 5, wall count in bytes 6 and 7 with the high byte first;
		// 0x00 0x5A gives 90.
		if (body == null || body.length < 8) {
			Log.e("Util_", "[MJ] 714数据长度不足, len=" + (body == null ? "null" : body.length));
			return;
		}
		int seatId = body[4] & 0xFF;
		byte tile = body[5];
		wallCount = ((body[6] & 0xFF) << 8) | (body[7] & 0xFF);

		Log.e("Util_", "[MJ] 714: seatId=" + seatId + " tile=" + (int) tile
				+ " wall=" + wallCount + " mySeat=" + mySeat + " hand=" + hand.length);

		// The previous step's pending draw voice and claim prompt are dropped, so they cannot play
		// over this draw.
		cancelAutoDiscard();
		cancelTimeoutRunnable();
		// Other seats' draws get only the sound; -2 and other negative tiles play nothing.
		if (seatId != mySeat && tile >= 0 && tile != -2) {
			MahjongSoundManager.playDraw(this);
		}
		if (seatId == mySeat) {
			resetClaimState();
			afterDiscard = false;
			// -2 gives the turn without a tile. A non-negative tile is appended and the hand
			// re-sorted. Other negative values only clear claim state for this seat.
			if (tile == -2) {
				currentTurn = seatId;
			} else if (tile >= 0) {
				byte[] newHand = new byte[hand.length + 1];
				System.arraycopy(hand, 0, newHand, 0, hand.length);
				newHand[hand.length] = tile;
				byte[] sorted = MahjongTileNames.sortedCopy(newHand);
				hand = sorted;
				// 定位摸牌：倒序找匹配tile的下标
				if (!trusteeActive) {
					// Searches from the end, so with duplicates focus goes to the last copy of the
					// drawn tile in the sorted hand.
					for (int i = hand.length - 1; i >= 0; i--) {
						if ((hand[i] & 0xFF) == (tile & 0xFF)) {
							pendingHandIndex = i;
							break;
						}
					}
				}
				currentTurn = seatId;
			}
			// In trustee mode no countdown runs for this seat; otherwise the room turn time
			// starts.
			if (trusteeActive) {
				cancelCountDown();
			} else {
				startTimer();
			}
			// A real tile's announcement waits for current voices through scheduleAutoDiscard, and
			// a 717 arriving first can take it over; negative tiles are handled right away.
			if (tile >= 0) {
				scheduleAutoDiscard(tile);
			} else {
				handleTileDraw(tile);
			}
		} else {
			resetClaimState();
			afterDiscard = false;
			cancelCountDown();
			currentTurn = seatId;
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 725: 托管已结束
	 */
	private void onTrusteeCancelledAll(byte[] body) {
		// Clears trustee state without speaking, in contrast with the 647 reply.
		trusteeActive = false;
		timedOut = false; // 取消托管后清除超时状态
		trusteeRequestPending = false;
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 728: 补花
	 * seatId(1)+flowerTile(1)+totalFlowers(1)
	 */
	private void onFlowerDrawn(byte[] body) {
		// Layout: seat at byte 4, flower tile at 5, the server's running total at 6. The spoken
		// count uses that total, not the local list size. flowers is created here if no 713 or 624
		// has set it up.
		if (body == null || body.length < 7) return;
		int seatId = body[4] & 0xFF;
		byte flowerTile = body[5];
		int totalFlowers = body[6] & 0xFF;
		int mySeatVal = mySeat;

		Log.e("Util_", "[MJ] 728花牌: seatId=" + seatId + " flower=" + (flowerTile & 0xFF) + " count=" + totalFlowers);

		MahjongSoundManager.playBuhua(this, flowerTile & 0xFF,
				getPlayerSex(seatId));

		// 追踪花牌
		if (seatId >= 0 && seatId < 4) {
			if (flowers == null) {
				flowers = new ArrayList[4];
				for (int i = 0; i < 4; i++) flowers[i] = new ArrayList<Byte>();
			}
			if (flowers[seatId] == null) flowers[seatId] = new ArrayList<Byte>();
			flowers[seatId].add(flowerTile);
		}

		String role = seatId == mySeatVal ? "您" : getSeatRelation(seatId);
		String flowerTileName = MahjongTileNames.name(flowerTile);
		GameConnection.getInstance().speakReward(role + "摸到花牌" + flowerTileName + "，累计" + totalFlowers + "张");
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 720: 胡牌/流局结算
	 * seatId(1)+winType(1)+patternCount(1)+patterns(N)
	 * +basePoint(4)+multiplier(4)+winScore(4)+loseScore(4)
	 * +dischargerSeat(1)+twoHour(4)+selfDrawBonus(4)+finish(1)+birdCount(1)+birdHitCount(1)+birdTiles(4)
	 * +winnerCount(1)+winnerSeats(N)+[finish] scoreDiffs(4x4)+kongCounts(4)+hornCount(1)+hornSeats(N)
	 */
	private void onRoundResult(byte[] body) {
		// Builds matching display and speech texts; speech adds [n2] before numbers. Fixed part:
		// winner seat (255 for a draw game), win type (1 self-draw), pattern count up to 32 and
		// the codes, then four ints: base, multiplier, win and lose score. Example: 3 patterns
		// gives scoreStart 10, ints at 10, 14, 18 and 22, and cur 26 for the discharger seat.
		if (body == null || body.length < 24) return;
		int winnerSeat = body[4] & 0xFF;
		boolean selfDraw = body[5] == 1;  // winType (1=自摸)
		byte patternCount = body[6];
		if (patternCount < 0 || patternCount > 32) return;
		int scoreStart = 7 + patternCount;
		if (body.length < scoreStart + 17) return;
		byte[] patterns = new byte[patternCount];
		System.arraycopy(body, 7, patterns, 0, patternCount);
		int basePoint = ByteUtil.readIntAt(body, scoreStart);
		int multiplier = ByteUtil.readIntAt(body, scoreStart + 4);
		int winScore = ByteUtil.readIntAt(body, scoreStart + 8);
		int loseScore = ByteUtil.readIntAt(body, scoreStart + 12);
		int cur = scoreStart + 16;
		int mySeatVal = mySeat;
		int winnerSeatVal = winnerSeat;
		// 解析扩展字段
		int dischargerSeat = (cur < body.length) ? (body[cur] & 0xFF) : 255;
		int twoHour = (cur + 4 < body.length) ? ByteUtil.readIntAt(body, cur + 1) : 0;
		int selfDrawBonus = (cur + 8 < body.length) ? ByteUtil.readIntAt(body, cur + 5) : 0;
		boolean finish = !(cur + 9 < body.length && body[cur + 9] == 0);
		int birdCount = (cur + 10 < body.length) ? (body[cur + 10] & 0xFF) : 0;
		int birdHitCount = (cur + 11 < body.length) ? (body[cur + 11] & 0xFF) : 0;
		byte[] birdTiles = new byte[4]; // 固定4字节
		if (cur + 12 < body.length) {
			System.arraycopy(body, cur + 12, birdTiles, 0, 4);
		}
		int winnerCount = (cur + 16 < body.length) ? (body[cur + 16] & 0xFF) : 0;
		int[] winnerSeats = new int[winnerCount];
		// A winner count above 4, or one whose seats do not fit, is treated as 0, which also fixes
		// where the later blocks are read.
		if (winnerCount > 0 && winnerCount <= 4 && cur + 17 + winnerCount <= body.length) {
			for (int i = 0; i < winnerCount; i++) winnerSeats[i] = body[cur + 17 + i] & 0xFF;
		} else {
			winnerCount = 0;
		}

		// 各家净输赢和杠数(仅finish=true)
		int[] scoreDiffs = null;
		int[] kongCounts = null;
		// Four score ints and then four kong-count bytes follow the winners, on finishing results
		// only; the horn block position below moves by whatever was actually read.
		if (finish) {
			int pos = cur + 17 + winnerCount;
			if (body.length >= pos + 16) {
				scoreDiffs = new int[4];
				for (int i = 0; i < 4; i++) {
					scoreDiffs[i] = ByteUtil.readIntAt(body, pos + i * 4);
				}
			}
		}
		if (finish && scoreDiffs != null) {
			int pos = cur + 17 + winnerCount + 16;
			if (body.length >= pos + 4) {
				kongCounts = new int[4];
				for (int i = 0; i < 4; i++) {
					kongCounts[i] = body[pos + i] & 0xFF;
				}
			}
		}
		int hornPos = cur + 17 + winnerCount;
		if (scoreDiffs != null) hornPos += 16;
		if (kongCounts != null) hornPos += 4;
		int hornCount = 0;
		int[] hornSeats = new int[0];
		// The horn block needs at least five bytes from its start; only counts 2 to 4 are
		// announced.
		if (hornPos + 5 <= body.length) {
			int count = body[hornPos] & 0xFF;
			if (count > 0 && count <= 4) {
				hornCount = count;
				hornSeats = new int[count];
				for (int i = 0; i < count; i++) hornSeats[i] = body[hornPos + 1 + i] & 0xFF;
			}
		}

		int winnerVoice = (winnerSeat == 255) ? 0 : getPlayerSex(winnerSeat);

		// Marks the controller as out of a game before any dialog opens.
		if (finish) {
			MahjongGameController.getInstance().setGameStarted(false);
		}

		// 立即取消倒计时，防止结算后重复弹窗
		cancelCountDown();

		String settlementCurrency = GameController.getInstance().getCurrencyName();
		StringBuilder displayText = new StringBuilder();
		StringBuilder speakText = new StringBuilder();

		// Text cases: draw game (naming any listed winners), two or more winners on a finishing
		// result, then one winner. Loss lines appear only when this player has not already won
		// (gameOver); with one winner, also only on self-draw or when this player discharged.
		if (winnerSeat == 255) {
			// 流局
			if (winnerCount > 0) {
				StringBuilder winners = new StringBuilder();
				for (int i = 0; i < winnerCount; i++) {
					if (i > 0) winners.append("、");
					winners.append(getPlayerName(winnerSeats[i]));
				}
				displayText.append("游戏结束，流局！").append(winners).append("胡牌");
				speakText.append("游戏结束，流局！").append(winners).append("胡牌");
			} else {
				displayText.append("游戏结束，流局！无人胡牌");
				speakText.append("游戏结束，流局！无人胡牌");
			}
		} else if (winnerCount >= 2 && finish) {
			// 多人胡牌
			StringBuilder allWinners = new StringBuilder();
			StringBuilder others = new StringBuilder();
			for (int i = 0; i < winnerCount; i++) {
				if (i > 0) allWinners.append("、");
				allWinners.append(getPlayerName(winnerSeats[i]));
				if (winnerSeats[i] != mySeatVal) {
					if (others.length() > 0) others.append("、");
					others.append(getPlayerName(winnerSeats[i]));
				}
			}
			// others leaves out this seat, so the 您和 form lists only the co-winners.
			if (winnerSeatVal == mySeatVal) {
				displayText.append("您和").append(others).append("赢啦，收获").append(winScore).append(settlementCurrency);
				speakText.append("您和").append(others).append("赢啦，收获[n2]").append(winScore).append(settlementCurrency);
				if (twoHour > 0) {
					displayText.append("，二小时额外奖励").append(twoHour).append(settlementCurrency);
					speakText.append("，二小时额外奖励[n2]").append(twoHour).append(settlementCurrency);
				}
				if (selfDraw && selfDrawBonus > 0) {
					displayText.append("，自摸加底").append(selfDrawBonus).append(settlementCurrency);
					speakText.append("，自摸加底[n2]").append(selfDrawBonus).append(settlementCurrency);
				}
			} else {
				if (gameOver) {
					displayText.append("您和").append(others).append("赢了");
					speakText.append("您和").append(others).append("赢了");
				} else {
					displayText.append(allWinners).append("赢了，您输了，失去").append(loseScore).append(settlementCurrency);
					speakText.append(allWinners).append("赢了，您输了，失去[n2]").append(loseScore).append(settlementCurrency);
				}
			}
		} else {
			// 正常结算
			if (winnerSeatVal == mySeatVal) {
				displayText.append("您赢啦，收获").append(winScore).append(settlementCurrency);
				speakText.append("您赢啦，收获[n2]").append(winScore).append(settlementCurrency);
				if (twoHour > 0) {
					displayText.append("，二小时额外奖励").append(twoHour).append(settlementCurrency);
					speakText.append("，二小时额外奖励[n2]").append(twoHour).append(settlementCurrency);
				}
				if (selfDraw && selfDrawBonus > 0) {
					displayText.append("，自摸加底").append(selfDrawBonus).append(settlementCurrency);
					speakText.append("，自摸加底[n2]").append(selfDrawBonus).append(settlementCurrency);
				}
			} else {
				displayText.append(getPlayerName(winnerSeatVal)).append("赢了");
				speakText.append(getPlayerName(winnerSeatVal)).append("赢了");
				if (!gameOver && (selfDraw || dischargerSeat == mySeatVal)) {
					displayText.append("，您输了，失去").append(loseScore).append(settlementCurrency);
					speakText.append("，您输了，失去[n2]").append(loseScore).append(settlementCurrency);
				}
			}
		}

		// 一炮双响/一炮三响
		if (hornCount >= 2) {
			// Seats above 3 are skipped; three or more horns are called 一炮三响.
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < hornCount; i++) {
				if (hornSeats[i] > 3) continue;
				if (names.length() > 0) names.append("、");
				names.append(getPlayerName(hornSeats[i]));
			}
			if (names.length() > 0) {
				String kind;
				if (hornCount >= 3) kind = "一炮三响：";
				else kind = "一炮双响：";
				String hornText = kind + names + "同时胡这张牌";
				displayText.append("，").append(hornText);
				speakText.append("，").append(hornText);
			}
		}

		// 累计本次对局结算得分
		if (winnerSeatVal == mySeatVal) totalScore += winScore + twoHour;
		else if (winnerSeatVal != 255 && !gameOver && (selfDraw || dischargerSeat == mySeatVal)) {
			// The running total follows the spoken result: a win adds winScore plus twoHour (120 +
			// 30 = 150), and a charged loss subtracts loseScore.
			totalScore -= loseScore;
		}

		// Pattern names follow the outcome for any result with a winner, draw games excepted.
		if (winnerSeat != 255) {
			StringBuilder patName = new StringBuilder();
			patName.append(selfDraw ? "自摸" : "点炮").append("，番型: ");
			// 花牌满8张时显示为八花齐
			int flowerCount = 0;
			// Occurrences of code 26 are counted first; eight or more are reported once as 八花齐,
			// fewer as 花牌 or 花牌N张 after the other names.
			for (int i = 0; i < patternCount; i++) {
				if (patterns[i] == 26) flowerCount++;
			}
			boolean skipFlowers = (flowerCount >= 8);
			for (int i = 0; i < patternCount; i++) {
				switch (patterns[i]) {
					case 1:
						patName.append("平胡 ");
						break;
					case 2:
						patName.append("对对胡 ");
						break;
					case 3:
						patName.append("清一色 ");
						break;
					case 4:
						patName.append("七对 ");
						break;
					case 5:
						patName.append("天胡 ");
						break;
					case 6:
						patName.append("地胡 ");
						break;
					case 7:
						patName.append("杠上花 ");
						break;
					case 8:
						patName.append("海底捞 ");
						break;
					case 9:
						patName.append("暗杠 ");
						break;
					case 10:
						patName.append("明杠 ");
						break;
					case 11:
						patName.append("补杠 ");
						break;
					case 12:
						patName.append("抢杠胡 ");
						break;
					case 13:
						patName.append("清对 ");
						break;
					case 14:
						patName.append("将对 ");
						break;
					case 15:
						patName.append("根 ");
						break;
					case 16:
						patName.append("大三元 ");
						break;
					case 17:
						patName.append("大四喜 ");
						break;
					case 18:
						patName.append("十三幺 ");
						break;
					case 19:
						patName.append("混一色 ");
						break;
					case 20:
						patName.append("混幺九 ");
						break;
					case 21:
						patName.append("小三元 ");
						break;
					case 22:
						patName.append("将一色 ");
						break;
					case 23:
						patName.append("将将胡 ");
						break;
					case 24:
						patName.append("捉五魁 ");
						break;
					case 25:
						patName.append("一条龙 ");
						break;
					case 27:
						patName.append("鸡胡 ");
						break;
					case 28:
						patName.append("混碰 ");
						break;
					case 29:
						patName.append("清碰 ");
						break;
					case 30:
						patName.append("字一色 ");
						break;
					case 31:
						patName.append("清幺九 ");
						break;
					case 32:
						patName.append("小四喜 ");
						break;
					case 33:
						patName.append("九莲宝灯 ");
						break;
					case 34:
						patName.append("无混儿 ");
						break;
					// Code 35 is named 乱风向 in Shanghai games and 风一色 elsewhere.
					case 35:
						if (GameController.getInstance().getGameType() == GameType.MJ_SHANGHAI) {
							patName.append("乱风向 ");
						} else {
							patName.append("风一色 ");
						}
						break;
					case 36:
						if (skipFlowers) break; // 花牌满8张时在后面统一显示八花齐
						patName.append("八花齐 ");
						break;
					case 37:
						patName.append("自摸 ");
						break;
					case 38:
						patName.append("全求人 ");
						break;
				}
			}
			if (skipFlowers) {
				patName.append("八花齐 ");
			} else if (flowerCount > 0) {
				if (flowerCount == 1) patName.append("花牌 ");
				else patName.append("花牌").append(flowerCount).append("张 ");
			}
			// Base and multiplier follow the patterns; bird tiles are named in order up to
			// birdCount, then the hit count.
			patName.append("，底分").append(basePoint).append("，倍率").append(multiplier);
			if (birdCount > 0) {
				patName.append("，扎鸟").append(birdCount).append("张: ");
				for (int i = 0; i < birdCount; i++) {
					patName.append(MahjongTileNames.name(birdTiles[i])).append(" ");
				}
				patName.append("中").append(birdHitCount).append("张");
			}
			displayText.append("，").append(patName);
			speakText.append("，").append(patName);
		}

		// 本局净赚/净赔
		if (finish && scoreDiffs != null && mySeatVal >= 0 && mySeatVal < 4) {
			// Own net result from scoreDiffs[mySeat]; zero is left out. Example: -80 gives 本局净赔80.
			int myDiff = scoreDiffs[mySeatVal];
			if (myDiff != 0) {
				displayText.append("，本局").append(myDiff >= 0 ? "净赚" : "净赔").append(Math.abs(myDiff)).append(settlementCurrency);
				speakText.append("，[n2]本局").append(myDiff >= 0 ? "净赚[n2]" : "净赔[n2]").append(Math.abs(myDiff)).append(settlementCurrency);
			}
		}
		// 各家净输赢和杠数
		if (finish && scoreDiffs != null && kongCounts != null) {
			// Seats with a zero difference and no kongs are left out; the line is added only if
			// some seat remains.
			StringBuilder scoreText = new StringBuilder();
			StringBuilder scoreSpeak = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				int diff = scoreDiffs[i];
				int kongs = (i < kongCounts.length) ? kongCounts[i] : 0;
				if (diff == 0 && kongs == 0) continue;
				if (scoreText.length() > 0) {
					scoreText.append("，");
					scoreSpeak.append("，");
				}
				scoreText.append(getPlayerName(i));
				scoreSpeak.append(getPlayerName(i));
				if (diff > 0) {
					scoreText.append("净赚").append(diff).append(settlementCurrency);
					scoreSpeak.append("净赚[n2]").append(diff).append(settlementCurrency);
				} else if (diff < 0) {
					scoreText.append("净赔").append(Math.abs(diff)).append(settlementCurrency);
					scoreSpeak.append("净赔[n2]").append(Math.abs(diff)).append(settlementCurrency);
				}
				if (kongs > 0) {
					scoreText.append(kongs).append("杠");
					scoreSpeak.append("[n2]").append(kongs).append("杠");
				}
			}
			if (scoreText.length() > 0) {
				displayText.append("，").append(scoreText);
				speakText.append("，").append(scoreSpeak);
			}
		}

		if (finish) {
			displayText.append("，左滑返回，右滑确定!");
			speakText.append("，左滑返回，右滑确定!");
		} else {
			displayText.append("，血战到底，对局继续!");
			speakText.append("，血战到底，对局继续!");
		}

		final boolean confirm = finish;
		final String displayStr = displayText.toString();
		final String speakStr = speakText.toString();
		// One-shot guard shared by the direct call and onBackPressed, so the dialog opens once.
		final boolean[] dialogTriggered = new boolean[]{false};

		final Runnable onWinDisplayed = new Runnable() {
			@Override
			public void run() {
				if (dialogTriggered[0]) return;
				dialogTriggered[0] = true;
				// 清除引用，防止后续 onBackPressed 重复触发
				if (pendingWinAction == this) pendingWinAction = null;
				showGameOverDialog(confirm, displayStr, speakStr);
			}
		};

		// A win plays the hu sound with its patterns; a finishing result then shows the dialog at
		// once. A continuing result sets pendingWinAction to null and shows no dialog; a
		// continuing draw game does nothing here.
		if (winnerSeat != 255) {
			pendingWinAction = finish ? onWinDisplayed : null;
			String who = (winnerSeat == mySeatVal) ? "" : getSeatRelation(winnerSeat);
			MahjongSoundManager.playHuWithFans(this, who, winnerVoice, selfDraw, patterns, !finish, null);
			if (finish) onWinDisplayed.run();
		} else if (finish) {
			// 流局，立即弹窗
			pendingWinAction = onWinDisplayed;
			onWinDisplayed.run();
		}

		// The round continues: a winning seat becomes a spectator, and the local wait state and
		// turn are cleared until the next packet.
		if (!finish) {
			if (winnerSeat == mySeatVal) {
				gameOver = true;
			}
			// 血战继续，取消本地等待状态和倒计时
			resetClaimState();
			cancelCountDown();
			currentTurn = -1;
			itemRefresher.doSomethingWithItemList();
			uiHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 713: 游戏开始
	 * mySeat(1)+dealerSeat(1)+handLen(1)+hand(N)+wallCount(2)+bonusTile(1, 0xFF=无)
	 * +flowerItemCount(1)+[seat(1)+count(1)+tiles(N)]...
	 */
	private void onGameStart(byte[] body) {
		// Layout after byte 4: own seat, dealer, hand length and hand, wall count (two bytes, high
		// first), bonus tile and the flower block. Example: hand length 13 needs at least 22
		// bytes; the hand is bytes 7 to 19, the wall 20 and 21, the bonus tile 22.
		if (body == null || body.length < 9) return;
		int p = 4; // body[0~3] = 信封
		mySeat = body[p++] & 0xFF;
		dealerSeat = body[p++] & 0xFF;
		int handLen = body[p++];
		if (handLen < 0 || body.length < 7 + handLen + 2) return;
		hand = new byte[handLen];
		System.arraycopy(body, p, hand, 0, handLen);
		p += handLen;
		wallCount = ((body[p] & 0xFF) << 8) | (body[p + 1] & 0xFF);
		p += 2;
		// body[p] = 会牌: 0xFF=无会牌
		if (body.length >= p + 1) {
			byte newBonusTile = body[p];
			// 0xFF means no bonus tile; other values are stored unsigned.
			bonusTile = ((newBonusTile & 0xFF) != 0xFF) ? (newBonusTile & 0xFF) : -1;
		} else {
			bonusTile = -1;
		}
		p += 1;
		flowers = new ArrayList[4];
		for (int i = 0; i < 4; i++) flowers[i] = new ArrayList<Byte>();
		selfDiscardEcho = false;
		// 花牌: count(1)+[seat(1)+flowerCount(1)+flowers(N)]
		if (body.length >= p + 1) {
			// Flower block: an entry count, then per entry a seat, a count and that many tiles.
			// Parsing stops at the first seat outside 0..3 or a count that would run past the end.
			int outerCount = body[p++] & 0xFF;
			for (int i = 0; i < outerCount && p + 2 <= body.length; i++) {
				int pSeat = body[p++] & 0xFF;
				if (pSeat < 0 || pSeat >= 4) break;
				int fCount = body[p++] & 0xFF;
				if (body.length < p + fCount) break;
				for (int j = 0; j < fCount; j++) {
					flowers[pSeat].add(body[p++]);
				}
			}
		}
		// 手牌排序
		hand = MahjongTileNames.sortedCopy(hand);
		// Every per-seat collection is recreated, so nothing from an earlier round survives.
		// currentTurn starts at the dealer, except in Sichuan, where it stays -1 until suit
		// selection ends.
		lastKongTile = -1;
		discards = new ArrayList[4];
		melds = new ArrayList[4];
		hiddenKongFlags = new boolean[4][];
		for (int i = 0; i < 4; i++) {
			discards[i] = new ArrayList<Byte>();
			melds[i] = new ArrayList<byte[]>();
			hiddenKongFlags[i] = new boolean[0];
		}
		discardLog.clear();
		lastDiscarder = -1;
		trusteeActive = false;
		awaitingTrusteeReply = false;
		waitingMissingSuit = false;
		resetClaimState();
		cancelCountDown();
		currentTurn = GameController.getInstance().getGameType() == GameType.MJ_SICHUAN ? -1 : dealerSeat;
		missingSuit = -1;
		gameOver = false;
		kongScore = 0;
		totalScore = 0;
		pendingWinAction = null;
		MahjongGameController.getInstance().setGameStarted(true);
		MahjongGameController.getInstance().setPlayingActivityStarted(true);

		// 播放发牌音效，结束后播报开局信息
		MahjongSoundManager.playShuffle(this, new Runnable() {
			@Override public void run() {
				if (isFinishing()) return;
				MahjongSoundManager.ensureBgMusic(MJGameActivity.this, 0);
				announceGameStart();
				itemRefresher.doSomethingWithItemList();
				uiHandler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * 624: 恢复游戏状态
	 */
	private void onRestoreGame(byte[] body) {
		// Rebuilds all state from a 624 reply. A non-zero byte 0 is a refusal: the recover flags
		// are reset so a later request can go out. Byte 2 other than 1 closes the screen. An int
		// at byte 3 gives the length of a block that is skipped, one more byte is passed, then the
		// seat. Example: length 5 puts the seat at 13, the hand length at 14 and the hand from 15.
		if (body == null || body.length < 3) return;
		if (body[0] != 0) {
			// 服务器拒绝恢复请求，标志复位待下次尝试
			resetRecoverFlags();
			return;
		}
		trusteeActive = false;
		timedOut = false;
		if (body[2] != 1) {
			finish();
			return;
		}
		if (body.length < 8) return;
		int skipLen = ByteUtil.readIntAt(body, 3);
		if (skipLen < 0) return;
		int seatPos = 7 + skipLen + 1;
		if (body.length < seatPos) return;
		int cur = seatPos + 1;
		mySeat = body[seatPos] & 0xFF;
		if (mySeat < 0 || mySeat >= 4) return;
		// 手牌
		byte handLen = body[cur++];
		if (handLen < 0) return;
		int meldCountPos = cur + handLen;
		if (body.length < meldCountPos + 1) return;
		hand = new byte[handLen];
		System.arraycopy(body, cur, hand, 0, handLen);
		lastKongTile = -1;
		melds = new ArrayList[4];
		hiddenKongFlags = new boolean[4][];
		for (int i = 0; i < 4; i++) {
			melds[i] = new ArrayList<byte[]>();
			hiddenKongFlags[i] = new boolean[0];
		}
		if (meldCountPos >= body.length) return;
		// 自己的副露: count(1)+[len(1)+tiles(len)]
		byte myMeldCount = body[meldCountPos];
		// Own melds: at most four, each of three or four tiles; any other value stops parsing.
		// melds is recreated again below, so the all-seat block decides what is finally shown.
		if (myMeldCount < 0 || myMeldCount > 4) return;
		cur = meldCountPos + 1;
		for (int m = 0; m < myMeldCount; m++) {
			if (cur >= body.length) return;
			byte tileCount = body[cur++];
			if (tileCount != 3 && tileCount != 4) return;
			if (body.length < cur + tileCount) return;
			byte[] tiles = new byte[tileCount];
			System.arraycopy(body, cur, tiles, 0, tileCount);
			cur += tileCount;
			melds[mySeat].add(tiles);
			boolean[] oldFlags = hiddenKongFlags[mySeat];
			int newLen = melds[mySeat].size();
			boolean[] newFlags = new boolean[newLen];
			System.arraycopy(oldFlags, 0, newFlags, 0, Math.min(oldFlags.length, newLen));
			hiddenKongFlags[mySeat] = newFlags;
		}
		// Dealer and current seat are single bytes; the wall count is a four-byte int here, unlike
		// the two bytes in 713 and 714.
		if (body.length < cur + 4 + 1 + 1) return;
		dealerSeat = body[cur++] & 0xFF;
		int currentSeat = body[cur++] & 0xFF;
		wallCount = ByteUtil.readIntAt(body, cur);
		cur += 4;
		hand = MahjongTileNames.sortedCopy(hand);
		// Claim state is cleared first, so only a pending block for this seat can turn it back on.
		isWaitingClaim = false;
		actions = null;
		discardTile = -1;
		claimFromSeat = -1;
		currentTurn = -1;
		// 待响应: seat(1, 0xFF=无)+actionCount(1)+actions(N)+tile(1)+chowCount(1)+chowCombos(M*2)
		int waitingSeat = -1;
		boolean claimParsed = false;
		// Pending block: seat (255 for none), action count, actions, tile and chow pairs. Only a
		// block for this seat with actions restores the claim; a count of 0 for this seat in a
		// Sichuan game with no suit yet restores suit selection.
		if (cur + 1 <= body.length) {
			int seatByte = body[cur] & 0xFF;
			waitingSeat = (seatByte == 255) ? -1 : seatByte;
			cur++;
			if (cur < body.length) {
				byte actionCount = body[cur++];
				if (actionCount > 0 && body.length >= cur + actionCount) {
					byte[] waitActions = new byte[actionCount];
					System.arraycopy(body, cur, waitActions, 0, actionCount);
					cur += actionCount;
					if (seatByte == mySeat && cur < body.length) {
						actions = waitActions;
						discardTile = body[cur++];
						claimFromSeat = seatByte;
						isWaitingClaim = true;
						actionSubmitted = false;
						chowCombos.clear();
						if (cur < body.length) {
							int chowCount = body[cur++] & 0xFF;
							if (chowCount <= 16 && body.length >= cur + chowCount * 2) {
								for (int i = 0; i < chowCount; i++) {
									byte t1 = body[cur++];
									byte t2 = body[cur++];
									chowCombos.add(new byte[]{t1, t2});
								}
							}
						}
						claimParsed = true;
					}
				} else if (actionCount == 0 && seatByte == mySeat
						&& GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
						&& missingSuit < 0) {
					// 轮到自己定缺
					waitingMissingSuit = true;
					missingSuit = -1;
				}
			}
		}
		// When no claim was taken, the tile byte and any chow pairs are skipped so the following
		// fields line up.
		if (!claimParsed) {
			// 跳过出牌字节和吃牌组合
			if (cur < body.length) cur++;
			if (cur < body.length) {
				int comboCount = body[cur++] & 0xFF;
				if (comboCount > 0 && comboCount <= 16 && body.length >= cur + comboCount * 2) {
					cur += comboCount * 2;
				}
			}
		}
		// 缺门(1)+托管(1)+已胡牌(1)
		int trusteePos = cur + 1;
		// The suit byte is accepted only as 0..2, trustee byte 1 turns trustee on, and game-over
		// byte 1 makes this seat a spectator. Positions advance whether or not the bytes existed.
		if (trusteePos <= body.length) {
			int ms = body[cur] & 0xFF;
			if (ms <= 2) missingSuit = ms;
		}
		if (trusteePos < body.length && (body[trusteePos] & 0xFF) == 1) {
			trusteeActive = true;
		}
		int gameOverPos = trusteePos + 1;
		if (gameOverPos < body.length) {
			gameOver = (body[gameOverPos] & 0xFF) == 1;
		}
		cur = gameOverPos + 1;
		// 花牌: count(1)+[seat(1)+flowerCount(1)+flowers(N)]
		flowers = new ArrayList[4];
		for (int i = 0; i < 4; i++) flowers[i] = new ArrayList<Byte>();
		// Flower and discard blocks share one format: an item count, then per item a seat, a tile
		// count and tiles. cur marks the end of what was consumed, so the next block starts there;
		// a bad seat or short body ends the loop early.
		if (cur < body.length) {
			int pos = cur + 1;
			int itemCount = body[cur] & 0xFF;
			int fi = 0;
			while (true) {
				if (fi >= itemCount || pos + 2 > body.length) {
					cur = pos;
					break;
				}
				int seatId = body[pos] & 0xFF;
				if (seatId < 0 || seatId >= 4) {
					cur = pos + 1;
					break;
				}
				cur = pos + 2;
				int fc = body[pos + 1] & 0xFF;
				if (body.length < cur + fc) break;
				for (int fj = 0; fj < fc; fj++) {
					flowers[seatId].add(body[cur++]);
				}
				fi++;
				pos = cur;
			}
		}
		// 各家已出的牌: 格式同花牌
		discards = new ArrayList[4];
		for (int i = 0; i < 4; i++) discards[i] = new ArrayList<Byte>();
		if (cur < body.length) {
			int pos = cur + 1;
			int itemCount = body[cur] & 0xFF;
			int fi = 0;
			while (true) {
				if (fi >= itemCount || pos + 2 > body.length) {
					cur = pos;
					break;
				}
				int seatId = body[pos] & 0xFF;
				if (seatId < 0 || seatId >= 4) {
					cur = pos + 1;
					break;
				}
				cur = pos + 2;
				int fc = body[pos + 1] & 0xFF;
				if (body.length < cur + fc) break;
				for (int fj = 0; fj < fc; fj++) {
					discards[seatId].add(body[cur++]);
				}
				fi++;
				pos = cur;
			}
		}
		// 所有玩家的副露: count(1)+[seat(1)+meldCount(1)+[len(1)+tiles(len)]...]
		melds = new ArrayList[4];
		hiddenKongFlags = new boolean[4][];
		for (int i = 0; i < 4; i++) {
			melds[i] = new ArrayList<byte[]>();
			hiddenKongFlags[i] = new boolean[0];
		}
		// All-seat melds: a seat count, then per seat the seat, a meld count and each meld as a
		// length plus tiles. The labelled block lets a bad seat or short body leave the section;
		// four-tile melds of all -1 get their hidden flag, and flags grow with the list.
		allMelds:
		{
			if (cur < body.length) {
				int pos = cur + 1;
				int seatCnt = body[cur] & 0xFF;
				for (int s = 0; s < seatCnt && pos + 2 <= body.length; s++) {
					int seatId = body[pos] & 0xFF;
					if (seatId < 0 || seatId >= 4) {
						cur = pos + 1;
						break allMelds;
					}
					cur = pos + 2;
					int mCount = body[pos + 1] & 0xFF;
					// This compares only the meld count with the remaining bytes; each meld's own
					// length is checked as it is read.
					if (body.length < cur + mCount) break allMelds;
					int mi = 0;
					while (true) {
						if (mi >= mCount || cur >= body.length) {
							pos = cur;
							break;
						}
						pos = cur + 1;
						byte tileCount = body[cur];
						cur = pos + tileCount;
						if (body.length < cur) break;
						byte[] mt = new byte[tileCount];
						System.arraycopy(body, pos, mt, 0, tileCount);
						melds[seatId].add(mt);
						boolean[] flags = hiddenKongFlags[seatId];
						int newLen = melds[seatId].size();
						boolean[] newFlags = new boolean[newLen];
						System.arraycopy(flags, 0, newFlags, 0, Math.min(flags.length, newLen));
						// 4 张都是 -1 时是暗杠
						if (tileCount == 4 && mt[0] == -1 && mt[1] == -1 && mt[2] == -1 && mt[3] == -1) {
							newFlags[melds[seatId].size() - 1] = true;
						}
						hiddenKongFlags[seatId] = newFlags;
						mi++;
					}
				}
				cur = pos;
			}
		}
		// 会牌: 0xFF=无
		bonusTile = -1;
		// Bonus tile at cur and server deadline seconds at cur+1, each using 0xFF for none or
		// unknown.
		if (cur < body.length) {
			int bt = body[cur] & 0xFF;
			if (bt != 0xFF) bonusTile = bt;
		}
		// 服务端截止倒计时秒数: 0xFF=未知
		serverDeadlineSec = -1;
		int deadlinePos = cur + 1;
		if (deadlinePos < body.length) {
			int dc = body[deadlinePos] & 0xFF;
			if (dc != 0xFF) serverDeadlineSec = dc;
		}
		// It counts as this player's turn only when the server's current seat is this seat and
		// nothing else applies: no own claim, suit choice, another seat's claim, spectating,
		// trustee, or an unchosen Sichuan suit.
		boolean someoneElseWaiting = waitingSeat >= 0 && waitingSeat != mySeat;
		// 四川麻将未定缺时不能出牌
		boolean sichuanPending = GameController.getInstance().getGameType() == GameType.MJ_SICHUAN
				&& missingSuit < 0 && !waitingMissingSuit;
		boolean isMyTurn = (currentSeat == mySeat && !isWaitingClaim && !waitingMissingSuit && !someoneElseWaiting
				&& !gameOver && !trusteeActive && !sichuanPending);
		if (isMyTurn) {
			currentTurn = mySeat;
		}
		// With nothing to answer, the countdown stops; otherwise a timer from calcTimeoutMillis
		// starts only if none is running, so a repeated restore does not restart the window.
		if (!isWaitingClaim && !waitingMissingSuit && !isMyTurn) {
			cancelCountDown();
		} else if (countDownTimer == null) {
			// 仅在倒计时尚未创建时创建，防止重复创建
			startCountDown(calcTimeoutMillis());
		}
		// Clears the recovery flags directly, leaving the connection's current command untouched,
		// unlike resetRecoverFlags.
		recovering = false;
		recoverRequested = false;
		MahjongGameController.getInstance().setGameStarted(true);
		MahjongGameController.getInstance().setPlayingActivityStarted(true);
		// After a trustee cancel, only the turn prompt (unless spoken in the last 10 s) or the
		// claim options are spoken. Otherwise the general restore text is spoken unless the screen
		// came back from a child page; if a turn prompt was recent, only 游戏状态已恢复 is said.
		if (needRefreshAfterCancel) {
			needRefreshAfterCancel = false;
			if (isMyTurn && !isRecentDraw()) {
				lastActionTime = System.currentTimeMillis();
				GameConnection.getInstance().speakReward(buildDiscardPrompt(null));
			} else if (isWaitingClaim) {
				GameConnection.getInstance().speakReward("您可以选择: " + getClaimOptionsBracketText());
			}
		}
		// 常规恢复语音（从子页面返回时不播报）
		else if (!resumeFromChat) {
			// 自己回合且刚播报过出牌提示时，只播报"游戏状态已恢复"
			boolean justDrew = (isMyTurn && isRecentDraw());
			if (isMyTurn && !justDrew) lastActionTime = System.currentTimeMillis();
			String voice = justDrew ? "游戏状态已恢复" : buildRecoverText(isMyTurn, currentSeat);
			GameConnection.getInstance().speakReward(voice);
		}
		resumeFromChat = false;
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 请求服务端下发游戏状态
	 */
	private void onRecoverRequest(byte[] cmdData) {
		// Only asks for a status query; the 624 reply is handled by onRestoreGame.
		MahjongGameController.getInstance().queryGameStatus();
	}

	/**
	 * 520: 被服务端请出桌子
	 */
	private void onLeaveTable() {
		// Releases media and the connection's current command before closing, so no sound or
		// command outlives the table.
		if (isFinishing()) return;
		AppContextHolder.log("MJ_", "[MJ] 收到离桌通知, 退出对局界面(被服务端请出桌子)");
		GameConnection.getInstance().clearCurrentCommand();
		MahjongSoundManager.releaseMedia();
		MahjongSoundManager.releaseAll();
		finish();
	}

	/**
	 * 719: 吃/碰/杠/胡
	 * seatId(1)+action(1)+tileCount(1)+tiles(N)
	 * +[杠] kongScore(4)+kongPay(4)+scope(1)+fromSeat(1)+kongType(1)
	 * +nextSeat(1)
	 */
	private void onMeldAction(byte[] body) {
		// Layout: seat at byte 4, action at 5, tile count at 6 (0..8), then tiles; a kong adds
		// gain and pay ints, scope and source-seat bytes, then a kong type byte; the next seat
		// comes last. Example: a four-tile kong has gain at 11, pay at 15, scope 19, source 20,
		// type 21 and next seat 22.
		if (body == null || body.length < 7) {
			Log.e("Util_", "[MJ] 719数据长度不足, len=" + (body == null ? "null" : body.length));
			return;
		}
		int seatId = body[4] & 0xFF;
		byte action = body[5];
		byte tileCount = body[6];
		if (tileCount < 0 || tileCount > 8 || body.length < 7 + tileCount) {
			Log.e("Util_", "[MJ] 719牌数非法: count=" + (int) tileCount + " len=" + body.length);
			return;
		}
		int cur = 7 + tileCount;
		byte[] tiles = new byte[tileCount];
		System.arraycopy(body, 7, tiles, 0, tileCount);
		Log.e("Util_", "[MJ] 719: seatId=" + seatId + " action=" + (int) action
				+ " tiles=" + Arrays.toString(tiles) + " mySeat=" + mySeat + " hand=" + hand.length);
		int kongGain;
		int kongPay;
		int kongScope;
		int kongFromSeat;
		if (action == 3 && cur + 10 <= body.length) {
			kongGain = ByteUtil.readIntAt(body, cur);
			kongPay = ByteUtil.readIntAt(body, cur + 4);
			kongScope = body[cur + 8] & 0xFF;
			kongFromSeat = body[cur + 9] & 0xFF;
			cur += 10;
		} else {
			kongGain = 0;
			kongPay = 0;
			kongFromSeat = -1;
			kongScope = -1;
		}
		byte kongType;
		if (action == 3 && cur < body.length) {
			kongType = body[cur];
			cur++;
		} else {
			kongType = -1;
		}
		byte nextSeat;
		if (cur < body.length) {
			nextSeat = body[cur];
		} else {
			nextSeat = -1;
		}
		// This seat's gain is added. Another seat's kong costs its pay when scope is 1 or this
		// seat supplied the tile, and nothing while spectating.
		if (action == 3 && kongScope != -1) {
			if (seatId == mySeat) {
				kongScore += kongGain;
			} else if (!gameOver && (kongScope == 1 || kongFromSeat == mySeat)) {
				kongScore -= kongPay;
			}
		}
		resetClaimState();
		cancelTimeoutRunnable();
		cancelCountDown();
		// A valid next seat moves the turn for chow, pung and kong, though currentTurn is set to
		// the acting seat again at the end.
		if (nextSeat >= 0 && nextSeat < 4 && (action == 1 || action == 2 || action == 3)) {
			currentTurn = nextSeat;
		}
		String who;
		if (seatId == mySeat) {
			who = "";
		} else {
			who = getSeatRelation(seatId);
		}
		// 暗杠占位：4 张都是 -1
		boolean hiddenPlaceholder = kongType == 1 && tileCount == 4
				&& tiles[0] == -1 && tiles[1] == -1 && tiles[2] == -1 && tiles[3] == -1;
		// An own placeholder takes its faces from lastKongTile. Without it the whole packet is
		// ignored: no meld, record or sound.
		if (hiddenPlaceholder && seatId == mySeat) {
			if (lastKongTile < 0) {
				Log.e("Util_", "[MJ] 719暗杠占位(自己)无本地杠牌值, 忽略");
				return;
			}
			tiles = new byte[]{(byte) lastKongTile, (byte) lastKongTile, (byte) lastKongTile, (byte) lastKongTile};
			lastKongTile = -1;
			hiddenPlaceholder = false;
		}
		if (seatId == mySeat && kongType != 1) {
			lastKongTile = -1;
		}
		// For chow and pung tiles[0] is the claimed discard, so up to two tiles are removed from
		// tiles[1..]; a kong removes up to four. Tiles already taken out by onActionClicked are
		// not found, removeTile returns the same array, and remaining does not drop. Example: pung
		// [5,5,5] removes two 5s.
		if (seatId == mySeat && !hiddenPlaceholder) {
			// 从手牌移除鸣牌所用的牌（吃/碰第一张是别人打出的牌）
			int start;
			int remaining;
			if (action == 1 || action == 2) {
				start = 1;
				remaining = 2;
			} else if (action == 3) {
				start = 0;
				remaining = 4;
			} else {
				start = 0;
				remaining = 0;
			}
			for (int t = start; t < tiles.length; t++) {
				byte tile = tiles[t];
				if (remaining <= 0 || hand.length == 0) break;
				byte[] newHand = removeTile(hand, tile);
				if (newHand != hand) {
					hand = newHand;
					remaining--;
				}
			}
			Log.e("Util_", "[MJ] 719自己操作后: hand=" + hand.length);
		}
		int voice = getPlayerSex(seatId);
		// 1 吃, 2 碰, 3 by kong type (1 暗杠, 2 补杠, else 杠), 4 胡牌, anything else 操作.
		String actionName = action != 1
				? action != 2
				? action != 3 ? action != 4 ? "操作" : "胡牌"
				: kongType == 1 ? "暗杠" : kongType == 2 ? "补杠" : "杠" : "碰" : "吃";
		String announce = (seatId == mySeat ? "您" : who) + actionName;
		// No speaker when the seat is another player but has no relation, for example while mySeat
		// is still -1.
		boolean hasSpeaker = seatId == mySeat || !who.isEmpty();
		// 自己的暗杠已在副露中时不再播报
		boolean alreadyShown = false;
		if (action == 3 && kongType == 1 && seatId == mySeat
				&& melds != null && mySeat >= 0 && melds[mySeat] != null) {
			for (byte[] m : melds[mySeat]) {
				if (m.length == 4) {
					boolean placeholder = m[0] == -1 && m[1] == -1 && m[2] == -1 && m[3] == -1;
					boolean same = tiles.length >= 1 && m[0] == tiles[0] && m[1] == tiles[0]
							&& m[2] == tiles[0] && m[3] == tiles[0];
					if (placeholder || same) {
						alreadyShown = true;
						break;
					}
				}
			}
		}
		if (melds != null && seatId >= 0 && seatId < melds.length) {
			// A hidden kong replaces an existing placeholder or four-of-a-kind; any other kong
			// replaces a matching pung of three; otherwise it is appended. Flags are resized to
			// the list length, and a newly appended hidden kong is flagged true.
			if (action == 3 && tiles.length > 0) {
				List<byte[]> list = melds[seatId];
				boolean replaced = false;
				if (kongType == 1 && !hiddenPlaceholder) {
					// 暗杠：替换已有的占位或同牌杠
					for (int mi = 0; mi < list.size(); mi++) {
						byte[] m = list.get(mi);
						if (m.length == 4 && tiles.length >= 1) {
							boolean placeholder = m[0] == -1 && m[1] == -1 && m[2] == -1 && m[3] == -1;
							boolean same = m[0] == tiles[0] && m[1] == tiles[0] && m[2] == tiles[0] && m[3] == tiles[0];
							if (placeholder || same) {
								list.set(mi, tiles);
								replaced = true;
								break;
							}
						}
					}
				} else if (!hiddenPlaceholder) {
					// 补杠：替换原来的碰
					for (int mi = 0; mi < list.size(); mi++) {
						byte[] m = list.get(mi);
						if (m.length == 3 && m[0] == tiles[0] && m[1] == tiles[0] && m[2] == tiles[0]) {
							list.set(mi, tiles);
							replaced = true;
							break;
						}
					}
				}
				if (!replaced) {
					list.add(tiles);
				}
				if (kongType == 1 && hiddenKongFlags[seatId] != null) {
					boolean[] oldFlags = hiddenKongFlags[seatId];
					int size = list.size();
					boolean[] newFlags = new boolean[size];
					System.arraycopy(oldFlags, 0, newFlags, 0, Math.min(oldFlags.length, size));
					if (!replaced) {
						newFlags[list.size() - 1] = true;
					}
					hiddenKongFlags[seatId] = newFlags;
				} else {
					boolean[] oldFlags = hiddenKongFlags[seatId];
					if (oldFlags != null && oldFlags.length != list.size()) {
						int size = list.size();
						boolean[] newFlags = new boolean[size];
						System.arraycopy(oldFlags, 0, newFlags, 0, Math.min(oldFlags.length, size));
						hiddenKongFlags[seatId] = newFlags;
					}
				}
			} else {
				// Non-kong actions append the tiles as a new meld and pad the flag array to the
				// new length.
				melds[seatId].add(tiles);
				if (hiddenKongFlags != null && seatId < hiddenKongFlags.length && hiddenKongFlags[seatId] != null
						&& hiddenKongFlags[seatId].length != melds[seatId].size()) {
					boolean[] oldFlags = hiddenKongFlags[seatId];
					int size = melds[seatId].size();
					boolean[] newFlags = new boolean[size];
					System.arraycopy(oldFlags, 0, newFlags, 0, Math.min(oldFlags.length, size));
					hiddenKongFlags[seatId] = newFlags;
				}
			}
		}
		// The record reads actor，action，tiles; a placeholder from another seat is written as [暗杠].
		StringBuilder record = new StringBuilder();
		record.append(seatId == mySeat ? "我" : getSeatRelation(seatId));
		record.append("，");
		record.append(actionName);
		record.append("，");
		if (kongType == 1 && hiddenPlaceholder) {
			record.append("[暗杠]");
		} else {
			for (byte t : tiles) {
				record.append(MahjongTileNames.name(t));
			}
		}
		discardLog.add(record.toString());
		lastDiscarder = seatId;
		String currency = GameController.getInstance().getCurrencyName();
		String kongText;
		if (action == 3 && kongScope != -1) {
			if (seatId == mySeat) {
				kongText = "，杠牌获得" + kongGain + currency;
			} else if (!gameOver && (kongScope == 1 || kongFromSeat == mySeat)) {
				kongText = "，杠牌失去" + kongPay + currency;
			} else {
				kongText = "";
			}
		} else {
			kongText = "";
		}
		Log.e("Util_", "[MJ] 719杠牌得分: 杠者=" + seatId + " 我=" + mySeat
				+ " kongScore(实时得分全额)=" + kongGain + " kongPay(单份)=" + kongPay
				+ " scope=" + kongScope + " 点杠者=" + kongFromSeat + " kongType=" + (int) kongType + " 播报="
				+ announce + kongText);
		if (!alreadyShown) {
			// With sound on and a known speaker, the action sound carries the name, so speech
			// gives only the kong score. A leading ， is stripped, and empty text speaks nothing.
			boolean speakName = !MahjongSoundManager.isSoundEnabled() || !hasSpeaker;
			final String text = (speakName ? announce : "") + kongText;
			Runnable speak = new Runnable() {
				@Override
				public void run() {
					if (text.length() == 0) {
						return;
					}
					GameConnection.getInstance().speakReward(text.startsWith("，") ? text.substring(1) : text);
				}
			};
			// speak is passed to each play call to run with the action sound; unknown actions
			// speak directly.
			switch (action) {
				case 1:
					MahjongSoundManager.playChi(this, who, voice, speak);
					break;
				case 2:
					MahjongSoundManager.playPeng(this, who, voice, speak);
					break;
				case 3:
					if (kongType == 1) {
						MahjongSoundManager.playAngang(this, who, voice, speak);
					} else if (kongType == 2) {
						MahjongSoundManager.playBugang(this, who, voice, speak);
					} else {
						MahjongSoundManager.playMinggang(this, who, voice, speak);
					}
					break;
				case 4:
					MahjongSoundManager.playHu(this, who, voice, speak);
					break;
				default:
					speak.run();
					break;
			}
		}
		// The acting seat holds the turn after chow, pung or kong, since it discards next.
		if (action == 1 || action == 2 || action == 3) {
			currentTurn = seatId;
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 726: 定缺询问
	 */
	private void onMissingSuitQuery(byte[] body) {
		// Only a query for this seat opens suit selection; others only refresh the list.
		if (body == null || body.length < 5) return;
		int seatId = body[4] & 0xFF;
		Log.e("Util_", "[MJ] 726定缺询问: seatId=" + seatId + " mySeat=" + mySeat);
		if (seatId == mySeat) {
			waitingMissingSuit = true;
			missingSuit = -1;
			startCountDown(30000);
			GameConnection.getInstance().speakPrompt("血战到底，请选择要缺掉的花色：万、条、筒");
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * 9: 聊天消息
	 * seat(4)+size(4)+content(size)
	 */
	private void onChatMessage(byte[] body) {
		// Layout: a seat int at byte 4, a size int at 8, and content from 12, decoded with the
		// platform default charset. Content that exactly equals a built-in phrase speaks only the
		// sender and plays the recorded phrase.
		if (body == null || body.length < 12) return;
		int ptr = 4;
		int seat = ByteUtil.readIntAt(body, ptr); ptr += 4;
		int size = ByteUtil.readIntAt(body, ptr); ptr += 4;
		if (size < 0 || body.length < 12 + size) return;
		String content = new String(body, 12, size);
		String seatName = seat == mySeat ? "我" : getSeatRelation(seat);
		// 内置短语：播报说话人并播放对应语音
		for (int i = 0; i < MahjongSoundManager.getCharCodes().length; i++) {
			if (MahjongSoundManager.getCharCodes()[i].equals(content)) {
				GameConnection.getInstance().speakReward(seatName);
				MahjongSoundManager.playChatPhraseByIndex(this, i);
				return;
			}
		}
		GameConnection.getInstance().speakReward(seatName + ":" + content);
	}

	/**
	 * 729: 回合推进
	 * seatId(1)+missingSuit(1)+autoSelected(1)
	 */
	private void onRoundAdvance(byte[] body) {
		Log.e("Util_", "[MJ] 729 回合推进: 清除本地等待状态/倒计时");
		resetClaimState();
		cancelCountDown();
		int mySeatVal = mySeat;
		if (currentTurn == mySeatVal) currentTurn = -1;

		// 服务端为自己自动选择了缺门
		if (body != null && body.length >= 7 && (body[6] & 0xFF) == 1 && (body[4] & 0xFF) == mySeatVal
				&& GameController.getInstance().getGameType() == GameType.MJ_SICHUAN) {
			// When byte 6 is 1 and byte 4 is this seat in Sichuan, byte 5 becomes missingSuit;
			// values other than 0 and 1 are spoken as 筒.
			int autoMs = body[5] & 0xFF;
			missingSuit = autoMs;
			waitingMissingSuit = false;
			String name = autoMs == 0 ? "万" : autoMs == 1 ? "条" : "筒";
			MahjongSoundManager.playDingque(this, getPlayerSex(mySeat), new Runnable() {
				@Override public void run() {
					GameConnection.getInstance().speakReward("系统为您选择缺" + name);
				}
			});
			Log.e("Util_", "[MJ] 729 自动选缺: seatId=" + mySeat + " missingSuit=" + autoMs);
		}
		itemRefresher.doSomethingWithItemList();
		uiHandler.sendEmptyMessage(1);
	}

	// ===================== 辅助 =====================

	private boolean hasMissingSuitTile() {
		// Values above 26 never count, so only tiles with v / 9 equal to the chosen suit block
		// other discards.
		if (missingSuit < 0 || hand == null || hand.length == 0) return false;
		for (byte t : hand) {
			int val = t & 0xFF;
			if (val <= 26 && val / 9 == missingSuit) return true;
		}
		return false;
	}

	/**
	 * 10 秒内是否已播报过轮到出牌
	 */
	private boolean isRecentDraw() {
		// Shared by the draw, restore and trustee-cancel paths to avoid repeating the turn prompt
		// within 10000 ms.
		return System.currentTimeMillis() - lastActionTime < 10000;
	}

	/**
	 * The runnable checks that it is still the current one and that the claim is still open, so a
	 * replaced or answered prompt stays silent.
	 */
	private void scheduleDiscardPrompt(final String fullText, final byte tile) {
		cancelTimeoutRunnable();
		pendingTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				if (pendingTimeoutRunnable != this) return;
				if (!isWaitingClaim) return;
				pendingTimeoutRunnable = null;
				if (tile >= 0) MahjongSoundManager.playDraw(MJGameActivity.this);
				GameConnection.getInstance().speakPrompt(fullText);
			}
		};
		MahjongSoundManager.runAfterVoices(pendingTimeoutRunnable);
	}

	/**
	 * Same identity check as the claim prompt; running clears autoDiscardTile before speaking, so
	 * a later 717 does not reuse the tile.
	 */
	private void scheduleAutoDiscard(final byte tile) {
		cancelAutoDiscard();
		autoDiscardTile = tile;
		pendingAutoDiscard = new Runnable() {
			@Override
			public void run() {
				if (pendingAutoDiscard != this) return;
				pendingAutoDiscard = null;
				autoDiscardTile = -1;
				handleTileDraw(tile);
			}
		};
		MahjongSoundManager.runAfterVoices(pendingAutoDiscard);
	}

	// ===================== 包分发 =====================

	@Override
	public void onPacket(Packet packet) {
		// The base class sees every packet first; unhandled ids fall to default and are ignored.
		super.onPacket(packet);
		switch (packet.cmdId) {
			case 9:
				onChatMessage(packet.body);
				break;
			case 23: {
				// 玩家掉线/回来
				byte[] data = packet.body;
				// Seat is an int at byte 4 and state a byte at 8: 1 is spoken as 掉线了 and 3 as 回来了,
				// only for seats with a known player.
				if (data != null && data.length >= 9) {
					int seat = ByteUtil.readIntAt(data, 4);
					byte state = packet.body[8];
					Player2[] players = MJTableActivity.players;
					String me = "我";
					if (state == 1) {
						if (seat >= 0 && players != null && seat < players.length && players[seat] != null) {
							GameConnection.getInstance().speakMessage(
									(seat != mySeat ? getSeatRelation(seat) : me) + "掉线了");
						}
					} else if (state == 3 && seat >= 0 && players != null && seat < players.length
							&& players[seat] != null) {
						GameConnection.getInstance().speakMessage(
								(seat != mySeat ? getSeatRelation(seat) : me) + "回来了");
					}
				}
				break;
			}
			case 520:
				onLeaveTable();
				break;
			case 603: {
				byte[] data = packet.body;
				// Recovery starts only when the first three bytes are 0, 1 and 1, and startRecover
				// blocks repeats.
				if (data != null && data.length >= 3 && data[0] == 0 && data[1] == 1 && data[2] == 1) {
					startRecover(null);
				}
				break;
			}
			case 624:
				onRestoreGame(packet.body);
				break;
			case 640:
				onTrusteeResult(packet.body);
				break;
			case 647:
				onCancelTrusteeResult(packet.body);
				break;
			case 713:
				onGameStart(packet.body);
				break;
			case 714:
				onDrawTile(packet.body);
				break;
			case 716:
				onOtherDiscard(packet.body);
				break;
			case 717:
				onActionPrompt(packet.body);
				break;
			case 719:
				onMeldAction(packet.body);
				break;
			case 720:
				onRoundResult(packet.body);
				break;
			case 723:
				// 操作被服务端拒绝
				Log.e("Util_", "[MJ] 723 操作被服务端拒绝");
				// A refused action clears the claim and the echo flag, speaks a reason, and asks
				// for a full status so the next 624 reply replaces local guesses.
				resetClaimState();
				selfDiscardEcho = false;
				if (GameController.getInstance().getGameType() == GameType.MJ_SICHUAN && missingSuit >= 0
						&& hasMissingSuitTile() && currentTurn == mySeat) {
					GameConnection.getInstance().speakReward("请先打出缺门牌");
				} else {
					GameConnection.getInstance().speakReward("操作无效，请重新选择");
				}
				itemRefresher.doSomethingWithItemList();
				uiHandler.sendEmptyMessage(1);
				MahjongGameController.getInstance().queryGameStatus();
				break;
			case 724:
				onTrusteeStart(packet.body);
				break;
			case 725:
				onTrusteeCancelledAll(packet.body);
				break;
			case 726:
				onMissingSuitQuery(packet.body);
				break;
			case 728:
				onFlowerDrawn(packet.body);
				break;
			case 729:
				onRoundAdvance(packet.body);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 99 is the exit dialog: on OK speech is muted, media released, the controller
		// leaves the table with 519 and the screen closes. Request 40 passes the chat text to
		// sendCreateRoom with the current table and seat. Request 100 sends requestTrustee on OK.
		if (requestCode == 99 && resultCode == RESULT_OK) {
			// 退出对局 → 通知服务器并关闭界面
			exiting = true;
			GameConnection.getInstance().setTtsMuted(true);
			MahjongSoundManager.releaseMedia();
			MahjongSoundManager.releaseAll();
			MahjongGameController.getInstance().leaveTable(519);
			GameConnection.getInstance().clearCurrentCommand();
			finish();
		} else if (requestCode == 40) {
			// 从聊天列表返回
			if (resultCode == RESULT_OK && data != null) {
				String chatContent = data.getStringExtra("ChatContent");
				MahjongGameController.getInstance().sendCreateRoom(
						GameConnection.getInstance().getCurrentRoom().getTableNum(),
						GameConnection.getInstance().getCurrentRoom().getSeatNum(),
						chatContent);
			}
		} else if (requestCode == 100) {
			// 请求托管确认
			if (resultCode == RESULT_OK) {
				awaitingTrusteeReply = true;
				MahjongGameController.getInstance().requestTrustee();
			}
		} else if (requestCode == 99 && resultCode != RESULT_OK) {
			exiting = false;
		}
	}

	/**
	 * 按返回键弹出退出确认窗口；有待显示的结算弹窗时立即显示
	 */
	@Override
	public void onBackPressed() {
		// A pending result dialog takes over the back key and opens now, without the exit prompt.
		if (pendingWinAction != null) {
			Runnable action = pendingWinAction;
			pendingWinAction = null;
			action.run();
			return;
		}
		exiting = true;
		MahjongSoundManager.stopAllVoices();
		SpeakManager.getInstance().speakNow(0, "", null);
		String displayText;
		// The warning differs by GameConnection.isSeatsFree: one version only asks for
		// confirmation, the other also says the game will be played on trustee until the round
		// ends.
		if (GameConnection.isSeatsFree(MJTableActivity.players)) {
			displayText = "游戏进行中，是否要强制退出游戏？";
		} else {
			displayText = "此时退出游戏将会自动托管，直到结束本局，输赢未知，是否要强制退出游戏？";
		}
		returningFromChat = true;
		Intent intent = new Intent(MJGameActivity.this, DialogActivity.class);
		intent.putExtra("PromptString", displayText);
		MJGameActivity.this.startActivityForResult(intent, 99);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The screen stays on during play; if GameController.restoreInstance fails the activity
		// closes before any state is set.
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GameConnection.getInstance().setTtsMuted(false);
		exiting = false;

		if (!GameController.restoreInstance(this)) {
			finish();
			return;
		}
		GameAudioGate.setCallback(this);

		final Intent intent = getIntent();
		byte[] cmdData = intent.getByteArrayExtra("cmdData");
		// Entry mode comes from the intent: cmdData without recover is a 713 body parsed directly;
		// with recover, with or without cmdData, only a status query is sent and the 624 reply
		// fills in the state.
		recovering = intent.getBooleanExtra("recover", false);
		offset = intent.getIntExtra("offset", 0);
		// 根据进入方式初始化状态
		if (cmdData != null && !recovering) {
			// 正常开局
			onGameStart(cmdData);
		} else if (cmdData != null && recovering) {
			// 断线重连：请求恢复游戏状态
			onRecoverRequest(cmdData);
		} else if (recovering) {
			onRecoverRequest(null);
		}

		showFloatingInfo();

		// The same preparer fills the list on entry and on refresh.
		ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, onItemClickListener,
				itemRefresher, itemRefresher);
		level.setStrings("麻将游戏", "麻将游戏");
		notifyNewLevelEnter(this, level);

		// 四指手势打开聊天列表
		mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event,
											   MotionTracker.MotionSnapshot snapshot) {
				// A four-finger gesture opens chat with the same 20000 ms throttle as the list row
				// and key 0.
				if (System.currentTimeMillis() - MahjongGameController.getInstance().getLastSendTime() >= 2 * 1000 * 10) {
					returningFromChat = true;
					Intent intent = new Intent(MJGameActivity.this, ChatListActivity.class);
					MJGameActivity.this.startActivityForResult(intent, 40);
				} else {
					GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		// Timers and queued voice runnables are cancelled and the overlay removed, so none of them
		// can reach this activity after it is destroyed.
		GameAudioGate.clearCallback(this);
		MahjongGameController.getInstance().setGameStarted(false);
		MahjongGameController.getInstance().setPlayingActivityStarted(false);
		GameConnection.getInstance().setBackToGameReady(false);
		cancelCountDown();
		cancelAutoDiscard();
		cancelTimeoutRunnable();
		removeFloatingInfo();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key 0 opens chat with the 20000 ms throttle. The menu key speaks a pending notice,
		// blocks in trustee mode, passes an open claim (guarded by actionSubmitted) or reads the
		// hand on this seat's turn.
		if (keyCode == KeyEvent.KEYCODE_0) {
			// 打开聊天列表
			if (System.currentTimeMillis() - MahjongGameController.getInstance().getLastSendTime() >= 2 * 1000 * 10) {
				returningFromChat = true;
				Intent intent = new Intent(this, ChatListActivity.class);
				this.startActivityForResult(intent, 40);
			} else {
				GameConnection.getInstance().speakMessage("请不要连续使用聊天功能，请稍后再试");
			}
			return super.onKeyUp(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (GameConnection.getInstance().hasPendingNotice()) {
				GameConnection.getInstance().speakReward(GameConnection.getInstance().getPendingNotice());
				return super.onKeyUp(keyCode, event);
			}
			// 托管中不能操作
			if (trusteeActive) {
				GameConnection.getInstance()
						.speakReward("游戏托管中，请先取消托管");
				return super.onKeyUp(keyCode, event);
			}
			// 等待响应时：Menu 提交跳过
			if (isWaitingClaim && !timedOut) {
				if (actionSubmitted) {
					GameConnection.getInstance().speakReward("该操作已提交，请等待");
					return super.onKeyUp(keyCode, event);
				}
				// Marked submitted before sending, so a second menu press speaks 该操作已提交 instead.
				actionSubmitted = true;
				MahjongGameController.getInstance().sendPairData(
						GameConnection.getInstance().getCurrentRoom().getTableNum(),
						GameConnection.getInstance().getCurrentRoom().getSeatNum());
				isWaitingClaim = false;
				cancelCountDown();
				GameConnection.getInstance().speakReward("跳过");
				itemRefresher.doSomethingWithItemList();
				uiHandler.sendEmptyMessage(1);
				return super.onKeyUp(keyCode, event);
			}
			// 自己回合：朗读手牌
			if (currentTurn == mySeat) {
				GameConnection.getInstance().speakReward("手牌" + MahjongTileNames.describe(hand));
				return super.onKeyUp(keyCode, event);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only a recover intent acts, and it goes through startRecover so a recovery already under
		// way is not repeated.
		super.onNewIntent(intent);
		setIntent(intent);
		byte[] cmdData = intent.getByteArrayExtra("cmdData");
		boolean newRecover = intent.getBooleanExtra("recover", false);
		offset = intent.getIntExtra("offset", 0);
		if (newRecover) {
			startRecover(cmdData);
		}
	}

	@Override
	protected void onResume() {
		// The first resume only sets resumed, because onCreate has already done the setup. Later
		// ones, while seated, logged in and at a table, force a reconnect if server data is older
		// than 10 s, or else query status.
		super.onResume();
		resumeFromChat = returningFromChat;
		if (resumeFromChat) {
			// 从子页面返回
			GameConnection.getInstance().speakReward("出牌主界面");
		}
		returningFromChat = false;
		// 从其他界面回到本界面时主动请求恢复状态（首次 onResume 由 onCreate 处理）
		if (resumed && !recovering && mySeat >= 0 && LoginConnector.getInstance().isLoggedIn()
				&& GameConnection.getInstance().getCurrentRoom().getTableNum() >= 0) {
			// 服务器数据超过10秒未更新时重新连接
			if (GameConnection.getServerDataTime() != 0
					&& System.currentTimeMillis() - GameConnection.getServerDataTime() > 10 * 1000) {
				LoginConnector.getInstance().reconnectNow();
			} else {
				MahjongGameController.getInstance().queryGameStatus();
			}
		}
		resumed = true;
	}

	@Override
	protected void promptAtSituation(int touchAction, int touchStage, int touchTarget) {
	}

	@Override public void onReset() {
	}

	/**
	 * Requests trustee automatically only when logged in, seated, connected, not already on
	 * trustee and with no trustee request or cancel in flight; trusteeRequestPending then keeps
	 * the result silent.
	 */
	@Override public void onTimeout() {
		// 已入座、未托管且无待处理请求时自动请求托管
		if (LoginConnector.getInstance().isLoggedIn()
				&& mySeat >= 0 && !trusteeActive && !trusteeRequestPending &&
				!cancelTrusteePending && !awaitingTrusteeReply) {
			if (!LoginConnector.getInstance().isConnected()) return;
			trusteeRequestPending = true;
			MahjongGameController.getInstance().enableTrustee();
		}
	}

}

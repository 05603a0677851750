/*
 * Runs a layered touch-and-speech menu for choosing and entering games, opening the player's
 * profile, reading broadcasts and exchanging points. Each menu level is a LevelInfo that pairs an
 * ItemListPreparer, which fills the shared mItemList, with a click listener; notifyNewLevelEnter
 * pushes it and onBackPressed steps back. Clicks send numbered packets through GameController, and
 * onPacket routes each reply by cmdId to open a screen or update GameConnection state. The points
 * exchange needs calls in this order: query 730, list reply 731, amount input, confirm dialog
 * (request 302), send 732, then result 733, which queries 730 again. activityResumed gates
 * replies, list refreshes and help callbacks so they only act while this screen is in the
 * foreground.
 */
package com.elvator.game;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.game.DTO.BroadcastMessage;
import com.elvator.game.DTO.ZoneInfo;
import com.elvator.game.enumerate.GameType;
import com.elvator.game.xiangqi.ChessGame;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import app.qualavik.DisabledExchangeItem;
import app.qualavik.EnabledExchangeItem;
import app.qualavik.GameLauncher;

import app.game.GameConnection;
import app.game.GameController;
import app.game.LoginConnector;

import app.util.DeviceInfoUtil;
import app.util.HelpApiClient;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also serves as the click listener for the top level, which onCreate builds; deeper levels use
 * the anonymous listeners declared below.
 */
public class GameSelectActivity extends GameListTouchFormActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Set by a top-level game click and by the 609 reply; the 609 handler falls back to it when
	 * the packet names no known type.
	 */
	private GameType currentGameType;
	/**
	 * Set just before packet 589 is sent, so that only the 590 reply the user asked for opens
	 * SelfInfoActivity; it is reset when used.
	 */
	private boolean selfInfoRequested = false;
	/**
	 * Holds the latest non-empty 731 list. Exchange menu positions map straight to these indices,
	 * so the list and the menu must be rebuilt together.
	 */
	private final ArrayList<ZoneInfo> exchangeItems = new ArrayList<>();
	/**
	 * Together with pendingExchangeAmount, this is held while the confirm dialog is open;
	 * onActivityResult reads both and then clears them whatever the result.
	 */
	private ZoneInfo pendingExchangeItem;
	private int pendingExchangeAmount = 0;
	/**
	 * True only after a 733 result, so the next 731 reply redraws the open exchange list instead
	 * of pushing another level.
	 */
	private boolean refreshExchangeOnReceive = false;
	/**
	 * 0 means no query is pending, 1 means the silent unread poll from onResume, and 2 means the
	 * user opened the broadcast list. It is read and reset to 0 when 671 arrives.
	 */
	private int broadcastRequestMode = 0;
	/**
	 * 0 means no poll has been sent yet, which lets the first poll skip the 30-second wait.
	 */
	private long lastBroadcastRequestTime = 0;
	/**
	 * True between onResume and onPause.
	 */
	private boolean activityResumed = false;

	/**
	 * The order here is the item order of the mahjong submenu.
	 */
	private GameType[] mahjongGameTypes = {
			GameType.MJ,
			GameType.MJ_SICHUAN,
			GameType.MJ_GUANGDONG,
			GameType.MJ_WUHAN,
			GameType.MJ_SHANGHAI,
			GameType.MJ_CHANGSHA,
			GameType.MJ_BEIJING
	};

	/**
	 * Builds a level-2 menu with one item per game type id, followed by a settings item carrying
	 * settingValue, and routes its clicks to gameMenuClickListener. The preparer refills mItemList
	 * each time it runs, and the help text is subject plus helpMask.
	 */
	private LevelInfo createGameSubmenu(final String subject, final String helpMask, final GameType[] gameTypes, final int settingValue) {
		ItemListPreparer level2ItemListPreparer = new ItemListPreparer() {
			@Override
			public void doSomethingWithItemList() {
				mItemList.clear();
				for (int i = 0; i < gameTypes.length; i++) {
					GameType gameType = gameTypes[i];
					// Plain MJ shows a localized label instead of its type name.
					final String name = (gameType == GameType.MJ) ? getString(R.string.standard_mahjong) : gameType.getName();
					mItemList.add(new CommandItem(gameType.getId(), name));
				}
				// Added last, which matches the help text telling the user that the final item is
				// settings.
				mItemList.add(new CommandItem(settingValue, getString(R.string.setting)));
			}
		};

		LevelInfo level2 = new LevelInfo(null, gameMenuClickListener, level2ItemListPreparer, level2ItemListPreparer);
		level2.setStrings(subject + "选择界面", subject + helpMask);
		return level2;
	}

	/**
	 * Menu-only ids are negative offsets from this base. Worked values: the settings ids are -103,
	 * -104 and -105; the top-level entries are -110 to -113, -101 and -102. They are tested before
	 * any GameType lookup, so they win over a game id of the same value.
	 */
	private static final int GAME_TYPE_BASE = -100;
	private static final int FDZ_GAME_TYPE_SETTING = -103;
	private static final int MJ_GAME_TYPE_SETTING = FDZ_GAME_TYPE_SETTING - 1;
	private static final int XQ_GAME_TYPE_SETTING = MJ_GAME_TYPE_SETTING - 1;

	/**
	 * Fills the top-level menu. It runs again on each refresh so the broadcast label shows the
	 * current unread count; for example, 3 unread gives the label plus "（3条未读）", while 0 adds
	 * nothing.
	 */
	ItemListPreparer gameListBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 10, getString(R.string.game_fdz)));
			mItemList.add(new CommandItem(GameType.ZJH.getId(), GameType.ZJH.getName()));
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 11, getString(R.string.game_mj)));
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 12, "象棋"));
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 1, getString(R.string.my_profile)));
			// Read again on every rebuild; handleBroadcastResponse updates it from the id section
			// of the 671 reply.
			final int unread = GameConnection.getInstance().unreadBroadcastCount;
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 2,
					getString(R.string.broadcast_message) + (unread > 0 ? ("（" + unread + "条未读）") : "")));
			mItemList.add(new CommandItem(GAME_TYPE_BASE - 13, "玩家说明"));
		}
	};

	/**
	 * Handles the offline chess menu, whose items are string resource ids. Starting a game and
	 * loading one open the same activity and differ only by the LOAD_GAME extra.
	 */
	AdapterView.OnItemClickListener chessMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final int cmdStrId = ((CommandItem) mItemList.get(position)).cmdStrId;
			if (cmdStrId == R.string.game_begin) {
				final Intent intent = new Intent(GameSelectActivity.this, ChessGame.class);
				startActivity(intent);
			} else if (cmdStrId == R.string.load_game) {
				final Intent intent = new Intent(GameSelectActivity.this, ChessGame.class);
				intent.putExtra("LOAD_GAME", true);
				startActivity(intent);
			} else if (cmdStrId == R.string.dmgame_use_explain) {
				String verString = "一、开始游戏：\n" +
						"开始游戏后进入游戏主界面，棋盘位于手机中部，\n" +
						"二、游戏设置：游戏设置可以设置游戏难度等级、游戏操作模式、玩家执棋、先走棋方和导航键盘声音！\n" +
						"三、游戏操作：\n" +
						"游戏操作有导航操作和触摸操作两种操作模式，可以在游戏设置中设置。\n" +
						"导航操作模式：通过屏幕下方的导航键盘进行游戏，导航键盘上通过向上向下向左向右和确定选中移动棋子，还包括各个选项操作！\n" +
						"长按导航键盘上方区域进入快速选中我的棋子选项，在我的棋子界面中选中并点击，快速选中棋子。\n" +
						"触摸操作模式：手指摸到棋子是播报棋子名称和位置(当前位置为空时，按己方棋子标准播报位置，当前位置为对方棋子时按对方棋子标准播报位置)，\n" +
						"松手选择当前播报的棋子，再次触摸到可以走的位置松手移动棋子。\n" +
						"右滑进入选项操作界面，选中并点击进行相应操作！\n" +
						"四、缺省焦点：\n" +
						"开始游戏后，缺省焦点在您的炮2上";
				// Shows the fixed usage text in the content viewer.
				ContentDetailEditor.startWithContent(GameSelectActivity.this, verString, "");
			}
		}
	};

	/**
	 * Shared by every level-2 game menu, including the chess menu from createChessMenu.
	 */
	AdapterView.OnItemClickListener gameMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final int gameTypeId = ((CommandItem) mItemList.get(position)).cmdStrId;
			// Only createChessMenu adds this id. It opens a further level for offline play without
			// sending anything to the server.
			if (gameTypeId == GAME_TYPE_BASE) { // 单机象棋
				LevelInfo offlineChessLevel = new LevelInfo(new int[]{R.string.game_begin, R.string.load_game,
						R.string.dmgame_use_explain}, chessMenuClickListener, null, null);
				offlineChessLevel.setStrings("单机象棋主界面", "单机象棋主界面");
				notifyNewLevelEnter(GameSelectActivity.this, offlineChessLevel);
			} else if (gameTypeId == FDZ_GAME_TYPE_SETTING) {
				GameLauncher.openSettings(GameSelectActivity.this, GameType.FDZ_3);
			} else if (gameTypeId == MJ_GAME_TYPE_SETTING) {
				GameLauncher.openSettings(GameSelectActivity.this, GameType.MJ);
			} else if (gameTypeId == XQ_GAME_TYPE_SETTING) {
				GameLauncher.openSettings(GameSelectActivity.this, GameType.XQ);
			} else {
				// Any other id is treated as a network game. Unlike the top level, this path does
				// not set currentGameType, so the 609 reply has to name the type itself.
				final GameType gameType = GameType.getGameTypeById(gameTypeId);
				if (gameType == null) {
					GameConnection.getInstance().speakMessage("未识别的游戏类型");
					return;
				}
				// Sends request 608 with the chosen type; the reply arrives as 609 in onPacket.
				LoginConnector.getInstance().enterGame(608, gameType);
			}
		}
	};

	/**
	 * Full profile menu; anonymous rooms get only the record entry.
	 */
	private int[] myProfileMenuIds = {
			R.string.zhj_store,
			R.string.zjh_package,
			R.string.points_exchange,
			R.string.cdk_redeem,
			R.string.selfInfo,
			R.string.record
	};

	private int[] myProfileAnonymousMenuIds = { R.string.record };

	AdapterView.OnItemClickListener myProfileClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final int cmdStrId = ((CommandItem) mItemList.get(position)).cmdStrId;
			// Store, bag and self-info each register a status message with setCurrentCommand
			// before sending, and the matching reply (592, 548 or 590) opens the screen.
			if (cmdStrId == R.string.zhj_store) {
				Packet packet = new Packet(591);
				GameConnection.getInstance().setCurrentCommand(packet, "正在进入商城，请稍后");
				GameController.sendPacket(packet);
			} else if (cmdStrId == R.string.zjh_package) {
				Packet packet = new Packet(547);
				GameConnection.getInstance().setCurrentCommand(packet, "正在进入背包，请稍后");
				GameController.sendPacket(packet);
			} else if (cmdStrId == R.string.selfInfo) {
				selfInfoRequested = true;
				Packet packet = new Packet(589);
				GameConnection.getInstance().setCurrentCommand(packet, "正在获取个人信息，请稍后");
				GameController.sendPacket(packet);
			} else if (cmdStrId == R.string.cdk_redeem) {
				InputDialog.setBackConfirm(false);
				InputDialog.openInput(GameSelectActivity.this,
						"请输入兑换码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
						InputDialog.DefaultValidator,
						new InputDialog.IInputHandler() {
							@Override
							public void onInput(String result) {
								// A null result is treated as an empty code; surrounding spaces
								// are trimmed before sending 702.
								String cleaned = (result == null) ? "" : result.trim();
								GameController.sendExchange(702, cleaned);
							}
						});
			} else if (cmdStrId == R.string.points_exchange) {
				// When checkCommandTimeout reports true, the current command's description is
				// spoken and no query is sent.
				if (GameConnection.getInstance().checkCommandTimeout()) {
					GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
					return;
				}
				// Cleared so the 731 reply pushes a new exchange level rather than redrawing one.
				refreshExchangeOnReceive = false;
				GameController.queryScore(730);
			} else if (cmdStrId == R.string.record) {
				GameController.queryRewardHistory( 0);
			}
		}
	};

	/**
	 * Adds one item per exchangeItems entry, so click position equals list index. Entries without
	 * a rate are added as disabled items but still take up their index.
	 */
	ItemListPreparer exchangeListBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			for (int i = 0; i < exchangeItems.size(); i++) {
				final ZoneInfo item = exchangeItems.get(i);
				final String itemName = item.getZoneName();
				if (!item.hasRate()) {
					mItemList.add(new DisabledExchangeItem(R.string.points_exchange,
							"使用" + itemName + "积分兑换（暂不可用）", "积分兑换暂未开放，请稍后再试"));
				} else {
					mItemList.add(new EnabledExchangeItem(R.string.points_exchange,
							"使用" + itemName + "积分兑换", getExchangeLimitText(item)));
				}
			}
		}
	};

	AdapterView.OnItemClickListener exchangeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (GameConnection.getInstance().checkCommandTimeout()) {
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			}
			// A position past the list means the menu is out of date with exchangeItems; the menu
			// is rebuilt instead of acting.
			if (position >= exchangeItems.size()) {
				exchangeListBuilder.doSomethingWithItemList();
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
				return;
			}

			final ZoneInfo item = exchangeItems.get(position);
			// The checks run again at click time because coin balance and quotas may have changed
			// since the list was drawn.
			final String blockedMessage = checkExchangeError(item);
			if (blockedMessage != null) {
				GameConnection.getInstance().speakMessage(blockedMessage);
				return;
			}

			// The upper limit is fixed at click time and shared by the validator's message and its
			// range check.
			final int maxUsePoints = item.getAvailable();
			InputDialog.setBackConfirm(false);
			InputDialog.openInput(GameSelectActivity.this,
					"请输入要使用的" + item.getZoneName() + "积分数", null, null,
					InputType.TYPE_CLASS_NUMBER,
					new Validator() {
						@Override
						public String getLimitString() {
							return "最少1积分，最多" + maxUsePoints + "积分";
						}

						@Override
						public int getMaxLength() {
							return -1;
						}

						@Override
						public boolean isMultiLine() {
							return false;
						}

						@Override
						public String isValid(String input) {
							if (input == null || input.trim().length() == 0) {
								return "请输入要使用的积分数";
							}
							final int usePoints = parseIntSafe(input);
							if (usePoints < 1) {
								return "只能输入整数，且至少要使用" + "1积分";
							}
							if (usePoints > maxUsePoints) {
								return "本次最多可使用" + maxUsePoints + "积分";
							}
							return null;
						}
					},
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String result) {
							// redeemPoints checks the range again, so a result that fails to parse
							// (0) is still refused.
							redeemPoints(item, parseIntSafe(result));
						}
					});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The top level uses this activity as its listener and gameListBuilder both to build and
		// to rebuild the list.
		LevelInfo level1 = new LevelInfo(null, this, gameListBuilder, gameListBuilder);
		level1.setStrings(getString(R.string.gameselect), getString(R.string.gameselect) + ", 此界面可以选择不同的游戏进行娱乐");
		notifyNewLevelEnter(this, level1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int cmdStrId = ((CommandItem) mItemList.get(position)).cmdStrId;
		if (cmdStrId == GAME_TYPE_BASE - 10) { //斗地主
			LevelInfo level2 = createGameSubmenu("斗地主", "，请选择玩法，末项为游戏设置",
					new GameType[]{GameType.FDZ_3, GameType.FDZ_2}, FDZ_GAME_TYPE_SETTING);
			notifyNewLevelEnter(GameSelectActivity.this, level2);
		} else if (cmdStrId == GAME_TYPE_BASE - 11) { // 麻将
			LevelInfo level2 = createGameSubmenu("麻将", "，请选择玩法，末项为游戏设置", mahjongGameTypes, MJ_GAME_TYPE_SETTING);
			notifyNewLevelEnter(GameSelectActivity.this, level2);
		}  else if (cmdStrId == GAME_TYPE_BASE - 12) { // 象棋
			notifyNewLevelEnter(GameSelectActivity.this, createChessMenu());
		} else if (cmdStrId == GAME_TYPE_BASE - 13) { // 玩家说明
			showPlayerNotes();
		} else if (cmdStrId == GAME_TYPE_BASE - 1) { //我的资料
			// The room's anonymous flag chooses both the menu ids and the help text.
			boolean anonymous = GameConnection.getInstance().getCurrentRoom().isAnonymous();
			LevelInfo myProfileLevel = new LevelInfo(anonymous ? myProfileAnonymousMenuIds : myProfileMenuIds,
					myProfileClickListener, null, null);
			myProfileLevel.setStrings(getString(R.string.my_profile),
					getString(anonymous ? R.string.my_profile_help_anonymous : R.string.my_profile_help));
			notifyNewLevelEnter(this, myProfileLevel);
		} else if (cmdStrId == GAME_TYPE_BASE - 2) { //广播消息
			broadcastRequestMode = 2; // 列表页
			// Mode 2 makes the 671 reply open the broadcast list. The request carries the seat
			// value stored by the last parsed reply.
			Packet packet = new Packet(670, GameConnection.getInstance().pendingSeat);
			GameConnection.getInstance().setCurrentCommand(packet, "正在查询广播消息，请稍后");
			GameController.sendPacket(packet);
		} else 	if ((currentGameType = GameType.getGameTypeById(cmdStrId)) != null) {
			LoginConnector.getInstance().enterGame(608, currentGameType);
		} else {
			GameConnection.getInstance().speakMessage("未识别的游戏类型");
		}
	}

	@Override
	public void onBackPressed()
	{
		// Below the top level, back only steps up one level; at the top it logs out and then
		// closes.
		if (mCurrentLevel > 1) {
			notifyBackToPreviousLevel(this);
		} else {
			GameConnection.getInstance().logout();
			super.onBackPressed();
		}
	}

	private static final int REDEEM_RESULT_CODE = 703;

	/**
	 * The superclass sees every packet first; the filter below applies only to this class's
	 * handling.
	 */
	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		// 界面不在前台时，丢弃由用户操作触发的响应
		if (!activityResumed) {
			// These ids are replies to user actions and are dropped while the screen is not
			// resumed. 609, 673, 703 and -2 are still handled.
			int cid = packet.cmdId;
			if (cid == 592
					|| cid == 548
					|| cid == 671
					|| cid == 590
					|| cid == 731
					|| cid == 733
					|| cid == 635) {
				return;
			}
		}
		// While a replay is pending, 609 is ignored completely.
		if (packet.cmdId == 609 && GameConnection.getInstance().isReplayPending()) return;
		if (packet.cmdId == 609) {
			// Layout of 609: byte 0 is the status and must be 0, an int at 1 is the game type, and
			// an optional seat int at 5 is followed by a name length at 9 and name bytes from 13.
			// A 5-byte body carries only the status and the type.
			if(packet.body[0] != 0) { //失败
				finish();
				return;
			}
			int m_gameType = ByteUtil.readIntAt(packet.body, 1);
			if(packet.body.length > 5) {
				int seat = ByteUtil.readIntAt(packet.body, 5);
				if(seat != -1) {
					GameConnection.getInstance().getCurrentRoom().setSeatNum(seat);
					int nameLen = ByteUtil.readIntAt(packet.body, 9);
					String userName = new String(packet.body, 13, nameLen);
					GameConnection.getInstance().getCurrentRoom().setNickname(userName);
				}
			}
			// Type 5 is mapped to the ZJH id before the lookup.
			if(m_gameType == 5) m_gameType = GameType.ZJH.getId();
			GameType gameType = GameType.getGameTypeById(m_gameType);
			// A known type in the packet replaces the clicked one; an unknown type keeps the
			// earlier value.
			if(gameType!=null) this.currentGameType = gameType;
			if(currentGameType == null) {
				GameConnection.getInstance().speakMessage("未识别的游戏类型，请重新选择游戏进入");
				return;
			}

			// Creates the controller for the type, stores its id under CURRENT_GAME_TYPE, and then
			// starts GetInGameActivity.
			GameController.createInstance(currentGameType);
			PreferenceManager.getDefaultSharedPreferences(GameSelectActivity.this)
					.edit().putInt("CURRENT_GAME_TYPE", currentGameType.getId()).apply();
			Intent intent = new Intent(GameSelectActivity.this, GetInGameActivity.class);
			startActivity(intent);
		} else if (packet.cmdId == 673) {
			// Shows the 673 body text as a confirmation. Accepting stores FIRST_NEED_RULES with a
			// synchronous commit; declining logs out and closes the screen.
			ConfirmDialog.open(this, new String(packet.body, 0, packet.bodyLength),
					new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean ok) {
							if (ok) {
								GameConnection.getInstance().speakMessage(getString(R.string.gameselect));
								PreferenceManager.getDefaultSharedPreferences(GameSelectActivity.this)
										.edit().putBoolean("FIRST_NEED_RULES", true).commit();
							} else {
								GameConnection.getInstance().logout();
								finish();
							}
						}
					});
		} else if (packet.cmdId == 592) {
			Intent intent = new Intent(GameSelectActivity.this, StoreActivity.class);
			// The raw body is passed to StoreActivity, which does the parsing.
			intent.putExtra("data", packet.body);
			startActivity(intent);
		} else if (packet.cmdId == 548) {
			// Whether the bag is empty is judged from room state, not from this packet's body.
			if (!GameConnection.getInstance().getCurrentRoom().hasBagItems()) {
				GameConnection.getInstance().speakTip("喔!您的背包空空如也，快去商城弄点吧");
			} else {
				Intent intent = new Intent(GameSelectActivity.this, PackageActivity.class);
				startActivity(intent);

			}
		} else if (packet.cmdId == 590) {
			if(selfInfoRequested){
				selfInfoRequested = false;
				Intent intent = new Intent(GameSelectActivity.this, SelfInfoActivity.class);
				intent.putExtra("data",packet.body);
				startActivity(intent);
			}
		} else if (packet.cmdId == 671) {
			handleBroadcastResponse(packet);
		} else if (packet.cmdId == -2) {
			// A -2 packet only refreshes the top-level list.
			refreshGameList();
		} else if (packet.cmdId == REDEEM_RESULT_CODE) {
			handleRedeemResponse(packet);
		} else if (packet.cmdId == 731) {
			handleExchangeListResponse(packet);
		} else if (packet.cmdId == 733) {
			handleExchangeResult(packet);
		} else if (packet.cmdId == 635) {
			handleHistoryResponse(packet);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 302 is the request code from redeemPoints, and -1 is Activity.RESULT_OK. The pending
		// fields are cleared on every result, so a cancelled exchange cannot be sent later.
		if (requestCode == 302) {
			if (resultCode == -1 && pendingExchangeItem != null && pendingExchangeAmount >= 1) {
				// Sends 732 with the item type narrowed to a byte and the amount of points.
				GameController.exchangeScore(732, (byte) pendingExchangeItem.type, pendingExchangeAmount);
			}
			pendingExchangeItem = null;
			pendingExchangeAmount = 0;
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the item again and requires 1 to getAvailable() points, then stores the pending
	 * exchange and opens the confirm dialog. The prompt gives the points to spend and
	 * calcScaled(usePoints) as the amount received.
	 */
	private void redeemPoints(ZoneInfo item, int usePoints) {
		String blockedMessage = checkExchangeError(item);
		if (blockedMessage == null && (usePoints < 1 || usePoints > item.getAvailable())) {
			blockedMessage = "本次最多可使用" + item.getAvailable() + "积分，且至少要使用1积分，兑换已取消";
		}
		if (blockedMessage != null) {
			GameConnection.getInstance().speakMessage(blockedMessage);
			return;
		}

		pendingExchangeItem = item;
		pendingExchangeAmount = usePoints;
		// Cleared before the dialog starts, because this activity resumes when the dialog closes.
		ifPlayEnterStringOnResume = false;
		final Intent intent = new Intent(getApplication(), DialogActivity.class);
		intent.putExtra("PromptString", "确定用" + usePoints + "个" + item.getZoneName() + "积分兑换"
				+ item.calcScaled(usePoints) + "个点明豆吗?");
		startActivityForResult(intent, 302);
	}

	/**
	 * The mode is read and reset first, so every early return still clears it. Layout: a seat int
	 * at 0, a count byte at 4, messages parsed one after another from 5, then an id count int
	 * followed by the ids. A seat of 0 or a 4-byte body means no messages, and the broadcasts
	 * already stored are used.
	 */
	private void handleBroadcastResponse(Packet packet) {
		int mode = broadcastRequestMode;
		broadcastRequestMode = 0;
		boolean unreadOnly = (mode == 1);
		if (packet.body == null || packet.body.length < 4) {
			return;
		}
		GameConnection conn = GameConnection.getInstance();
		int seat = ByteUtil.readIntAt(packet.body, 0);
		if (seat == 0 || packet.body.length < 5) {
			if (unreadOnly) return;
			if (mode != 2) return;
			if (conn.broadcasts.size() == 0) {
				conn.speakMessage("暂时未收到任何广播");
			} else {
				startActivity(new Intent(GameSelectActivity.this, BroadcastListActivity.class));
			}
			return;
		}
		// The stored list is replaced. If a message fails to parse, the ones parsed so far are
		// kept and the id section is skipped.
		conn.broadcasts.clear();
		conn.pendingSeat = seat;
		int count = packet.body[4];
		int pos = 5;
		boolean ok = true;
		for (int i = 0; i < count; i++) {
			// parse returns each message with its byte length. For example, with a first message
			// of 20 bytes, the second is read from offset 25.
			BroadcastMessage.ParsedMessage pm = BroadcastMessage.parse(packet.body, pos);
			if (pm == null) {
				Log.d("广播响应第" + i + "条解析失败, 丢弃后续条目");
				ok = false;
				break;
			}
			conn.broadcasts.add(pm.message);
			pos += pm.length;
		}
		// Ids are read only when every message parsed and 4 bytes remain, and only when the whole
		// id block fits. Otherwise the previous unread ids and count stay.
		if (ok && pos + 4 <= packet.body.length) {
			int idsCount = ByteUtil.readIntAt(packet.body, pos);
			pos += 4;
			if (idsCount >= 0 && pos + idsCount * 4 <= packet.body.length) {
				conn.unreadBroadcastIds.clear();
				for (int i = 0; i < idsCount; i++) {
					conn.unreadBroadcastIds.add(ByteUtil.readIntAt(packet.body, pos));
					pos += 4;
				}
				conn.unreadBroadcastCount = conn.unreadBroadcastIds.size();
			}
		}
		// The silent poll only updates the top-level label, list mode opens the list, and mode 0
		// only stores the data.
		if (unreadOnly) {
			refreshGameList();
		} else if (mode == 2) {
			startActivity(new Intent(GameSelectActivity.this, BroadcastListActivity.class));
		}
	}

	/**
	 * Needs at least 13 bytes: the balance int at 5, the text length at 9 and the text from 13.
	 * The length is clamped to what is present; a 20-byte body that claims 50 bytes of text yields
	 * 7.
	 */
	private void handleRedeemResponse(Packet packet) {
		if (packet.body == null || packet.bodyLength < 13) {
			GameConnection.getInstance().speakMessage("兑换失败，请稍后重试");
			return;
		}
		final int offset = 5;
		int balanceYD = ByteUtil.readIntAt(packet.body, offset);
		int msgLen = ByteUtil.readIntAt(packet.body, offset + 4);
		if (msgLen < 0 || 8 + offset + msgLen > packet.body.length) msgLen = Math.max(0, packet.body.length - 8 - offset);
		String message = new String(packet.body, 8 + offset, msgLen);

		// A negative balance is not stored.
		if (balanceYD >= 0 && GameConnection.getInstance().getCurrentRoom() != null) {
			GameConnection.getInstance().getCurrentRoom().setCoin(balanceYD);
		}
		GameConnection.getInstance().speakMessage(message.length() == 0 ? "兑换完成" : message);
	}

	/**
	 * An empty list keeps the previous items and only speaks a notice. The refresh flag is copied
	 * and reset before the post to the UI thread, so a later reply cannot see it.
	 */
	private void handleExchangeListResponse(Packet packet) {
		final ArrayList<ZoneInfo> items = ZoneInfo.parseList(packet.body, packet.bodyLength);
		if (items.isEmpty()) {
			GameConnection.getInstance().speakMessage("积分兑换暂未开放，请稍后再试");
			return;
		}

		exchangeItems.clear();
		exchangeItems.addAll(items);
		final boolean refresh = refreshExchangeOnReceive;
		refreshExchangeOnReceive = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (refresh) {
					exchangeListBuilder.doSomethingWithItemList();
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
					return;
				}
				// The help text shows only the first item's threshold, daily limit and monthly
				// limit.
				final ZoneInfo firstItem = items.get(0);
				String title = getString(R.string.points_exchange);
				String helpString = title + "，点明豆低于" + firstItem.value + "时可兑换，"
						+ firstItem.getZoneName() + "每日最多使用" + firstItem.limit + "积分、每月最多使用"
						+ firstItem.total + "积分；点击后可直接输入要使用的积分数";
				LevelInfo exchangeLevel = new LevelInfo(null, exchangeClickListener, exchangeListBuilder, exchangeListBuilder);
				exchangeLevel.setStrings(title, helpString);
				notifyNewLevelEnter(GameSelectActivity.this, exchangeLevel);
			}
		});
	}

	/**
	 * Needs at least 17 bytes: the balance int at 5, the text length at 13 and the text from 17,
	 * clamped in the same way as the redeem reply. It then queries 730 again with the refresh flag
	 * set, so the open list shows new quotas.
	 */
	private void handleExchangeResult(Packet packet) {
		if (packet.body == null || packet.bodyLength < 17) {
			GameConnection.getInstance().speakMessage("兑换失败，请稍后重试");
			return;
		}

		int dailyRemain = ByteUtil.readIntAt(packet.body, 1);
		int balanceYD = ByteUtil.readIntAt(packet.body, 5);
		int msgLen = ByteUtil.readIntAt(packet.body, 13);
		if (msgLen < 0 || 17 + msgLen > packet.body.length) msgLen = Math.max(0, packet.body.length - 17);
		String message = new String(packet.body, 17, msgLen);

		if (balanceYD >= 0 && GameConnection.getInstance().getCurrentRoom() != null) {
			GameConnection.getInstance().getCurrentRoom().setCoin(balanceYD);
		}
		GameConnection.getInstance().speakMessage(message.length() == 0 ? "兑换完成" : message);
		refreshExchangeOnReceive = true;
		GameController.queryScore(730);
	}

	/**
	 * Returns at once when GameConnection.loggingEnabled is set, and also when the body is shorter
	 * than the 4-byte count. A positive count passes the whole body to RecordActivity.
	 */
	private void handleHistoryResponse(Packet packet) {
		if (GameConnection.loggingEnabled) {
			return;
		}
		if (packet.bodyLength < 4) {
			return;
		}
		int count = ByteUtil.readIntAt(packet.body, 0);
		if(count<=0) {
			GameConnection.getInstance().speakMessage("没有查到任何历史记录");
		} else {
			Intent intent = new Intent(this, RecordActivity.class);
			intent.putExtra("data", packet.body);
			startActivity(intent);
		}
	}

	/**
	 * A network type of -1 counts as offline and stops before any request. The callbacks do
	 * nothing once the screen is paused or finishing. Items are sorted by sortOrder and then by
	 * id, and their contents are joined with blank lines.
	 */
	private void showPlayerNotes() {
		if (DeviceInfoUtil.getNetworkType(this) == -1) {
			GameConnection.getInstance().speakMessage("加载失败，请检查网络");
			return;
		}
		GameConnection.getInstance().speakMessage("正在加载玩家说明，请稍后");
		HelpApiClient.fetchHelpListAsync(this, 100, new HelpApiClient.HelpListCallback() {
			@Override
			public void onSuccess(List<HelpApiClient.HelpItem> data) {
				// 用户已离开界面时不再提示
				if (!activityResumed || isFinishing()) return;
				if (data == null || data.isEmpty()) {
					GameConnection.getInstance().speakMessage("暂无玩家说明");
					return;
				}
				Collections.sort(data, new Comparator<HelpApiClient.HelpItem>() {
					@Override
					public int compare(HelpApiClient.HelpItem a, HelpApiClient.HelpItem b) {
						if (a.sortOrder != b.sortOrder) return Integer.compare(a.sortOrder, b.sortOrder);
						return Integer.compare(a.id, b.id);
					}
				});
				StringBuilder sb = new StringBuilder();
				for (HelpApiClient.HelpItem item : data) {
					if (sb.length() > 0) sb.append("\n\n");
					// Null content adds nothing, but a separator may still be added before the
					// next item; an all-empty result is reported as no notes.
					if (item.content != null) sb.append(item.content);
				}
				if (sb.length() == 0) {
					GameConnection.getInstance().speakMessage("暂无玩家说明");
					return;
				}
				ContentDetailEditor.startWithContent(GameSelectActivity.this, sb.toString(), "");
			}
			@Override
			public void onError(String error) {
				if (!activityResumed || isFinishing()) return;
				GameConnection.getInstance().speakMessage("加载失败，请检查网络");
			}
		});
	}

	/**
	 * Trims the input and returns 0 for null, empty, non-integer or out-of-range text. Examples: "
	 * 12 " gives 12, while "3.5" and "99999999999" give 0. Callers require at least 1, so 0 always
	 * fails.
	 */
	private static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Gives the spoken detail of an enabled item. A coin balance above item.value gives the
	 * refusal text; otherwise it gives the daily and monthly limits and the rate.
	 */
	private String getExchangeLimitText(ZoneInfo item) {
		if (GameConnection.getInstance().getCurrentRoom().getCoin() > item.value) {
			return "当前点明豆大于" + item.value + "个，暂不支持兑换";
		}
		return "每日最多兑换" + item.limit + "个积分，每月最多兑换"
				+ item.total + "个积分，每个积分可兑换" + item.rate + "个点明豆";
	}

	/**
	 * Returns the first failing rule, or null when the exchange may go ahead. The order is: no
	 * rate, coin balance above value, daily quota, monthly quota, then cap. For example, a balance
	 * of 500 with a value of 300 is refused whatever the quotas are.
	 */
	private String checkExchangeError(ZoneInfo item) {
		final String itemName = item.getZoneName();
		if (!item.hasRate()) {
			return itemName + "积分兑换暂未开放，请稍后再试";
		}
		if (GameConnection.getInstance().getCurrentRoom().getCoin() > item.value) {
			return "当前点明豆大于" + item.value + "个，暂不支持兑换";
		}
		if (item.getRemainingLimit() < 1) {
			return "今日" + itemName + "积分兑换额度已用完，明天再来";
		}
		if (item.getRemaining() < 1) {
			return "本月" + itemName + "积分兑换额度已用完";
		}
		if (item.hasCap() && item.cap < 1) {
			return itemName + "积分不足，当前" + item.cap + "积分";
		}
		return null;
	}

	/**
	 * Runs on the UI thread and only while resumed at level 1. The preparer clears the shared
	 * mItemList, so running it at a deeper level would replace that level's items.
	 */
	private void refreshGameList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!activityResumed) return;
				if (mCurrentLevel == 1) {
					gameListBuilder.doSomethingWithItemList();
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	// 查询未读广播，30 秒内不重复查询
	private void requestBroadcastIfDue() {
		// Skips the poll within 30000 ms of the last one, when not connected, or when
		// checkCommandTimeout is true. The time is stored only when a packet is sent: with the
		// last poll at 10000 and now at 35000, the gap of 25000 skips it.
		long now = System.currentTimeMillis();
		if (lastBroadcastRequestTime != 0 && now - lastBroadcastRequestTime < 30000) return;
		if (!LoginConnector.getInstance().isConnected()) return;
		if (GameConnection.getInstance().checkCommandTimeout()) return;
		lastBroadcastRequestTime = now;
		broadcastRequestMode = 1;
		// Unlike the list request, this poll registers no status message with setCurrentCommand.
		GameController.sendPacket(new Packet(670, GameConnection.getInstance().pendingSeat));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before refreshGameList, whose posted task checks this flag.
		activityResumed = true;
		refreshGameList();
		requestBroadcastIfDue();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so replies arriving from then on are filtered.
		activityResumed = false;
		super.onPause();
	}

	/**
	 * Builds the chess level: offline play under GAME_TYPE_BASE, online play under the XQ id, and
	 * settings under XQ_GAME_TYPE_SETTING, all handled by gameMenuClickListener.
	 */
	private LevelInfo createChessMenu() {
		ItemListPreparer level2ItemListPreparer = new ItemListPreparer() {
			@Override
			public void doSomethingWithItemList() {
				mItemList.clear();

				mItemList.add(new CommandItem(GAME_TYPE_BASE, getString(R.string.offline_xq)));
				mItemList.add(new CommandItem(GameType.XQ.getId(), GameType.XQ.getName()));
				mItemList.add(new CommandItem(XQ_GAME_TYPE_SETTING, getString(R.string.setting)));
			}
		};
		LevelInfo level2 = new LevelInfo(null, gameMenuClickListener, level2ItemListPreparer, level2ItemListPreparer);
		level2.setStrings("象棋" + "选择界面", "象棋" + "，请选择单机或网络对战，末项为游戏设置");
		return level2;
	}
}

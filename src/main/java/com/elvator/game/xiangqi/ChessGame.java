/*
 * Runs one Chinese chess game screen, either against the local board logic or against an online
 * opponent, around a ChessBoardView that it builds in initBoard from a 512-byte state buffer.
 * Online, server packets arrive in onPacket: remote moves restart a two-minute turn countdown,
 * undo and draw requests open confirmation dialogs whose answers come back through
 * onActivityResult and are sent to the server, and a result packet shows the outcome and closes
 * the screen. The static ChessBoardView.gameState is shared with the board: 1 lets the countdown
 * run, and 2 marks a sent request that is still waiting for a reply. onCreate registers the
 * screen, phone and packet listeners, and onDestroy unregisters them.
 */
package com.elvator.game.xiangqi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import app.game.GameConnection;
import app.game.GameController;
import app.game.PacketListener;
import app.qualavik.GameAudioGate;
import app.qualavik.MahjongSoundManager;
import app.storage.HistoryStore;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.game.R;
import com.elvator.game.ScreenStateMonitor;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.io.File;
import java.util.Arrays;

public class ChessGame extends TouchFormActivity implements
		PacketListener {

	/**
	 * Replaced by a fresh view on every initBoard call; the menu keys and all dialog results act
	 * on whichever view is current.
	 */
	private ChessBoardView boardView;
	private ScreenStateMonitor screenListener;

	/**
	 * Read from the launching intent in onCreate; it gates the countdown, packet listener
	 * registration and which exit dialog the back key opens.
	 */
	static boolean playOnline;

	static final String[] soundNames = { "click", "illegal", "move",
			"move2", "capture", "capture2", "check", "check2", "win", "draw",
			"loss" };

	/**
	 * Passed whole to HistoryStore.loadState and startGame; bytes 16 to 20 hold color, board
	 * style, level, undo limit and draw limit, and byte 0 holds the side to move after a load.
	 */
	byte state[] = new byte[512];
	int playerColor;
	int boardStyle;
	int playLevel;
	int undoLimit;
	int drawLimit;

	/**
	 * Compared with the room's seat number in initBoard to decide whether this player moves first.
	 */
	private int seatId = 0;

	/**
	 * Kept so onDestroy can unregister the same listener with LISTEN_NONE.
	 */
	private PhoneStateListener callListener = null;

	private CountDownTimer turnTimer = null;
	private long remainingTime = -1; // 记录倒计时剩余毫秒数

	/**
	 * Reads the result packet body: byte 0 is the result kind, byte 5 equal to 0 means this player
	 * won, and ints at offsets 6 and 10 are the amount and the bonus. For example, bs[0]=2,
	 * bs[5]=0, amount 50 and bonus 10 give "对手认输！您赢啦，获得50" + currency + "，二小时额外奖励10" + currency +
	 * the closing swipe hint.
	 */
	private void showResult(byte[] bs) {
		byte result = bs[0];

		int amount = ByteUtil.readIntAt(bs, 6);
		int bonus = ByteUtil.readIntAt(bs, 10);

		boolean isWin = bs[5] == 0 ? true : false;
		StringBuilder sbMsg = new StringBuilder();
		if (isWin) {
			if (result == 0) {
				sbMsg.append("您赢啦，获得");
				sbMsg.append(amount);

			} else if (result == 1) {
				sbMsg.append("和局，获得");
				sbMsg.append(amount);
			} else if (result == 2) {
				sbMsg.append("对手认输！您赢啦，获得");
				sbMsg.append(amount);
			} else {
				sbMsg.append("对手逃跑！您赢啦，获得");
				sbMsg.append(amount);
			}

			MahjongSoundManager.playGameWin();

			// The bonus is shown only on a win and only when positive; the currency name after it
			// comes from the shared append below.
			if (bonus > 0) {
				sbMsg.append(GameController.getInstance().getCurrencyName());
				sbMsg.append("，二小时额外奖励");
				sbMsg.append(bonus);
			}
		} else {
			sbMsg.append("您输了，失去");
			sbMsg.append(amount);

			MahjongSoundManager.playLoss();
		}

		sbMsg.append(GameController.getInstance().getCurrencyName());
		sbMsg.append("，左滑返回，右滑确定!");

		// The prompt opens in its own activity, and this game screen finishes right after starting
		// it.
		Intent it = new Intent(this, DialogActivity.class);
		it.setType("default");
		it.putExtra("PromptString", sbMsg.toString());
		startActivity(it);
		finish();
	}

	private void startTurnTimer() {
		// Two minutes, 120000 ms, the full time for one move.
		startCountdown(2 * 60 * 1000L);
	}

	/**
	 * Offline play never starts a timer. Any running timer is cancelled first so that only one
	 * countdown exists, and a new one starts only while gameState is 1, so nothing runs while a
	 * request awaits its reply.
	 */
	private void startCountdown(final long timeMs) {
		if (!playOnline)
			return;

		if (turnTimer != null) {
			turnTimer.cancel();
		}
		DeviceInfo2.log("Util_", "---setTimeLimit GameView.phase:"
				+ ChessBoardView.gameState);
		if (ChessBoardView.gameState == 1) {
			DeviceInfo2.log("Util_", "---setTimeLimit start");
			turnTimer = new CountDownTimer(timeMs, 1000) {
				@Override
				public void onTick(long leftTime) {
					// Saved on every tick so that stopCountdown-style pauses can later resume from
					// the time that was left rather than from two minutes.
					remainingTime = leftTime; // 记录剩余时间
					int remain = (int) (leftTime / 1000);
					// Seconds are truncated, so 30999 ms left counts as 30 and triggers the spoken
					// warning.
					if (remain == 30 || remain == 10 || remain == 5) {
						GameConnection.getInstance().speakMessage(
								"步时剩余" + remain + "秒");
					}
				}

				@Override
				public void onFinish() {
					GameConnection.getInstance().speakMessage("超时自动认输！");
					XiangqiCommands.getInstance().sendIntPair109(
							GameConnection.getInstance().getCurrentRoom()
									.getTableNum(),
							GameConnection.getInstance().getCurrentRoom()
									.getSeatNum());
					MahjongSoundManager.playLoss();
					finish();
				}
			}.start();
		}
	}

	/**
	 * Byte 8 of the reply is 1 for accepted and 0 for refused; gameState returns to 1 in every
	 * case, which the caller relies on because its following startCountdown call does nothing
	 * unless gameState is 1.
	 */
	private void onUndoReply(byte[] bs) {
		ChessBoardView.gameState = 1;
		byte toStep = bs[8];
		if (toStep == 1) {
			GameConnection.getInstance().speakMessage("悔棋成功");
			boardView.undoTwoMoves();
		} else if (toStep == 0)
			GameConnection.getInstance().speakMessage("对手不同意悔棋");
	}

	/**
	 * Request code 15 routes the player's answer to onActivityResult, which sends the reply.
	 */
	private void showUndoRequest(byte[] bs) {
		Intent it = new Intent(this, DialogActivity.class);
		it.putExtra("PromptString", "对手请求悔棋，同意吗？");
		startActivityForResult(it, 15);
	}

	/**
	 * Request code 16 routes the answer to onActivityResult, which sends the reply.
	 */
	private void showDrawRequest(byte[] bs) {
		Intent it = new Intent(this, DialogActivity.class);
		it.putExtra("PromptString", "对手请求和棋，同意吗？");
		startActivityForResult(it, 16);
	}

	/**
	 * gameState is set to 1 before the refusal branch calls startCountdown, otherwise the
	 * countdown check would skip the restart.
	 */
	private void onDrawReply(byte[] bs) {
		ChessBoardView.gameState = 1;
		byte toStep = bs[8];
		if (toStep == 1) {
			GameConnection.getInstance().speakMessage("和棋成功");
			finish();
		} else if (toStep == 0) {
			GameConnection.getInstance().speakMessage("对手不同意和棋");
			startCountdown(remainingTime);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPacket(Packet p) {
		// Command -1 and 520 both just close the game screen.
		switch (p.cmdId) {
		case -1:
		case 520:
			finish();
			break;
		case 104: {
			// The opponent's move hands the turn back, so the countdown restarts at the full two
			// minutes rather than from remainingTime.
			getBoardView().applyRemoteMove(p.body);
			startTurnTimer();
			break;
		}

		case 106:
			onDrawReply(p.body);
			break;
		case 105:
			showDrawRequest(p.body);
			break;
		case 107:
			showUndoRequest(p.body);
			break;
		case 108:
			// Whether the undo was accepted or refused, the countdown resumes from the time left
			// when the request was sent.
			onUndoReply(p.body);
			// 悔棋后重启倒计时
			startCountdown(remainingTime);
			break;
		case 565:
			// showResult already calls finish; stopping the timer here keeps its onFinish from
			// sending a resignation after the game has ended.
			showResult(p.body);
			stopTurnTimer();
			break;
			
		case 655: {
			// Vibration is skipped while game audio is muted, but the spoken tip still plays.
			if(!GameAudioGate.isMuted()) {
				Vibrator mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				// 设置震动
				mVibrator.vibrate(1000);
			}
			GameConnection.getInstance().speakTip("收到一条系统广播");
			break;
		}
		
		case 572: {
			if(!GameAudioGate.isMuted()) {
				Vibrator mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				// 设置震动
				mVibrator.vibrate(1000);
			}
			GameConnection.getInstance().speakTip("收到一条广播");
			break;
		}
		// Status 0 logs out at once, 1 only warns, and any other status is ignored.
		case 651: {
			byte status = p.body[0];
			if (status == 0) {
				GameConnection.getInstance().speakMessage("服务器开始维护，游戏自动退出，请耐心等待");
				GameConnection.getInstance().logout();
			} else if (status == 1) {
				GameConnection.getInstance().speakTip("服务器即将开始维护，请尽快结束游戏");
			}
			break;
		}
		case 603:
			// 包体前三个字节为状态标志，第 3~6 字节为内层命令号，第 7 字节起为内层包体
			if (p.bodyLength < 3) {
				break;
			}
			// A first byte other than 0 is ignored; with 0, anything but 1 in bytes 1 and 2 closes
			// the screen. For a 10-byte body with bytes 0 to 2 all 1 after a 0, the 3 bytes from
			// index 7 become a new packet dispatched recursively through this same method.
			if (p.body[0] == 0) {
				if (p.body[1] == 1) {
					if (p.body[2] == 1) {
						if (p.bodyLength < 7) {
							break;
						}
						byte[] bt = Arrays.copyOfRange(p.body, 7,
								p.body.length);
						if (bt == null) {
							break;
						}
						int beforehashcode = ByteUtil.readIntAt(p.body, 3);
						Packet paramPacket = new Packet(beforehashcode,
								bt.length, bt);
						onPacket(paramPacket);
	
					} else {
						finish();
					}
				} else {
					finish();
	
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Only cancels; remainingTime is left as it was so a later startCountdown(remainingTime) can
	 * resume.
	 */
	public void stopTurnTimer() {
		if (turnTimer != null) {
			turnTimer.cancel();
		}
	}

	/* ----- save ----- */

	public void saveState(boolean isActive) {
		state[16] = (byte) playerColor;
		state[17] = (byte) boardStyle;
		state[18] = (byte) playLevel;
		state[19] = (byte) undoLimit;
		state[20] = (byte) drawLimit;
	}

	public ChessBoardView getBoardView() {
		return boardView;
	}

	/**
	 * Always builds a new board view and zeroes the whole buffer before filling it, so nothing
	 * from an earlier game survives unless it is loaded from the history files.
	 */
	public void initBoard(boolean load) {
		boardView = new ChessBoardView(this);
		setContentView(boardView);
		for (int i = 0; i < 512; i++) {
			state[i] = 0;
		}

		// Offline, the stored color is flipped: the default PLAYER_COLOR of 1 gives byte 16 the
		// value 0.
		state[16] = (byte) (1 - Config.getInstance().GInt("PLAYER_COLOR", 1));
		if (playOnline) {
			// Online, byte 16 is 0 when the intent's seat matches the room seat; that side is told
			// to move, gets gameState 1 and starts the countdown.
			state[16] = seatId == GameConnection.getInstance().getCurrentRoom()
					.getSeatNum() ? (byte) 0 : (byte) 1;
			if (state[16] == 0) {
				GameConnection.getInstance().speakMessage("轮到您开始走棋");
				ChessBoardView.gameState = 1;
				startTurnTimer();
			} else {
				GameConnection.getInstance().speakMessage("对手先走棋");
			}
		}
		// Defaults of 3 undos and 2 draw offers, which a loaded state can overwrite.
		state[19] = 3;
		state[20] = 2;

		File boardStateFile = new File(HistoryStore.getBoardStateFile(this));
		File moveNamesFile = new File(HistoryStore.getMoveNamesFile(this));
		File moveIdsFile = new File(HistoryStore.getMoveIdsFile(this));

		// A saved game is loaded only when all three history files exist; if any one is missing,
		// the game starts fresh.
		if (!boardStateFile.exists() || !moveNamesFile.exists() || !moveIdsFile.exists()) {
			load = false;
		}

		if (load == true) {
			HistoryStore.loadState(this, state);

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			// TURN_TO is written by the exit confirmation in onActivityResult; a value of 1 gives
			// state[0] the value 1, and any other value gives 2.
			int turnTo = prefs.getInt("TURN_TO",
					Config.getInstance().GInt("PLAYER_COLOR", 1));
			if (turnTo == 1) {
				state[0] = 1;
			} else {
				state[0] = 2;
			}
		}

		playerColor = ArrayUtil.clamp(0, state[16], 2);
		boardStyle = ArrayUtil.clamp(0, state[17], 3);
		// The level comes from Config rather than from byte 18, so a loaded state does not change
		// it.
		playLevel = ArrayUtil.clamp(0,
				Config.getInstance().GInt("PLAY_LEVEL", 0), 2);
		undoLimit = ArrayUtil.clamp(0, state[19], 5);
		drawLimit = ArrayUtil.clamp(0, state[20], 5);

		boardView.startGame(state, boardStyle, playerColor, playLevel, load);
		// Hands the new view to the move list screen that digit 9 opens.
		MyChessList.setGame(boardView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20) {
			if (resultCode == 1) {
				boardView.undoMove();
			} else if (resultCode == 9) {
				boardView.refreshPanel();
			} else if (resultCode == 7) {
				MahjongSoundManager.playLoss();
				finish();
			} else if (resultCode == R.string.stepback) {
				// An undo needs the board's permission and at least two recorded moves; gameState
				// 2 then blocks a second request while one is pending.
				if (ChessBoardView.undoEnabled
						&& ChessBoardView.moveNames.size() >= 2) {
					if (ChessBoardView.gameState != 2) {
						GameConnection.getInstance().speakTip("已发送悔棋请求");
						// Marking the request as pending and stopping the clock before sending
						// keeps the countdown from expiring while the opponent decides.
						ChessBoardView.gameState = 2;
						stopTurnTimer();
						XiangqiCommands.getInstance().sendIntPair107(
								GameConnection.getInstance().getCurrentRoom()
										.getTableNum(),
								GameConnection.getInstance().getCurrentRoom()
										.getSeatNum());

					} else {
						GameConnection.getInstance().speakTip("没到你走不能悔棋");
					}
				} else {
					GameConnection.getInstance().speakTip("不能悔了");
				}
			} else if (resultCode == R.string.giveup_online) {
				XiangqiCommands.getInstance().sendIntPair109(
						GameConnection.getInstance().getCurrentRoom()
								.getTableNum(),
						GameConnection.getInstance().getCurrentRoom()
								.getSeatNum());
				MahjongSoundManager.playLoss();
				finish();
			} else if (resultCode == R.string.winwin) {
				// Same pending guard as the undo request: only one request may wait for a reply at
				// a time.
				if (ChessBoardView.gameState != 2) {
					GameConnection.getInstance().speakTip("已发送和棋请求");
					ChessBoardView.gameState = 2;
					stopTurnTimer();
					XiangqiCommands.getInstance().sendIntPair105(
							GameConnection.getInstance().getCurrentRoom()
									.getTableNum(),
							GameConnection.getInstance().getCurrentRoom()
									.getSeatNum());
				} else {
					GameConnection.getInstance().speakTip("没到你走不能请求和棋");
				}
			}
		}
		// Offline exit: the turn, the board snapshot, the move names and the move ids are all
		// saved, which are the files initBoard checks before it loads a game.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences.Editor editor = getPreferences(
						MODE_PRIVATE).edit();
				editor.putInt("TURN_TO",
						Config.getInstance().GInt("PLAYER_COLOR", 1));
				editor.commit();
				boardView.stopAi();

				HistoryStore.saveBoardSnapshot(this,
						ChessBoardView.boardSnapshot);
				HistoryStore.saveMoveNames(this, ChessBoardView.moveNames);
				HistoryStore.saveMoveIds(this, ChessBoardView.moveIds);
				finish();
			}
		} else if (requestCode == 12) {
			if (resultCode == Activity.RESULT_OK) {
				GameConnection.getInstance().speakTip("游戏重新开始");
				boardView.refreshPanel();
			}
		} else if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				// Online, a forced exit is reported to the server before leaving.
				if (playOnline) {

					XiangqiCommands.getInstance().sendIntPair519(
							GameConnection.getInstance().getCurrentRoom()
									.getTableNum(),
							GameConnection.getInstance().getCurrentRoom()
									.getSeatNum());
				}
				GameConnection.getInstance().speakTip("返回");
				MahjongSoundManager.playLoss();
				finish();
			}
		} else if (requestCode == 15) {
			// 悔棋请求
			if (resultCode == RESULT_OK) {
				// Accepting sends 1 and then undoes the board locally, matching what the requester
				// does on receiving an accepted reply.
				XiangqiCommands.getInstance().sendIntPairWithByte108(
						GameConnection.getInstance().getCurrentRoom()
								.getTableNum(),
						GameConnection.getInstance().getCurrentRoom()
								.getSeatNum(), (byte) 1);
				GameConnection.getInstance().speakMessage("同意悔棋");
				boardView.undoTwoMoves();
			} else {
				GameConnection.getInstance().speakMessage("不同意悔棋");
				XiangqiCommands.getInstance().sendIntPairWithByte108(
						GameConnection.getInstance().getCurrentRoom()
								.getTableNum(),
						GameConnection.getInstance().getCurrentRoom()
								.getSeatNum(),
						(byte) 0);
			}
		} else if (requestCode == 16) {
			// 和棋请求
			if (resultCode == RESULT_OK) {
				XiangqiCommands.getInstance().sendIntPairWithByte106(
						GameConnection.getInstance().getCurrentRoom()
								.getTableNum(),
						GameConnection.getInstance().getCurrentRoom()
								.getSeatNum(), (byte) 1);
				GameConnection.getInstance().speakTip("和棋");
				finish();
			} else {
				XiangqiCommands.getInstance().sendIntPairWithByte106(
						GameConnection.getInstance().getCurrentRoom()
								.getTableNum(),
						GameConnection.getInstance().getCurrentRoom()
								.getSeatNum(),
						(byte) 0);
				GameConnection.getInstance().speakTip("不同意和棋");
			}

			// Runs after either answer, so play may continue after a refused draw.
			ChessBoardView.gameState = 1;
		} else if (requestCode == 88) {
			if(resultCode == RESULT_OK) {
				GameConnection.getInstance().logout();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (playOnline) {
			if(GameConnection.getInstance().checkCommandTimeout()) {
				// 检测到服务器断开
				Intent it = new Intent(getApplication(), DialogActivity.class);
				it.putExtra("PromptString", "服务器重连中，你确定要退出游戏吗？");
				startActivityForResult(it, 88);
			} else {
				Intent it = new Intent(getApplication(), DialogActivity.class);
				it.putExtra("PromptString", new StringBuilder("此时退出游戏将会加倍扣除")
						.append(GameController.getInstance().getCurrencyName())
						.append("，您确定强行退出当前游戏吗？").toString());
				startActivityForResult(it, 13);
			}
		} else {
			Intent it = new Intent(getApplication(), DialogActivity.class);
			it.putExtra("PromptString", "您确定退出当前游戏返回主界面吗？");
			startActivityForResult(it, 11);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent it = getIntent();
		// Read before anything else because the listener registration, the command unpausing and
		// initBoard all depend on it.
		playOnline = it.getBooleanExtra("PlayOnline", false);
		seatId = it.getIntExtra("SeatId", 0);
		if (playOnline && GameController.getInstance() == null) {
			finish();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		/**
		 * 创建监听对象
		 */
		screenListener = new ScreenStateMonitor(this);
		// 开始监听
		screenListener.start(new ScreenStateMonitor.ScreenStateListener() {

			@Override
			public void onScreenOn() {
				DeviceInfo2.log("Util_", "ScreenOn");
				// Passing 0 clears the screen-off time recorded by onScreenOff.
				GameConnection.getInstance().onScreenOff(0);
			}

			@Override
			public void onScreenOff() {
				DeviceInfo2.log("Util_", "ScreenOff");
				long offTime = System.currentTimeMillis();
				GameConnection.getInstance().onScreenOff(offTime);

				// tryAcquireThrottle is checked last, so with the short-circuit it is consumed
				// only when every other condition already holds.
				if (GameController.getInstance() != null
						&& GameController.getInstance().isUseCoins()
						&& GameConnection.getInstance().getCurrentRoom().getTableNum() != -1
						&& !GameController.getInstance().isGameStarted()
						&& GameController.getInstance().getTableId() != GameConnection
								.getInstance().getCurrentRoom().getTableNum()
						&& GameConnection.tryAcquireThrottle()) {
					// 自动取消准备
					GameController.getInstance().sendCancelReady(514);
				}
			}
		});

		// 在TelephonyManager上设置listener监听
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); //TELEPHONY电话

		// Idle calls onSessionLost, while ringing or off-hook calls onExit; each case first
		// records the new call state on the connection.
		class MyPhoneListener extends PhoneStateListener {  
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_IDLE);
					if(GameController.getInstance() != null) {
						GameController.getInstance().onSessionLost();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_RINGING);
					if(GameController.getInstance() != null) {
						GameController.getInstance().onExit();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
					if(GameController.getInstance() != null) {
						GameController.getInstance().onExit();
					}
					break;
				default:
					break;
				} 
			}

			/**
			 * Same handling as onCallStateChanged, but only for two exact device model strings,
			 * each paired with one subscription number.
			 */
			public void onCallStateChangedExt(int state, String incomingNumber,
					int subscription) {
				String model = DeviceInfo2.getModel();
				// 仅对特定 HTC 机型的指定卡槽生效
				if (subscription == 5 && "HTC_HTC T328w_htc_primods".equals(model)
						|| subscription == 1 && "HTC_HTC T328d_htc_primodd".equals(model)) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_IDLE);
						if(GameController.getInstance() != null) {
							GameController.getInstance().onSessionLost();
						}
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_RINGING);
						if(GameController.getInstance() != null) {
							GameController.getInstance().onExit();
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
						if(GameController.getInstance() != null) {
							GameController.getInstance().onExit();
						}
						break;
					default:
						break;
					}
				}
			}
		} 

		MyPhoneListener poneListener = new MyPhoneListener();   

		// 监听通话状态
		tm.listen(poneListener, PhoneStateListener.LISTEN_CALL_STATE); //监听电话的变化
		callListener = poneListener;

		if(playOnline && XiangqiCommands.getInstance() != null) {
			XiangqiCommands.getInstance().setCommandsPaused(false);
			XiangqiCommands.getInstance().setBroadcastsPaused(false);
		}

		// A window feature must be requested before any content view is set, which happens further
		// down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mEnterString = "进入游戏界面，游戏开始了";
		mContextHelpString = "星辰中国象棋游戏界面，触摸点击屏幕中的棋盘下棋";

		GameConnection.getInstance().speakTip(mEnterString);

		// Removed again in onDestroy under the same condition.
		if (playOnline) {
			GameConnection.getInstance().addCommandListener(this);
		}

		this.boardView = new ChessBoardView(this);
		this.setContentView(boardView);

		BookManager.init(this);

		initBoard(getIntent().getBooleanExtra("LOAD_GAME", false));
	}

	@Override
	protected void onDestroy() {
		if (playOnline) {
			GameConnection.getInstance().removeCommandListener(this);
		}

		stopTurnTimer();
		
		if(playOnline && XiangqiCommands.getInstance() != null) {
			XiangqiCommands.getInstance().setCommandsPaused(false);
			XiangqiCommands.getInstance().setBroadcastsPaused(false);
		}
		
		screenListener.stop();
		if (callListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.listen(callListener, PhoneStateListener.LISTEN_NONE);
		}
		saveState(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Digits 2 to 8 pass their own number as the action. Digit 1 passes 10, and digit 9 opens
		// the move list.
		if (keyCode == getLeftKeyCode() || keyCode == KeyEvent.KEYCODE_4) {
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
			boardView.onMenuAction(4);
		} else if (keyCode == getRightKeyCode()
				|| keyCode == KeyEvent.KEYCODE_6) {
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
			boardView.onMenuAction(6);
		} else if (keyCode == getUpKeyCode() || keyCode == KeyEvent.KEYCODE_2) {
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_UP);
			boardView.onMenuAction(2);
		} else if (keyCode == getDownKeyCode() || keyCode == KeyEvent.KEYCODE_8) {
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_DOWN);
			boardView.onMenuAction(8);
		} else if (keyCode == getCenterKeyCode()
				|| keyCode == KeyEvent.KEYCODE_5 || keyCode == KeyEvent.KEYCODE_ENTER) {
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
			boardView.onMenuAction(5);
		} else if (keyCode == KeyEvent.KEYCODE_1) {
			boardView.onMenuAction(10);
		} else if (keyCode == KeyEvent.KEYCODE_3) {
			boardView.onMenuAction(3);
		} else if (keyCode == KeyEvent.KEYCODE_7) {
			boardView.onMenuAction(7);
		} else if (keyCode == KeyEvent.KEYCODE_9) {
			Intent it = new Intent(this, MyChessList.class);
			startActivity(it);
		}

		return super.onKeyDown(keyCode, event);
	}
}

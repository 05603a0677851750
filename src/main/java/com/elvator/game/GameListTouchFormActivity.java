/*
 * Serves as a base activity that ties list screens to the game connection and to device events.
 * Between onCreate and onDestroy it is registered as a packet listener, a screen-state listener
 * and a call-state listener, and the audio gate is attached. onPacket finishes the activity on
 * command -1, handles a status byte in 651, and parses 603 into the connection's current room.
 * Call state, pause and resume all forward to the game controller: an idle call leads to
 * onSessionLost, while a ringing or off-hook call, or onPause, leads to onExit.
 */
package com.elvator.game;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.DeviceInfo2;

import app.game.GameController;
import app.game.GameConnection;
import app.game.PacketListener;

import app.qualavik.GameAudioGate;

import com.elvator.game.DTO.ProductInfo;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class GameListTouchFormActivity extends ListTouchFormActivity implements PacketListener {

	private ScreenStateMonitor screenStateMonitor;
	/**
	 * True only until screenStateMonitor.start returns in onCreate, so a screen-off callback
	 * delivered during start does not reach the audio gate.
	 */
	private boolean initializing = true;

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Idle calls onSessionLost, while ringing or off-hook calls onExit. The controller is
			// null-checked on each call because getInstance can return null.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_IDLE);
				if(GameController.getInstance() != null)
					GameController.getInstance().onSessionLost();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				GameConnection.getInstance().setCallState(state);
				if(GameController.getInstance() != null)
					GameController.getInstance().onExit();
				break;
			}
		}

		// Extended call state callback used by some HTC dual-SIM models
		public void onCallStateChangedExt(int state, String incomingNumber,	int stateExtra) {
			// Only the two listed models, each with its own stateExtra value, are handled, with
			// the same actions as onCallStateChanged. Because && binds tighter than ||, every
			// other model and value combination is ignored.
			String model = DeviceInfo2.getDeviceModel();
			if (stateExtra == 5 && "HTC_HTC T328w_htc_primods".equals(model)
					|| stateExtra == 1 && "HTC_HTC T328d_htc_primodd".equals(model)) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					GameConnection.getInstance().setCallState(TelephonyManager.CALL_STATE_IDLE);
					if(GameController.getInstance() != null)
						GameController.getInstance().onSessionLost();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					GameConnection.getInstance().setCallState(state);
					if(GameController.getInstance() != null)
						GameController.getInstance().onExit();
					break;
				}
			}
		}
	};
	
	private TelephonyManager telephonyManager;

	/**
	 * True when count bytes starting at offset lie inside body. Comparing count with body.length -
	 * offset, rather than offset + count with the length, avoids int overflow for large lengths
	 * read from a packet, and a negative count or offset fails. Example: with length 10 and offset
	 * 6, a count of 4 passes and a count of 5 fails.
	 */
	private static boolean hasBytes(byte[] body, int offset, int count) {
		return count >= 0 && offset >= 0 && offset <= body.length && count <= body.length - offset;
	}
	
	@Override
	public void onPacket(Packet command) {
		switch (command.cmdId) {
		// Id -1 closes this activity; any id without a case below is ignored.
		case -1:
			DeviceInfo2.log("Util_", "===============CMD_CLIENT_QUIT=================");
			GameListTouchFormActivity.this.finish();
			break;
		case 651:
		{			
			// An empty body is ignored. Status 0 shows a message and logs out, status 1 only
			// speaks a tip, and other values do nothing.
			if (command.body == null || command.body.length < 1)
				break;
			byte status = command.body[0];
			if(status == 0) {
				GameConnection.getInstance().showMessage("服务器开始维护，游戏自动退出，请耐心等待");
				GameConnection.getInstance().logout();
			} else if(status == 1) {
				GameConnection.getInstance().speakTip("服务器即将开始维护，请尽快结束游戏");
			}
			break;
		}
		case 603:
		{
			// Room details: table, name, limits, optional owner, then the player list
			if (command.body != null && command.body.length >= 2 && command.body[0] == 0 && command.body[1] == 0) {
				// Packets whose first two bytes are not both zero are skipped entirely; parsing
				// starts after those two bytes.
				int offset = 2;
				// 8 bytes covers the table id and the name length. The table is set before the name
				// is checked, so a packet cut off after this point still sets it.
				if (!hasBytes(command.body, offset, 8))
					break;
				int tableId = ByteUtil.readIntAt(command.body, offset);
				offset += 4;
				GameConnection.getInstance().getCurrentRoom().setTableNum(tableId);
				int length = ByteUtil.readIntAt(command.body, offset);
				offset += 4;
				// Lengths are signed ints taken from the packet, so hasBytes rejects a negative or
				// oversized length before a String is built from it.
				if (!hasBytes(command.body, offset, length))
					break;
				// Decoded with the platform default charset, as are the owner and player names
				// below.
				String roomName = new String(command.body, offset, length);
				offset += length;
				GameConnection.getInstance().getCurrentRoom().setRoomName(roomName);
				// The 9 bytes cover the player limit (4), the game mode (1) and the score (4),
				// which are then read without further checks.
				if (!hasBytes(command.body, offset, 9))
					break;
				int playerLimit = ByteUtil.readIntAt(command.body, offset);
				offset += 4;
				GameConnection.getInstance().getCurrentRoom().setPlayerLimit(playerLimit);

				byte gameMode = command.body[offset++];
				GameConnection.getInstance().getCurrentRoom().setGameMode(gameMode);
				
				int score = ByteUtil.readIntAt(command.body, offset);
				offset += 4;
				GameConnection.getInstance().getCurrentRoom().setScore(score);
				
				// The owner name field is present only for mode 1 with a score other than -1; in
				// every other room it is not read.
				if(gameMode == 1 && score!= -1 ){
					if (!hasBytes(command.body, offset, 4))
						break;
					int fqNameLength = ByteUtil.readIntAt(command.body, offset);
					offset += 4;
					if (!hasBytes(command.body, offset, fqNameLength))
						break;

					String owner_name = new String(command.body, offset,
							fqNameLength);
					offset += fqNameLength;
					GameConnection.getInstance().getCurrentRoom().setOwnerName(owner_name);
				}				
				if (!hasBytes(command.body, offset, 4))
					break;
				int countPlayer = ByteUtil.readIntAt(command.body, offset);
				offset += 4;
				// The player list is cleared only after the count is read, so a packet cut off
				// earlier keeps the old players. A truncated entry ends the loop and keeps the
				// players read so far.
				GameConnection.getInstance().getCurrentRoom().clearPlayers();
				for (int i = 0; i < countPlayer; i++) {

				    if (!hasBytes(command.body, offset, 4))
				        break;
				    // Each entry is a 4-byte name length, the name, a 1-byte ind_set and a 4-byte
				    // silver coin count. For example, a 3-byte name uses 4 + 3 + 1 + 4 = 12 bytes.
				    int ind_name = ByteUtil.readIntAt(command.body, offset);
	                offset += 4;

	                if (!hasBytes(command.body, offset, ind_name))
	                    break;
	                String name = new String(command.body, offset, ind_name);
	                offset += ind_name;

	                if (!hasBytes(command.body, offset, 5))
	                    break;

	                byte ind_set = command.body[offset++];

	                int silverCoin = ByteUtil.readIntAt(command.body, offset);
	                offset += 4;

	                ProductInfo player = new ProductInfo(name, ind_set, 0,silverCoin);
	                GameConnection.getInstance().getCurrentRoom().addPlayer(player);

				}

			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and removed in onDestroy, so packets reach onPacket for the activity's
		// whole lifetime.
		GameConnection.getInstance().addCommandListener(this);

		GameAudioGate.attach(this);
		screenStateMonitor = new ScreenStateMonitor(this);
		screenStateMonitor.start(new ScreenStateMonitor.ScreenStateListener() {
			@Override
			public void onScreenOn() {
				DeviceInfo2.log("Util_", "ScreenOn");
				// Screen on passes 0 where screen off passes the current time in milliseconds.
				GameConnection.getInstance().onScreenOff(0L);
				GameAudioGate.onScreenChanged(false);
			}

			@Override
			public void onScreenOff() {
				DeviceInfo2.log("Util_", "ScreenOff");
				GameConnection.getInstance().onScreenOff(System.currentTimeMillis());
				// The audio gate is skipped while onCreate is still starting the monitor. In the
				// check below, tryAcquireThrottle comes last, so the && chain calls it only when
				// every other condition holds.
				if(!initializing)
					GameAudioGate.onScreenChanged(true);
				// Seated at a coin table other than the current game's table: cancel ready state
				if(GameController.getInstance() != null
						&& GameController.getInstance().isUseCoins()
						&& GameConnection.getInstance().getCurrentRoom().getTableNum() != -1
						&& !GameController.getInstance().isGameStarted()
						&& GameController.getInstance().getTableId() != GameConnection.getInstance().getCurrentRoom().getTableNum()
						&& GameConnection.tryAcquireThrottle())
					GameController.getInstance().sendCancelReady(514);
			}
		});
		initializing = false;

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int events = PhoneStateListener.LISTEN_CALL_STATE;
		telephonyManager.listen(phoneStateListener, events);
	}
	
	@Override
	protected void onDestroy() {
		screenStateMonitor.stop();
		GameAudioGate.detach();

		GameConnection.getInstance().removeCommandListener(this);
		
		// The same listener instance registered in onCreate is switched off with LISTEN_NONE, so
		// it stops receiving call states after this activity is gone.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen is treated like a call starting: the controller gets onExit.
		if(GameController.getInstance() != null)
			GameController.getInstance().onExit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The current call state is read directly on return, whatever the listener last saw, and
		// then given the same mapping as onCallStateChanged.
		int callState = telephonyManager.getCallState();
		
		GameConnection.getInstance().setCallState(callState);
		
		if(GameController.getInstance() != null) {
			if(callState == TelephonyManager.CALL_STATE_IDLE)
				GameController.getInstance().onSessionLost();
			else
				GameController.getInstance().onExit();
		}
	}
}

/*
 * Drives the private-room menu: a level-based list lets the player create a temporary or permanent
 * room, manage an owned permanent room, or join an existing room through GetInExistRoom. Clicks
 * send requests through the shared GameController. Replies arrive in onPacket, which speaks
 * results, opens CreateRoom once the server allows creation, and swaps the menu entry after a
 * permanent room is made. roomCreateType carries the chosen kind from the click to the 631 reply,
 * so the click must come first. List changes go through messageHandler, so the adapter refresh
 * runs on the activity's looper.
 */
package com.elvator.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.app.InputDialog;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class SelfRoom extends GameListTouchFormActivity {
	/**
	 * Values written to GameConnection.statusCode before the next screen opens;
	 * roomListClickListener writes 3 directly instead.
	 */
	public final int stateCreateTemp = 1;
	public final int stateEnterRoom = 2;
	/**
	 * Set by the click that sends command 630 (1 for temporary, 3 for permanent) and read when the
	 * 631 reply arrives; it keeps its last value between queries.
	 */
	private int roomCreateType;
	private GameController packetSender;
	private final int msgRefreshList = 20;
	private final int msgQueryResult = 21;
	/**
	 * msgRefreshList just repaints the adapter, while msgQueryResult pushes a new level listing
	 * the rooms decoded by roomListBuilder.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case msgRefreshList:
				mListAdapter.notifyDataSetChanged();
				break;
			case msgQueryResult:
				GameConnection.getInstance().speakMessage("查询成功");
				// roomListBuilder fills both builder slots of the new level, and its clicks go to
				// roomListClickListener.
				LevelInfo nextLevelInfo = new LevelInfo(null, roomListClickListener, roomListBuilder, roomListBuilder);
				nextLevelInfo.setStrings(getString(R.string.roomlist_w), 
						getString(R.string.roomlist_w) + ",此界面列出查询出来的所有房间，选中并点击，进入房间");
				notifyNewLevelEnter(SelfRoom.this, nextLevelInfo);
				break;
			}
		}		
	};
	/**
	 * Builds the first level. An own room number of -1 means the player holds no permanent room,
	 * so the create entry is offered instead of the own-room entry. enter_room is always added
	 * last, which refreshOwnRoomItem relies on.
	 */
	ItemListPreparer mainItemBuilder = new ItemListPreparer(){
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(R.string.create_temp_room, getString(R.string.create_temp_room)));
			if(GameConnection.getInstance().getCurrentRoom().getOwnRoomNum() != -1){
				String roomName = GameConnection.getInstance().getCurrentRoom().getRoomName();
				if(roomName != null && roomName.length()>0)
					mItemList.add(new CommandItem(R.string.room_already_own, getString(R.string.room_already_own), "房间名称:"+roomName));
				else
					mItemList.add(new CommandItem(R.string.room_already_own, getString(R.string.room_already_own)));
			}
			else
				mItemList.add(new CommandItem(R.string.create_permanent_room, getString(R.string.create_permanent_room)));
			mItemList.add(new CommandItem(R.string.enter_room, getString(R.string.enter_room)));
		}
	};
	
	AdapterView.OnItemClickListener mainClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// While checkCommandTimeout reports true, the click is ignored and the description of
			// the pending command is spoken instead.
			if(GameConnection.getInstance().checkCommandTimeout()) {
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			} 			
			CommandItem currentItem = (CommandItem) mItemList.get(position);
			if(currentItem.cmdStrId == R.string.create_temp_room) {
				// Only asks the server; CreateRoom is opened later from the 631 reply, which reads
				// roomCreateType to pick the temporary or permanent check.
				packetSender.queryCanCreateRoom(630);
				roomCreateType = 1;
			} else if(currentItem.cmdStrId == R.string.enter_room) {
				GameConnection.getInstance().statusCode = stateEnterRoom;
				Intent intent = new Intent(SelfRoom.this, GetInExistRoom.class);
				startActivity(intent);
			} else if(currentItem.cmdStrId == R.string.create_permanent_room) {
				packetSender.queryCanCreateRoom(630);
				roomCreateType = 3;
			} else if(currentItem.cmdStrId == R.string.room_already_own) {
				// The submenu reuses this listener (passed as this), so its enter and reset_pw
				// entries are handled by the branches below.
				int[] cmds = new int[]{R.string.enter,R.string.reset_pw};
				LevelInfo levelInfo = new LevelInfo(cmds, this, null, null);
				levelInfo.setStrings("我的房间操作界面", "我的房间操作界面");
				notifyNewLevelEnter(SelfRoom.this, levelInfo);
			} else if(currentItem.cmdStrId == R.string.enter) {//进入自己的永久房间
				GameConnection.getInstance().getCurrentRoom().getRoomName();
				GameConnection.getInstance().statusCode = stateEnterRoom;
				// The own room number doubles as the room type, and table 0 is selected before
				// command 509 is sent; the outcome arrives as packet 510.
				GameConnection.getInstance().getCurrentRoom().setRoomType(GameConnection.getInstance().getCurrentRoom().getOwnRoomNum());
				GameConnection.getInstance().getCurrentRoom().setTableNum(0);
				packetSender.enterOwnRoom(509);
			} else if(currentItem.cmdStrId == R.string.reset_pw) {
				// Opens a password-type text field; the entered text is sent with command 686, and
				// the result is spoken from packet 687.
				InputDialog.setBackConfirm(false);
				InputDialog.openInput(SelfRoom.this, "请输入我的房间新密码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputDialog.DefaultValidator,
				new InputDialog.IInputHandler() {

					@Override
					public void onInput(String input) {
						packetSender.setRoomPassword(686, input);
					}
					
				});
			}
		}
	};
	
	private byte[] roomListData = null;
	private boolean isVip = false;
	/**
	 * Decodes roomListData as a 4-byte count, then per room a 4-byte id, a 4-byte name length, the
	 * name bytes and a 4-byte player count. For a 20-byte buffer holding one room with a 4-byte
	 * name, the entry starts at offset 4 and ends at 20.
	 */
	ItemListPreparer roomListBuilder = new ItemListPreparer(){
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (roomListData == null || roomListData.length < 4) {
				return;
			}
			int offset = 0;
			int len = ByteUtil.readInt(roomListData);
			offset = 4;
			int lobbyId;
			String lobbyName;
			int nameLen;
			int num;
			for (int i=0; i<len;++i){
				// Stops once fewer than 8 bytes remain, so the id and the name length can both be
				// read.
				if (offset > roomListData.length - 8) {
					break;
				}
				lobbyId = ByteUtil.readIntAt(roomListData, offset);
				offset += 4;
				nameLen = ByteUtil.readIntAt(roomListData, offset);
				offset += 4;
				// Rejects negative lengths and any name that would leave under 4 bytes for the
				// player count; in the 20-byte example offset is 12 here, so a name length up to 4
				// passes.
				if (nameLen < 0 || nameLen > roomListData.length - offset - 4) {
					break;
				}
				// Decoded with the platform default charset.
				lobbyName = new String(roomListData, offset, nameLen);
				offset += nameLen;
				num = ByteUtil.readIntAt(roomListData, offset);
				offset += 4;
				// The room id is stored as the item's command id, so roomListClickListener can
				// pass it on as lobbyNumber.
				mItemList.add(new CommandItem(lobbyId, (isVip ? "VIP":"")+"房间号:"+lobbyId+"("+num+"人)", "房间名称:"+lobbyName));
			}
		}
	};
	
	AdapterView.OnItemClickListener roomListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommandItem item = (CommandItem) mItemList.get(position);
			// statusCode 3 marks joining a listed room, unlike stateEnterRoom used by the
			// enter_room entry.
			GameConnection.getInstance().statusCode = 3;
			Intent intent = new Intent(SelfRoom.this, GetInExistRoom.class);
			intent.putExtra("lobbyNumber", item.cmdStrId);
			startActivity(intent);
		}
	};
	
	@Override
	public void onPacket(Packet packet) {
      	// The base class sees every packet first; the cases below add this screen's own handling.
      	super.onPacket(packet);
		switch(packet.cmdId) {
		case 611:
			// Command 611 is forwarded to the controller unless a replay is pending.
			if(!GameConnection.getInstance().isReplayPending()) {
				GameController.getInstance().onCommand(this, packet);
			}
			break; 
		case 508:
			// 508 status 0: a permanent room now exists, so the create entry gives way to the
			// own-room entry.
			if (packet.body[0] == 0x0)
				refreshOwnRoomItem(1);
			break;
		case 510:
			// Status 0 carries a 4-byte name length at offset 1, the name from offset 5 and the
			// lobby type in the last byte; name and type are stored just when that length fits
			// inside the body.
			if (packet.body[0] == 0x0) {
				if (packet.bodyLength >= 5) {
					GameConnection.getInstance().speakMessage("进入自己的房间成功");
					int roomNameLen = ByteUtil.readIntAt(packet.body, 1);
					if (roomNameLen >= 0 && roomNameLen <= packet.bodyLength - 5) {
						String roomName = new String(packet.body, 5, roomNameLen);
						byte roomType = packet.body[packet.bodyLength - 1];// level
						GameConnection.getInstance().getCurrentRoom().setRoomName(roomName);
						GameConnection.getInstance().getCurrentRoom().setLobbyType(roomType);
					}
				}
			} else if (packet.body[0] == 0x04) {
				GameConnection.getInstance().speakMessage("进入失败,房间不存在");
			} else if (packet.body[0] == 0x06) {
				GameConnection.getInstance().speakMessage("进入失败,密码错误");
			} else if(packet.body[0] == 0x07) {
				GameConnection.getInstance().speakMessage("您的点明豆不够，进入失败");
			} else {
				GameConnection.getInstance().speakMessage("进入失败");
			}
			break;
		case 620:
			// Status 1 reports too few beans and every other value is treated as too many; both
			// cases just speak the reason.
			if (packet.body[0] == 0x01) {
				GameConnection.getInstance().speakMessage("点明豆不足,自动退出房间");
			} else {
				GameConnection.getInstance().speakMessage("点明豆过多,自动退出房间");
			}
			break;
		case 687:
			if (packet.body[0] == 0x0) {
				GameConnection.getInstance().speakMessage("重置密码成功");
			} else {
				GameConnection.getInstance().speakMessage("重置密码失败");
			}
			break;
		case 631:
			// Byte 0 feeds the temporary-room check and byte 1 the permanent-room check, so the
			// body needs at least two bytes.
			byte canCreate = packet.body[0];
			byte isMember = packet.body[1];
			// Both branches set statusCode to stateCreateTemp and pass roomCreateType as the
			// "type" extra, so CreateRoom tells the kinds apart by that extra.
			if (roomCreateType == stateCreateTemp) {	// 1表示创建临时房间
				if (canCreate == 0x0) {
					DeviceInfo2
					.log("Util_", "can Create Temp Room");
					GameConnection.getInstance().statusCode = stateCreateTemp;
					Intent intent = new Intent(SelfRoom.this, CreateRoom.class);
					intent.putExtra("type", roomCreateType);
					startActivity(intent);
				} else {
					GameConnection.getInstance().speakTip("您已创建过临时房间，不能再创建");
				}
			}
			if (roomCreateType == 3) {	// 3表示创建永久房间
				// A permanent room also needs a VIP value of 1 on the current room, checked before
				// the server's byte 1.
				if (GameConnection.getInstance().getCurrentRoom().getVip() != 1) {
					GameConnection.getInstance().speakTip("对不起，只有会员才可以创建会员房间");
				} else {
					if (isMember == 0x0) {
						GameConnection.getInstance().statusCode = stateCreateTemp;
						Intent intent = new Intent(SelfRoom.this, CreateRoom.class);
						intent.putExtra("type", roomCreateType);
						startActivity(intent);
					} else {
						GameConnection.getInstance().speakTip("您已创建过会员房间，不能再创建");
					}
				}
			}
			break;
		}
	}
    /**
     * Called with type 1 after packet 508: removes create_permanent_room and inserts the own-room
     * entry before the last item. From [create_temp_room, create_permanent_room, enter_room] it
     * removes index 1 and inserts at index 1, giving [create_temp_room, room_already_own,
     * enter_room].
     */
    public void refreshOwnRoomItem(int type) {
		if (type == 1) {
			for (int i = 0; i < mItemList.size(); i++) {
				if (mItemList.get(i) instanceof CommandItem && ((CommandItem) mItemList.get(i)).cmdStrId == R.string.create_permanent_room) {
					mItemList.remove(i);
					break;
				}
			}
			String roomName = GameConnection.getInstance().getCurrentRoom().getRoomName();
			CommandItem commandItem;
			if(roomName != null && roomName.length()>0)
				commandItem = new CommandItem(R.string.room_already_own, getString(R.string.room_already_own), "房间名称:"+roomName);
			else
				commandItem = new CommandItem(R.string.room_already_own, getString(R.string.room_already_own));
			mItemList.add(mItemList.size() - 1, commandItem);
			// The adapter refresh is posted to messageHandler rather than run here.
			messageHandler.sendEmptyMessage(msgRefreshList);
		}
    }
    
	@Override
	public void onBackPressed() {
		// Level 1 is the top menu, so back leaves the activity; deeper levels step back one level.
		if(mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// packetSender must be set before any click sends a request.
		packetSender = GameController.getInstance();
		// mainItemBuilder fills both builder slots, and mainClickListener handles both the top
		// menu and the own-room submenu.
		LevelInfo firstLevelInfo = new LevelInfo(null, mainClickListener, mainItemBuilder, mainItemBuilder);
		firstLevelInfo.setStrings(getString(R.string.selfroom_w), 
				getString(R.string.selfroom_w) + ",此界面可以创建、进入私人房间");
		notifyNewLevelEnter(SelfRoom.this, firstLevelInfo);
	}
	
}

/*
 * Collects a room number and password, sends an enter-existing-room request (command 511) through
 * GameController, and speaks the outcome when the 512 reply arrives. The activity listens for
 * packets from onCreate until onDestroy. Input takes two steps: finishing the number field moves
 * focus to the password, and finishing the password sends the request.
 */
package com.elvator.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.DeviceInfo2;

import app.game.GameController;
import app.game.GameConnection;
import app.game.PacketListener;
import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class GetInExistRoom extends InputTouchFormActivity implements PacketListener {
	private EditText roomNumEdit, roomPasswordEdit;
	private GameController gameSession;
	private int roomNum;
	private String roomPassword;
	@Override
	public void onPacket(Packet receivePacket) {
		int cmdId = receivePacket.cmdId;
		switch (cmdId) {
		// The 512 body has a status byte at 0. On success it also holds an int name length at 1,
		// the name bytes from offset 5, and the room type in the last byte.
		case 512:
			byte enterStatus = receivePacket.body[0];
			if (enterStatus == 0) {
				// At least 5 bytes are needed to read the status byte and the 4-byte name length.
				if(receivePacket.bodyLength >= 5){
					GameConnection.getInstance().speakMessage("进入房间成功");
					int nameLength = ByteUtil.readIntAt(receivePacket.body, 1);
					byte roomType = receivePacket.body[receivePacket.bodyLength -1];
					// The name is stored only when its declared length fits after the 5-byte
					// prefix. For example, a 12-byte body allows up to 7 name bytes. The room type
					// is set either way.
					if (nameLength >= 0 && nameLength <= receivePacket.body.length - 5) {
						String roomName = new String(receivePacket.body, 5, nameLength);
						GameConnection.getInstance().getCurrentRoom().setRoomName(roomName);
					}
					GameConnection.getInstance().getCurrentRoom().setRoomType(roomType);
				}
			} else if (enterStatus == 4) {
				GameConnection.getInstance().speakMessage("进入失败,房间不存在");
			} else if (enterStatus == 6) {
				GameConnection.getInstance().speakMessage("进入失败,密码错误");
			} else if (enterStatus == 7) {
				GameConnection.getInstance().speakMessage("您的星光豆不够，进入失败");
			} else {
				GameConnection.getInstance().speakMessage("进入失败");
			}
			
			
			break;
		case 651:
			// 651 reports server maintenance: 0 means it has begun and logs the user out, 1 only
			// warns, and other values are ignored.
			byte httpopen = receivePacket.body[0];
			if (httpopen == 0) {
				GameConnection.getInstance()
						.speakMessage("服务器开始维护，游戏自动退出，请耐心等待");
				GameConnection.getInstance().logout();
			} else if (httpopen == 1) {
				GameConnection.getInstance().speakTip("服务器即将开始维护，请尽快结束游戏");
			}
			break;
		case 611:
			finish();
			break;

		case -1:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		GameConnection.getInstance().speakMessage("返回");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_exist_room);
		gameSession = GameController.getInstance();
		mEnterString = "进入存在的房间，请输入房间号和房间密码进行登录";
		GameConnection.getInstance().speakTip(mEnterString);
		roomNumEdit = (EditText) this.findViewById(R.id.roomNum1);
		roomPasswordEdit = (EditText) this.findViewById(R.id.roomPassword1);
		// With status 3 the room number comes from the "lobbyNumber" extra (0 if absent). It is
		// prefilled, so focus starts on the password field.
		if (GameConnection.getInstance().statusCode == 3) {
			String num = String.valueOf(getIntent().getIntExtra("lobbyNumber", 0));
			roomPasswordEdit.requestFocus();
			roomNumEdit.setText(num);
			GameConnection.getInstance().speakTip("房间" + num + "请输入房间密码");
		}else{
			roomNumEdit.requestFocus();
		}
		// Removed again in onDestroy, so 512, 651 and 611 replies reach this screen for its whole
		// lifetime.
		GameConnection.getInstance().addCommandListener(this);
		
		
		this.registerEditText(roomNumEdit);
		this.registerEditText(roomPasswordEdit);
		this.registerButton(R.id.ok1);
	}
	
	@Override
	protected void onDestroy() {
		GameConnection.getInstance().removeCommandListener(this);
		super.onDestroy();
	}

	@Override
	protected void onEditDone() {
		// When checkCommandTimeout reports true, the current command's description is spoken and
		// the input is not processed.
		if(GameConnection.getInstance().checkCommandTimeout()){
			GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
			return;
		}
		
		if(roomNumEdit.hasFocus()){
			if(TextUtils.isEmpty(roomNumEdit.getText())){
				GameConnection.getInstance().speakTip("房间号不能为空，请输入房间号！");
				return;
			}else{
				roomPasswordEdit.requestFocus();
				DeviceInfo2.showSoftInput(roomPasswordEdit);
				GameConnection.getInstance().speakMessage("请输入房间密码");
				return;
			}
		}else{
			if (TextUtils.isEmpty(roomPasswordEdit.getText())) {
				GameConnection.getInstance().speakMessage("请输入房间密码");
			} else {
				// Integer.valueOf throws NumberFormatException for text that is not a valid int,
				// such as digits beyond int range.
				roomNum = Integer
						.valueOf(roomNumEdit.getText().toString());
				// The entered number is stored as the room type, with table 0, before sending. On
				// success the 512 handler overwrites the type with the value the server returns.
				GameConnection.getInstance().getCurrentRoom()
						.setRoomType(roomNum);
				GameConnection.getInstance().getCurrentRoom()
						.setTableNum(0);
				roomPassword = roomPasswordEdit.getText().toString();
				gameSession.enterExistingRoom(
						511, roomNum, roomPassword);
			}
		}
	}

}

/*
 * Room creation form that collects a name and a password in two steps and sends a create request
 * whose kind depends on the "type" intent extra. While open it listens for server packets. Command
 * 512 reports the entry result and updates the current room's name and lobby type. Several other
 * commands close the form, and 651 warns of or acts on server maintenance.
 */
package com.elvator.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.DeviceInfo2;

import app.game.GameConnection;
import app.game.GameController;
import app.game.PacketListener;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class CreateRoom extends InputTouchFormActivity implements PacketListener{

    private EditText roomNameEdit;
    private EditText roomPasswordEdit;
    private String roomName, roomPassword;
    private GameController gameManager;
    /**
     * Read from the "type" extra, with default 0; only 1 and 3 lead to a create request.
     */
    private int roomType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GameController.getInstance() == null) {
            finish();
        }
        setContentView(R.layout.activity_create_room);
        this.mEnterString = "房间创建页面，请输入房间名称和房间密码";
        gameManager = GameController.getInstance();
    	GameConnection.getInstance().speakTip(mEnterString);
        roomNameEdit = findViewById(R.id.roomName);
        roomPasswordEdit = findViewById(R.id.roomPassword);
        roomType = getIntent().getIntExtra("type", 0);
        roomNameEdit.requestFocus();
        // This registration lets onPacket receive replies to the create request; onDestroy removes it.
        GameConnection.getInstance().addCommandListener(this);
        
        registerEditText(roomNameEdit);
        registerEditText(roomPasswordEdit);
        registerButton(R.id.ok);
    }

    @Override
    public void onBackPressed() {
        GameConnection.getInstance().speakMessage("返回");
        finish();
    }

    @Override
    protected void onDestroy() {
        GameConnection.getInstance().removeCommandListener(this);
        super.onDestroy();
    }


	@Override
	protected void onEditDone() {

        // While checkCommandTimeout reports true, the current command's description is spoken and
        // nothing else happens.
        if (GameConnection.getInstance().checkCommandTimeout()) {
        	GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
            return;
        }

        // Done on the name field only moves focus to the password field; done on the password
        // field submits.
        if (roomNameEdit.hasFocus()) {
            if (TextUtils.isEmpty(roomNameEdit.getText())) {
            	GameConnection.getInstance().speakTip("房间名称不能为空，请输入房间名称！");
                return;
            }
            roomPasswordEdit.requestFocus();
			DeviceInfo2.showSoftInput(roomPasswordEdit);
			GameConnection.getInstance().speakMessage("请输入房间密码");
        } else {
            if (TextUtils.isEmpty(roomPasswordEdit.getText())) {
            	GameConnection.getInstance().speakMessage("请输入房间密码");
                return;
            }

            roomName = roomNameEdit.getText().toString();
            roomPassword = roomPasswordEdit.getText().toString();
            
            // The password and name are stored on the connection and the room before the request
            // is sent, so they are set whatever the reply turns out to be.
            GameConnection.getInstance().password = (roomPassword);
            GameConnection.getInstance().getCurrentRoom().setRoomName(roomName);
            
            // Type 1 sends a temporary-room request with 505, and type 3 a permanent-room request
            // with 507; any other type sends nothing.
            switch(roomType) {
            case 1:
            	gameManager.createTemporaryRoom(505, roomName, roomPassword);
                break;
            case 3:
            	gameManager.createPermanentRoom(507, roomName, roomPassword);
                break;
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.cmdId) {
            case 512:
                byte res = packet.body[0]; 
                if (res == 0) {
                	// Success reply layout: result byte, 4-byte name length at 1, name bytes from
                	// 5, lobby type in the last byte; for example, bodyLength 10 with length 4
                	// reads the name from bytes 5 to 8 and the lobby type from byte 9.
                	if (packet.bodyLength >= 5) {
                		GameConnection.getInstance().speakMessage("进入房间成功");
                		int length = (int) ByteUtil.readIntAt(packet.body, 1);
                		byte lobbyType = packet.body[packet.bodyLength - 1];
                		// An out-of-range length skips the name, but the lobby type is still set.
                		if (length >= 0 && length <= packet.bodyLength - 5) {
                			String roomName = new String(packet.body, 5, length);
                			GameConnection.getInstance().getCurrentRoom().setRoomName(roomName);
                		}
                		GameConnection.getInstance().getCurrentRoom().setLobbyType(lobbyType);
                	}
                } else if (res == 4){
                	GameConnection.getInstance().speakMessage("进入失败,房间不存在");
                } else if (res == 6) {
                	GameConnection.getInstance().speakMessage("进入失败,密码错误");
                } else if (res == 7) {
                	GameConnection.getInstance().speakMessage("您的点明豆不够，进入失败");
                } else {
                    GameConnection.getInstance().speakMessage("进入失败");
                }
                break;
            case -1:
            case 506:
            case 508:
            case 611:
                finish();
                break;
                
            case 651:
            	// Result 0 logs out for maintenance, 1 only speaks a warning, and other results
            	// are ignored.
            	res = packet.body[0];
            	if(res == 0) {
                    GameConnection.getInstance().speakMessage("服务器开始维护，游戏自动退出，请耐心等待");
                    GameConnection.getInstance().logout();
            	}
            	else if(res == 1)
                    GameConnection.getInstance().speakTip("服务器即将开始维护，请尽快结束游戏");
                break;
            default:
                break;
        }
    }
}

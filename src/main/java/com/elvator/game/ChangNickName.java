/*
 * Screen for changing the player's nickname. On open it speaks a prompt that includes the
 * six-character limit. On key release it either closes or sends the typed name to the current room
 * and the game controller.
 */
package com.elvator.game;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.TouchFormActivity;

import app.game.GameConnection;
import app.game.GameController;

public class ChangNickName extends TouchFormActivity {

    private EditText nicknameEdit;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chang_nickname);

        nicknameEdit = findViewById(R.id.nickname);
		nicknameEdit.setOnEditorActionListener(onEditorActionListener);
        hintView = (TextView) findViewById(R.id.input_nickname);
        hintView.setText("请输入您的新昵称");
    	mContextHelpString = "更改昵称界面，请输入您的新昵称，右滑确定更改";
    	mEnterString = "更改昵称界面，请输入您的新昵称，右滑确定更改";
        GameConnection.getInstance().speakMessage(mEnterString + "，昵称长度不能超过6个字符");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Soft-left or D-pad up cancels without sending anything; D-pad down or soft-right
        // submits.
        switch(event.getKeyCode()) {
        case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP:
			finish();
			return super.onKeyUp(keyCode, event);
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_SOFT_RIGHT:
			
            String nickname = nicknameEdit.getText().toString();

            // A name made only of spaces counts as empty and is refused with a spoken tip;
            // otherwise the untrimmed text is stored on the room and sent, and then the screen
            // closes.
            if (nickname != null && nickname.trim().length() > 0) {
                GameConnection.getInstance().getCurrentRoom().setNickname(nickname);
                GameController.getInstance().changeNickname(nickname);

                GameConnection.getInstance().speakMessage("昵称修改命令已发送");
                finish();
            } else {
				GameConnection.getInstance().speakTip("昵称不能为空");
            }
            break;
		}

        return super.onKeyUp(keyCode, event);
    }
}

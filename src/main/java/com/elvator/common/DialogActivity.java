/*
 * Confirmation screen driven by gestures, keys and speech. The intent's MIME type selects the mode
 * (Delete when none is given, Call, Weiboregister or Alarm). Extras supply the shown prompt, an
 * optional spoken prompt and a text size, and the Delete, Call and Weiboregister modes append an
 * instruction suffix. Gesture action 4 and the center or enter key confirm: in Call mode they dial
 * PhoneNumber, otherwise they return RESULT_OK. Action 3 and Back return RESULT_CANCELED, and
 * action 20 and each resume speak the prompt again.
 */
package com.elvator.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

@TargetApi(15)
public class DialogActivity extends TouchFormActivity{
	
	String dialogType = null;
	String phoneNumber = null;
	/**
	 * -1 means keep the layout's text size; the value is read with getIntExtra, so only whole
	 * sizes arrive.
	 */
	float textSize = -1;
	private String promptString = null;
	private String promptStringForSpeak = null;
	
	/**
	 * Speaks the spoken variant if one was given, otherwise the shown prompt, each with the same
	 * prefix; stays silent if both are null.
	 */
	private void speakPrompt() {
		if (promptStringForSpeak != null)
			SpeechManager.getInstance().speakDefault("[n1]" + promptStringForSpeak);
		else if(promptString != null)
			SpeechManager.getInstance().speakDefault("[n1]" + promptString);
	}
	
	TouchGestureHandler touchHelper = null;
	long startTime;
	boolean resultSet = false;

	@Override
	public void onBackPressed() {
		SpeechManager.getInstance().speakPriorityDefault("取消,返回");
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		startTime = System.currentTimeMillis();
		
		Intent intent = getIntent();
		
		textSize = intent.getIntExtra("TextSize", -1);
		dialogType = intent.getType();
		
		// An intent without a type is treated as a delete confirmation.
		if(dialogType == null)
			dialogType = "Delete";

		if(dialogType.equals("Alarm")) {
			Window win = getWindow();
			// Alarm mode lets the window show over the lock screen, dismisses the keyguard, turns
			// the screen on and keeps it on; its prompt gets no suffix.
			win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
						 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
		    	    	 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
		promptString = intent.getStringExtra("PromptString");
		promptStringForSpeak = intent.getStringExtra("PromptStringForSpeak");
		
		View view = findViewById(R.id.linearlayout);
		TextView textView = (TextView) findViewById(R.id.text);
		
		if(dialogType.equals("Delete")) {
			// With no prompt, Delete mode shows a default question that already includes the
			// instruction.
			if (promptString != null)
				promptString = promptString + "右划确定,左划取消！";
			else
				promptString = "确定要删除吗?右划确定,左划取消！";
			if (promptStringForSpeak != null)
				promptStringForSpeak = promptStringForSpeak + "右划确定,左划取消！";
		} else if(dialogType.equals("Call")) {
			phoneNumber = intent.getStringExtra("PhoneNumber");
			promptString = promptString + "右划呼叫,左划取消！";
			if (promptStringForSpeak != null)
				promptStringForSpeak = promptStringForSpeak + "右划确定,左划取消！";
		} else if(dialogType.equals("Weiboregister")) {
			promptString = promptString + "右划确定,左划取消！";
			if (promptStringForSpeak != null)
				promptStringForSpeak = promptStringForSpeak + "右划确定,左划取消！";
		}

		textView.setText(promptString);
		if(textSize != -1)
			textView.setTextSize(textSize);

		// Help text combines a fixed resource string with the final prompt, suffix included.
		mContextHelpString = getString(R.string.confirmdialog_w) + "," + promptString;

		touchHelper = new TouchGestureHandler(this, view);
		touchHelper.setEnabled(false);
		touchHelper.registerAction(4, 
				new TouchGestureHandler.GestureAction() {
					
			@Override
			public void onTouchActionPerformed(MotionEvent e, 
					MotionTracker.MotionSnapshot s) {
				// In Call mode an empty number finishes without dialing, and no result is set, so
				// the caller gets the default RESULT_CANCELED.
				if(dialogType.equals("Call")) {
					if (phoneNumber.length() > 0)
						DeviceInfo2.dialCall(DialogActivity.this, mContext, phoneNumber, -1);
				} else {
					SpeechManager.getInstance().speakDefault("确定");
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		
		touchHelper.registerAction(3,
				new TouchGestureHandler.GestureAction() {
					@Override
					public void onTouchActionPerformed(MotionEvent e, MotionTracker.MotionSnapshot s) {
						SpeechManager.getInstance().speakPriorityDefault("取消,返回");
						setResult(RESULT_CANCELED);
						finish();
					}	
				});
		
		touchHelper.registerAction(20,
				new TouchGestureHandler.GestureAction() {
					
					@Override
					public void onTouchActionPerformed(MotionEvent event,
							MotionTracker.MotionSnapshot s) {
						speakPrompt();
					}
				});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same confirm path as gesture action 4; any other key goes to the superclass.
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			if(dialogType.equals("Call")) {
				if (phoneNumber.length() > 0)
					DeviceInfo2.dialCall(DialogActivity.this, mContext, phoneNumber, -1);
			} else {
				SpeechManager.getInstance().speakDefault("确定");
				setResult(RESULT_OK);
			}
			finish();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first show after onCreate and again each time the screen returns to the
		// front.
		speakPrompt();
	}
}

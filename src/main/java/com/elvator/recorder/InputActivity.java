/*
 * Collects a new file name as text and stores it as the "filename" setting. onCreate shows the
 * prompt and registers the edit field and OK button with the base input form. onEditDone handles
 * the finished input: an empty entry keeps the screen open, and a non-empty one is saved to
 * Config, persisted and returned as RESULT_OK before the screen closes.
 */
package com.elvator.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SoftInputHelper;
import com.elvator.common.SpeechManager;

public class InputActivity extends InputTouchFormActivity {

	private String title = null;
	private EditText inputEditText = null;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The spoken confirmation comes after the base class has handled the back press.
		SpeechManager.getInstance().speakPriorityDefault("返回");
	}
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     setContentView(R.layout.input_activity);
  
		 TextView textView = (TextView)findViewById(R.id.inputtextView);
		 inputEditText = (EditText)findViewById(R.id.inputeditText);
		 
		 title = getString(R.string.filename_change);				    
		 textView.setText(title);   
		 inputEditText.requestFocus();
		 DeviceInfo2.prepareEditText(inputEditText);
		 
		 mEnterString = getString(R.string.filename_change);
		 mContextHelpString = getString(R.string.filename_change) + ",该界面是个文字输入框，可以输入需要修改的文件名";
		 registerEditText(inputEditText);
		 registerButton(R.id.bt_ok);
	}
	 
	@Override
	protected void onEditDone() {
		// An empty field reopens the keyboard and speaks a prompt; nothing is saved and the screen
		// stays open.
		if (TextUtils.isEmpty(inputEditText.getText())) {
			SoftInputHelper.showKeyboard(inputEditText);
			SpeechManager.getInstance().speakDefault("文件名不能为空，请输入文件名"); 
		} else {
			// The name is written and persisted before the result is set and the screen finishes.
			Config.getInstance().PString("filename", inputEditText.getText().toString());
			Config.getInstance().saveToFile();
			setResult(RESULT_OK, new Intent());
			SpeechManager.getInstance().speakPriorityDefault("修改成功，返回");
			finish();								
		}
	}
}

/*
 * Hosts a full-screen note editor that loads text from Intent extras according to a mode number
 * and saves it in one of four ways. onCreate picks the starting text by mode and stores it in
 * textPre. onBackPressed compares the current text with textPre and asks through DialogActivity
 * before discarding edits. onKeyUp routes soft-right or D-pad down to the save path chosen by the
 * same mode. Only NOTE_FROM_FILE writes to disk itself; the new-note mode goes through
 * NoteSQLiteOpenHelper, and the two edit modes return the text to the caller.
 */
package com.elvator.notepad.old;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elvator.common.DialogActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.notepad.R;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class NoteEditor extends TouchFormActivity{
	public final static int NOTE_EDIT_NEW = 1;
	public final static int NOTE_EDIT_EDITOR = 2;
	public final static int NOTE_EDIT_TITLE = 3;
	public final static int NOTE_FROM_FILE = 4;
	/**
	 * Found in the layout by id in onCreate, so the layout must declare this view as LinedEditText
	 * or the cast fails.
	 */
	private LinedEditText noteEdit;
	/**
	 * One of the four NOTE_* constants, read once in onCreate and used again in onKeyUp to choose
	 * how to save.
	 */
	private int note_edit_type;
	/**
	 * Snapshot of the text right after loading, used by onBackPressed to tell whether anything was
	 * edited.
	 */
	private String textPre;
	/**
	 * Set only in NOTE_FROM_FILE mode; saveNoteFromFile writes to this path.
	 */
	private String notePathName;//笔记文件的路径
	/**
	 * Result flag of the last saveNoteFromFile call; onKeyUp reads it to decide whether to close.
	 */
	private boolean noteFileSaved;
	/**
	 * Request code matching the discard-confirmation dialog to its result in onActivityResult.
	 */
	private final static int GET_NOTE_SAVEEDIT_CONFIRM_RESULT = 0;

	/**
	 * EditText that draws a ruled line under every text line, like notebook paper.
	 */
	public static class LinedEditText extends EditText {
		private Rect mRect;
		private Paint mPaint;

		public LinedEditText(Context context, AttributeSet attrs) {
			super(context, attrs);

			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			// ARGB colour: half-transparent blue for the ruling.
			mPaint.setColor(0x800000FF);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int count = getLineCount();
			Rect r = mRect;
			Paint paint = mPaint;

			// Keeps the screen awake for as long as this view is being drawn.
			setKeepScreenOn(true);

			for (int i = 0; i < count; i++) {
				// getLineBounds fills r with the line's box and returns its baseline y, so each
				// rule sits 1 pixel below the text baseline.
				int baseline = getLineBounds(i, r);

				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
			}
			// The lines are drawn first so the text is painted over them.
			super.onDraw(canvas);
		}
	}

	private void saveNoteFromFile(String body){//保存文件型笔记
		BufferedWriter output = null;
		// Cleared first, so that it stays false if the write throws.
		noteFileSaved = false;
		try { 
			output = new BufferedWriter(new FileWriter(notePathName)); 
			output.write(body); 
			output.flush(); 
			output.close();
		} 
		catch (IOException e) { 
			e.printStackTrace(); 
			// On failure the method speaks an error and returns early, leaving noteFileSaved false
			// so the editor stays open.
			SpeechManager.getInstance().speakDefault("保存失败");
			return;
		}
		finally {
			// Runs on both paths; on success the stream was already closed once.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		noteFileSaved = true;
		SpeechManager.getInstance().speakDefault("保存成功");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GET_NOTE_SAVEEDIT_CONFIRM_RESULT) {
			// RESULT_OK means the user confirmed leaving without saving; any other result keeps
			// the editor open and replays the entry prompt.
			if(resultCode == RESULT_OK) {
				SpeechManager.getInstance().speakDefault("返回");
				finish();
			}
			else
				SpeechManager.getInstance().speakDefault(mEnterString);				
		}
	}

	@Override
	public void onBackPressed() {		
		// Compares with the text loaded in onCreate, so leaving with unchanged text skips the
		// dialog.
		if (textPre.equals(noteEdit.getText().toString()) ) {//未修改
			super.onBackPressed();
		} else{//进行了修改，则提示是否保存
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("PromptString", "您确定不保存编辑吗?");
			startActivityForResult(intent, GET_NOTE_SAVEEDIT_CONFIRM_RESULT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);

		noteEdit = (LinedEditText) findViewById(R.id.note);
		noteEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		noteEdit.setOnEditorActionListener(onEditorActionListener);

		Intent intent = getIntent();
		// A missing extra defaults to NOTE_EDIT_NEW, which starts with an empty field.
		note_edit_type = intent.getIntExtra("note_edit_type", NOTE_EDIT_NEW);

		if (note_edit_type == NOTE_EDIT_EDITOR) {//编辑已有的笔记
			noteEdit.setText(intent.getStringExtra("note_body"));
		} else if (note_edit_type == NOTE_EDIT_TITLE) {//编辑笔记标题
			noteEdit.setText(intent.getStringExtra("note_title"));
		} else if(note_edit_type == NOTE_FROM_FILE){//来自文件的笔记
			noteEdit.setText(intent.getStringExtra("content_from_file"));
			notePathName=intent.getStringExtra("note_path_name");
		}

		// mEnterString and mContextHelpString belong to the base activity and are spoken on entry
		// and on a help request.
		mEnterString = this.getString(R.string.wel_note_edit);
		SpeechManager.getInstance().speakPriorityDefault(mEnterString);
		mContextHelpString = this.getString(R.string.wel_note_edit) + "，该界面是个文本编辑界面，编辑完成后，右滑，进行相应的保存操作";

		// Taken after setText so it reflects the loaded text; the cursor is then moved to the end.
		textPre = noteEdit.getText().toString();
		if (textPre.length() != 0)
			noteEdit.setSelection(textPre.length());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = event.getKeyCode();

		switch (key) {
		// Soft-left or D-pad up closes without saving and without a prompt.
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP: {
			finish();
			break;
		}
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			// Empty text is never saved in any mode; the editor just announces it and closes.
			if(this.noteEdit.getText().length()<=0){
				SpeechManager.getInstance().speakDefault("内容为空，返回");
				finish();
			}
			else{
				switch (note_edit_type) {
				case NOTE_EDIT_NEW:
					NoteSQLiteOpenHelper.noteSaveNew(this, noteEdit.getText().toString());
					SpeechManager.getInstance().speakPriorityDefault(
							NoteEditor.this.getString(R.string.noteopsave));
					finish();
					break;
				case NOTE_EDIT_EDITOR:
				case NOTE_EDIT_TITLE:
					// Both edit modes hand the text back through the result Intent under the same
					// key they were loaded from, and the caller does the storing.
					setResult(RESULT_OK, new Intent().putExtra(note_edit_type == NOTE_EDIT_EDITOR ? "note_body" : "note_title",
							noteEdit.getText().toString()));
					SpeechManager.getInstance().speakPriorityDefault(
							NoteEditor.this.getString(R.string.noteopsave));
					finish();
					break;
				case NOTE_FROM_FILE:
					saveNoteFromFile(noteEdit.getText().toString());
					// If the file write failed, the editor stays open so the text is not lost.
					if (!noteFileSaved)
						break;
					SpeechManager.getInstance().speakPriorityDefault(
							NoteEditor.this.getString(R.string.noteopsave));
					finish();
					break;
				}
			}
			break;
		}
		default:
			return super.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

}

/*
 * Collects a playlist name from a touch-driven input form and creates a MediaStore playlist with
 * that name on external storage. onCreate sets the spoken prompts and registers the field and
 * create button with the base form. When editing is done, onEditDone trims the name and uses
 * findPlaylistId to reject a name that already exists. Otherwise it inserts a new row and reports
 * the outcome by speech.
 */
package com.elvator.music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.widget.EditText;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeechManager;

public class CreatePlaylist extends InputTouchFormActivity {

	private EditText nameEditText;
	private String playlistName;

	/**
	 * Returns the _ID of the first playlist whose name equals name exactly. It returns -1 when no
	 * row matches or the query gives no cursor, and onEditDone treats any result of 0 or more as a
	 * duplicate.
	 */
	private int findPlaylistId(String name) {
		int id = -1;

		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(Playlists.EXTERNAL_CONTENT_URI,
				new String[] {Playlists._ID }, Playlists.NAME + "=?",
				new String[] { name }, Playlists.NAME);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
				id = cursor.getInt(0);
			cursor.close();
			cursor = null;
		}
		return id;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createplaylist);

		nameEditText = findViewById(R.id.et_playlistname);
		mEnterString = getString(R.string.createplaylistview)
				+ getString(R.string.input_playlistname);
		mContextHelpString = getString(R.string.createplaylistview)
				+ "该界面是个输入界面，请输入播放列表名称，右滑新建播放列表";
		SpeechManager.getInstance().speakDefault(mEnterString);
		this.registerEditText(nameEditText);
		this.registerButton(R.id.create);
	}

	protected void onEditDone() {
		playlistName = nameEditText.getText().toString().trim();
		if (playlistName.length() > 0) {
			ContentResolver resolver = getContentResolver();
			int playlistId = findPlaylistId(playlistName);
			if (playlistId >= 0) {
				SpeechManager.getInstance().speakPriorityDefault("播放列表已存在");
			} else {
				ContentValues values = new ContentValues();
				values.put(Playlists.NAME, playlistName);
				Uri uri = resolver.insert(Playlists.EXTERNAL_CONTENT_URI,
						values);

				if (uri == null) {
					SpeechManager.getInstance().speakPriorityDefault("播放列表新建失败，");
					if (!DeviceInfo2.isSdCardAvailable(this)) {
						SpeechManager.getInstance().speakPriorityDefault("找不到存储卡");
					}
				} else {
					SpeechManager.getInstance().speakPriorityDefault("播放列表新建成功");
				}
				// Both success and a failed insert reach this point, so the activity closes with
				// RESULT_OK in either case. The duplicate and empty-name branches keep it open for
				// another try.
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
		} else {
			SpeechManager.getInstance().speakDefault("播放列表名称不能为空，请输入播放列表名称");
		}
	}
}

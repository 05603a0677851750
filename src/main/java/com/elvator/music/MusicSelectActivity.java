/*
 * Lets the user pick local songs and either add them to a playlist (mode 1) or remove them from it
 * (mode 2), with mode and playlistId taken from the launching intent. The list wraps
 * LocalMusicRepository.localSongs as SongSelectItem, with a select-all command in front in mode 1,
 * and taps toggle selection. A right fling, or holding the center or enter key, runs
 * collectSelected to fill selectedIds and selectedCount. commitSelection then inserts or deletes
 * playlist members, reloads the player's playlist and closes.
 */
package com.elvator.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Audio.Playlists;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.Util2;

/**
 * 选中该界面<br>
 * 1，该界面根据传过来的模式进行区分<br>
 * 		（1）添加选中的歌曲到播放列表<br>
 * 		（2）从播放列表中删除歌曲<br>
 * 2，再根据传过来的删除播放列表id或添加歌曲的播放列表id进行添加和删除功能<br>
 */
public class MusicSelectActivity extends MusicCommonListActivity {
	/**
	 * Rebuilds mItemList from scratch. In mode 1, index 0 holds the select-all command, which is
	 * why the click handler and collectSelected start at index 1.
	 */
	ListTouchFormActivity.ItemListPreparer itemListLoader = new ListTouchFormActivity.ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (mode == 1) {
				mItemList.add(new CommandItem(R.string.allseled, getString(R.string.allseled)));
			}
			for (int i = 0; i < LocalMusicRepository.localSongs.size(); i++) {
				mItemList.add(new SongSelectItem(LocalMusicRepository.localSongs.get(i)));
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long position) {
			// The select-all command marks every song from index 1 on without per-item speech,
			// then speaks once. A tap on a song toggles it and speaks the new state.
			if (mItemList.get(index) instanceof CommandItem) {
				for (int i = 1; i < mItemList.size(); i++) {
					((SongSelectItem)mItemList.get(i)).select();
				}
				SpeechManager.getInstance().speakPriorityDefault("已全部选中");
				mListAdapter.notifyDataSetChanged();
			} else {
				((SongSelectItem)mItemList.get(index)).toggleSelected();
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 模式
	 */
	private int mode = 1;
	
	private long playlistId = 0;
	
	private ContentValues[] contentValues = null;
	
	private long[] selectedIds = null;
	private int selectedCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Both extras have defaults, so a missing mode means adding songs and a missing playlistId
		// becomes 0.
		mode = this.getIntent().getIntExtra("mode", 1);
		playlistId = this.getIntent().getLongExtra("playlistId", 0);
		
		ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, itemClickListener, itemListLoader, itemListLoader);
		
		if (mode == 1) {
			level.setStrings(getString(R.string.musicselectview), getString(R.string.musicselectview) +
					",该界面是个列表界面, 每一项为一个歌曲，点击选中要添加到播放列表的歌曲，选择完成后右滑添加歌曲到播放列表");
		} else if (mode == 2){
			level.setStrings(getString(R.string.musicselectview), getString(R.string.musicselectview) + 
					",该界面是个列表界面, 每一项为播放列表中的一个歌曲，点击选中要从播放列表移除的歌曲，选择完成后右滑从播放列表内移除选中歌曲");
		}
		
		notifyNewLevelEnter(this, level);
		
		mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
				// Refreshes selectedIds first, because commitSelection reads only that state. With
				// nothing chosen, it still commits after the prompt.
				if (collectSelected() <= 0) {
	                SpeechManager.getInstance().speakPriorityDefault("您没有选中任何歌曲");
	            }
				commitSelection();
			}
		});
	}
	
	/**
	 * Wraps a song so the list shows and speaks the selection state after the song's own
	 * description. Selection lives only in this wrapper.
	 */
	class SongSelectItem extends BaseItem2 {
		
		private LocalSongItem song;
		private boolean selected = false;
		
		public SongSelectItem(LocalSongItem song) {
			this.song = song;
		}
		
		public void toggleSelected() {
			selected = !selected;
			SpeechManager.getInstance().speakPriorityDefault(selected ? "已选中" : "取消选中");
		}
		
		public void select() {
			selected = true;
		}
		
		@Override
		protected String getDescription() {
			return song.getDescription() + "   " + (selected ? "已选中" : "未选中");
		}

		@Override
		protected int getIconResourceId() {
			return song.getIconResourceId();
		}

		@Override
		protected String getItem() {
			return song.getItem();
		}
		
		@Override
		protected String getSpeakString() {
			return getItem() + "," + getDescription();
		}
		
		@Override
		public boolean isSelectable() {
			return true;
		}
		
		@Override
		public boolean isSelected() {
			return selected;
		}
	}
	
	private int collectSelected() {
		// Sized to the whole list, so only the first selectedCount slots are valid. E.g. with the
		// songs at indices 2 and 4 selected, only slots 0 and 1 are filled.
		selectedIds = new long[mItemList.size()];
		int selectedItemsNumber = 0, i = 0;
		if (mode == 1) {
			i = 1;
		}
		for (; i < selectedIds.length; i++) {
			if (((SongSelectItem)mItemList.get(i)).selected) {
				selectedIds[selectedItemsNumber] = ((SongSelectItem)mItemList.get(i)).song.id;
				selectedItemsNumber++;
			}
		}
		selectedCount = selectedItemsNumber;
		return selectedItemsNumber;
	}

	private void commitSelection() {
		if (mode == 1) {
			long[] arrayToInsert = new long[selectedCount];
			System.arraycopy(selectedIds, 0, arrayToInsert, 0, selectedCount);
			addSongsToPlaylist(this, arrayToInsert, playlistId);
		} else if (mode == 2) {
			String[] selectedSongs = new String[selectedCount];
			StringBuilder sb = new StringBuilder();
			// Builds one placeholder per id for the IN clause, e.g. three ids give ?,?,? bound to
			// their string values.
			for (int i = 0; i < selectedCount; i++) {
				selectedSongs[i] = String.valueOf(selectedIds[i]);
				if (i == selectedCount - 1) {
					sb.append("?");
				} else {
					sb.append("?,");
				}
			}
			int changes = getContentResolver().delete(
					Playlists.Members.getContentUri("external", playlistId),
					Playlists.Members.AUDIO_ID + " in (" + sb + ")",
					selectedSongs);
			SpeechManager.getInstance().speakPriorityDefault(
					"共删除[n2]" + changes + "首歌曲");
		}
		// Makes the player reload its copy of this playlist; in mode 1, addSongsToPlaylist has
		// already done this once.
		if (MusicSessionManager.getInstance().getPlayerControl() != null) {
			MusicSessionManager.getInstance().getPlayerControl().reloadPlaylist(playlistId);
		}
		finish();
	}
	
	/**
	 * Fills the shared contentValues array for one batch starting at offset, clipping the last
	 * batch and reallocating only when the batch size changes. Play order is start + offset + i.
	 * E.g. 2500 ids with 5 existing members give batches at offsets 0, 1000 and 2000, the last
	 * batch holds 500 rows, and the final id gets order 2504.
	 */
	private void fillContentValues(long[] arrayToInsert, int offset, int NUM_INSERT_AT_A_TIME, int start) {
		int len = NUM_INSERT_AT_A_TIME;
		if (offset + len > arrayToInsert.length) {
			len = arrayToInsert.length - offset;
		}

		if(contentValues == null || contentValues.length != len)
			contentValues = new ContentValues[len];
		
		for (int i = 0; i < len; i++) {
			if(contentValues[i] == null) {
				contentValues[i] = new ContentValues();
			}
			contentValues[i].put(Playlists.Members.PLAY_ORDER, Integer
					.valueOf(start + offset + i));
			contentValues[i].put(Playlists.Members.AUDIO_ID,
					arrayToInsert[offset + i]);
		}
	}
	
	/**
	 * Appends ids after the playlist's current members. A count(*) query gives the starting play
	 * order, and each bulkInsert of at most 1000 rows follows its fillContentValues call. A null
	 * count cursor stops with a failure prompt and inserts nothing.
	 */
	private void addSongsToPlaylist(Context context, long[] arrayToInsert,
			long idOfPlaylistToAdd) {
		if (arrayToInsert == null) {
			DeviceInfo2.log("Util_", "MusicBase ListSelection null");
			return;
		}

		int size = arrayToInsert.length;
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { "count(*)" };

		Uri uri = Playlists.Members.getContentUri("external",
				idOfPlaylistToAdd);
		Cursor cursor = resolver.query(uri, projection, null, null, null);
		if (cursor == null) {
			SpeechManager.getInstance().speakPriorityDefault("添加失败");
			return;
		}
		cursor.moveToFirst();
		int base = cursor.getInt(0);
		cursor.close();
		int numinserted = 0;

		final int NUM_INSERT_AT_A_TIME = 1000;
		for (int i = 0; i < size; i += NUM_INSERT_AT_A_TIME) {
			fillContentValues(arrayToInsert, i, NUM_INSERT_AT_A_TIME, base);
			numinserted += resolver.bulkInsert(uri, contentValues);
		}

		SpeechManager.getInstance().speakPriorityDefault(
				"共添加[n2]" + numinserted + "首歌曲");
		if (MusicSessionManager.getInstance().getPlayerControl() != null) {
			MusicSessionManager.getInstance().getPlayerControl().reloadPlaylist(playlistId);
		}
	}
	
	/**
	 * Long-press state for the center and enter keys, reset on every key up.
	 */
	int keyPressCount = 0;
	boolean keyHandled = false;
	boolean submitOnRelease = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode()
				|| keyCode == getEnterKeyCode()) {
			// Counts each down event, including repeats while the key is held. The tenth one, once
			// per press, gathers the selection and arms submitOnRelease when something is
			// selected.
			++keyPressCount;
			if (keyPressCount >= 10 && !keyHandled) {
				keyHandled = true;
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
				int selected = collectSelected();
				if (selected <= 0) {
					SpeechManager.getInstance().speakPriorityDefault("您没有选中任何歌曲");
				} else {
					submitOnRelease = true;
					SpeechManager.getInstance().speakPriorityDefault("您已选中" + selected + "首歌曲");
				}
				return true;
			} 
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode()
				|| keyCode == getEnterKeyCode()) {
			if (keyHandled) {
				// The commit happens on release, not at the tenth repeat. A long press with
				// nothing selected only resets the state and consumes the release.
				if (submitOnRelease) {
					commitSelection();
				}
				keyPressCount = 0;
				keyHandled = false;
				submitOnRelease = false;
				return true;
			}
		}
		keyPressCount = 0;
		keyHandled = false;
		submitOnRelease = false;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		MusicSessionManager.getInstance().setActivity(this);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		MusicSessionManager.getInstance().setActivity(null);
		super.onDestroy();
	}
	
	/**
	 * Message what 1 refreshes the list adapter; other values only reach the default handling.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mListAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};
	
}

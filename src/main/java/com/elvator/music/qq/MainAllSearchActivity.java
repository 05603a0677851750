/*
 * Opens the all-network music search, either straight into a result list or through a menu of
 * search sources. When the intent's isSearchResult extra is true, the keyword extra is cleaned,
 * announced by TTS and searched on QQMusicSearch; a missing or empty keyword finishes the activity
 * instead. Otherwise a menu fragment lists three sources, and picking one opens a keyword dialog
 * whose non-empty entry opens a SongSearchListFragment for that source's music type.
 */
package com.elvator.music.qq;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.SimpleMode;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicInputDialog;
import com.elvator.music.R;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MainAllSearchActivity extends MusicCommonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Simple mode is switched off before super.onCreate, so the base activity's setup already
		// sees it disabled.
		SimpleMode.getInstance().setEnabled(false);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean isSearchResult = intent.getBooleanExtra("isSearchResult", false);
		if (isSearchResult) {
			String keyword = intent.getStringExtra("keyword");
			if (Fusion.isEmpty(keyword)) {
				// Returning right after finish keeps any fragment from being entered for an empty
				// keyword.
				finish();
				return;
			}
			// replace removes every occurrence of this label, not only a leading one.
			keyword = keyword.replace("音乐人：", "");
			Fusion.syncForceTTS("已进入" + keyword + "歌曲列表");
			// The 1 becomes the fragment's page field, which syncItems passes as the first number
			// to MusicApi.searchMusic.
			enter(new SongSearchListFragment(this, 1, keyword, OLMusicType.QQMusicSearch));
		} else {
			enter(new MainSearchFragment(this));
		}
	}
	
	static class MainSearchFragment extends CommonListFragment {
		public MainSearchFragment(CommonListActivity context) {
			super(context);
		}

		@Override
		public String getPromptText() {
			return "音乐全网搜索主界面";
		}
		
		/**
		 * type is final so the dialog handler can capture it; an empty entry opens nothing.
		 */
		private void searchBy(final OLMusicType type) {
			MusicInputDialog.openInput(this, "请输入歌曲或歌手关键字", "", 1, MusicInputDialog.nameValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String input) {
					if (!Fusion.isEmpty(input)) {
						mActivity.enter(new SongSearchListFragment(mActivity, 1, input, type));
					}
				}
			});
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			// Each item uses its string resource id as its command id, and onCmdItemClicked
			// matches on that id.
			items.add(new CommandItem(R.string.qqmusic, mActivity.getString(R.string.qqmusic)));
			items.add(new CommandItem(R.string.baidumusic, mActivity.getString(R.string.baidumusic)));
			items.add(new CommandItem(R.string.ycmusic, mActivity.getString(R.string.ycmusic)));
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			int cmdStrId = item.cmdStrId;
			// An id matching none of the three branches does nothing.
			if (cmdStrId == R.string.qqmusic) {
				searchBy(OLMusicType.QQMusicSearch);
			} else if (cmdStrId == R.string.baidumusic) {
				searchBy(OLMusicType.BaiduMusicSearch);
			} else if (cmdStrId == R.string.ycmusic) {
				searchBy(OLMusicType.YCSingMusicSearch);
			}
		}
	}
}

/*
 * QQ music entry screen: simple mode is disabled before base setup, then a two-item menu is shown.
 * The ranking item opens a MusicChartFragment for QQMusicEnum. The song-search item opens a
 * keyword dialog, and a non-empty entry opens a SongSearchListFragment on QQMusicSearch with page
 * 1.
 */
package com.elvator.music.qq;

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

public class QQMainActivity extends MusicCommonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Simple mode is turned off before super.onCreate so the base setup sees it disabled.
		SimpleMode.getInstance().setEnabled(false);
		super.onCreate(savedInstanceState);
		enter(new QQMenuFragment(this));
	}
	
	static class QQMenuFragment extends CommonListFragment {
		public QQMenuFragment(CommonListActivity context) {
			super(context);
		}

		@Override
		public String getPromptText() {
			return "QQ音乐界面";
		}
		
		@Override
		public void fillListView(List<BaseItem2> items) {
			// Each item's string resource id doubles as its command id, which onCmdItemClicked
			// compares.
			items.add(new CommandItem(R.string.song_search, mActivity.getString(R.string.song_search)));
			items.add(new CommandItem(R.string.ranking_list, mActivity.getString(R.string.ranking_list)));
		}
		@Override
		public void onCmdItemClicked(CommandItem item) {
			int cmdStrId = item.cmdStrId;
			if (cmdStrId == R.string.ranking_list) {
				mActivity.enter(new MusicChartFragment(mActivity, OLMusicType.QQMusicEnum));
			} else if (cmdStrId == R.string.song_search) {
				showSearchInput();
			}
		}
		private void showSearchInput() {
			MusicInputDialog.openInput(this, "请输入歌曲或歌手关键字", "", 1, MusicInputDialog.nameValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String input) {
					// An empty entry closes the dialog without opening a result list.
					if (!Fusion.isEmpty(input)) {
						mActivity.enter(new SongSearchListFragment(mActivity, 1, input, OLMusicType.QQMusicSearch));
					}
				}
			});
		}
	}
}

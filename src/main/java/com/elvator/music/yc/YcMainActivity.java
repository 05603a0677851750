/*
 * Acts as the entry activity of an original-music section: it turns cursor movement off, then
 * opens a menu of searches and browsable categories. Each menu row is a CommandItem whose command
 * id is the same string resource as its label, so onCmdItemClicked can branch on that id. Four
 * category rows open MusicChartFragment with the YCSingMusicEnum type and a different YcMainType.
 * One row opens PlaylistFragment, and the two search rows ask for a keyword before opening
 * SongSearchListFragment.
 */
package com.elvator.music.yc;

import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicInputDialog;
import com.elvator.music.R;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.qq.MusicChartFragment;
import com.elvator.music.qq.SongSearchListFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import playlist.PlaylistFragment;

public class YcMainActivity extends MusicCommonListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is switched off before super.onCreate, so the setting is already off while the base
        // activity sets itself up.
        CursorMovementConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        enter(new MainMenuFragment(this));
    }

    static class MainMenuFragment extends CommonListFragment {

        public MainMenuFragment(CommonListActivity m) {
            super(m);
        }

        @Override
        public void fillListView(List<BaseItem2> itemList) {
            // Rows appear in this order on screen, and each resource id doubles as the command id
            // that onCmdItemClicked compares against.
            itemList.add(new CommandItem(R.string.song_search, mActivity.getString(R.string.song_search)));
            itemList.add(new CommandItem(R.string.bz_search, mActivity.getString(R.string.bz_search)));
            itemList.add(new CommandItem(R.string.yc_type_songs, mActivity.getString(R.string.yc_type_songs)));
            itemList.add(new CommandItem(R.string.fc_type_songs, mActivity.getString(R.string.fc_type_songs)));
            itemList.add(new CommandItem(R.string.bz_type_songs, mActivity.getString(R.string.bz_type_songs)));
            itemList.add(new CommandItem(R.string.bd_type_songs, mActivity.getString(R.string.bd_type_songs)));
            itemList.add(new CommandItem(R.string.gd_type_songs, mActivity.getString(R.string.gd_type_songs)));

        }

        @Override
        public String getPromptText() {
            return "中国原创音乐基地界面";
        }

        @Override
        public void onCmdItemClicked(CommandItem cmdItem) {
            // An id that matches none of the branches is ignored.
            int cmdStrId = cmdItem.cmdStrId;
            if (cmdStrId == R.string.yc_type_songs) {
                mActivity.enter(new MusicChartFragment(mActivity, OLMusicType.YCSingMusicEnum, YcMainType.yc));

            } else if (cmdStrId == R.string.fc_type_songs) {
                mActivity.enter(new MusicChartFragment(mActivity, OLMusicType.YCSingMusicEnum, YcMainType.fc));

            } else if (cmdStrId == R.string.bz_type_songs) {
                mActivity.enter(new MusicChartFragment(mActivity, OLMusicType.YCSingMusicEnum, YcMainType.bz));

            } else if (cmdStrId == R.string.bd_type_songs) {
                mActivity.enter(new MusicChartFragment(mActivity, OLMusicType.YCSingMusicEnum, YcMainType.bd));

            } else if (cmdStrId == R.string.gd_type_songs) {
                mActivity.enter(new PlaylistFragment(mActivity));
            } else if (cmdStrId == R.string.song_search) {
                openSongSearch();

            } else if (cmdStrId == R.string.bz_search) {
                openBanzouSearch();
            }
        }

        private void openSongSearch() {
            // Opens a keyword dialog that starts empty and checks what is typed with
            // nameValidator.
            MusicInputDialog.openInput(this, "请输入歌曲关键字", "", 1, MusicInputDialog.nameValidator, new InputDialog.IInputHandler() {
                @Override
                public void onInput(String input) {
                    // Empty input is dropped and the menu stays open; otherwise the search
                    // fragment opens with the keyword and the song-search type.
                    if (!Fusion.isEmpty(input))
                        mActivity.enter(new SongSearchListFragment(mActivity, 1, input, OLMusicType.YCSingMusicSearch));
                }
            });

        }

        private void openBanzouSearch() {
            MusicInputDialog.openInput(this, "请输入伴奏名", "", 1, MusicInputDialog.nameValidator, new InputDialog.IInputHandler() {
                @Override
                public void onInput(String input) {
                    // Same flow as openSongSearch; only the prompt and the YCSingBanzouSearch type
                    // differ.
                    if (!Fusion.isEmpty(input))
                        mActivity.enter(new SongSearchListFragment(mActivity, 1, input, OLMusicType.YCSingBanzouSearch));
                }
            });
        }
    }
}

/*
 * Shows the main menu of an online music source. The activity turns off cursor movement, then
 * enters a fragment listing two commands. The ranking command enters a chart fragment for
 * OLMusicType.BaiduMusicEnum. The search command opens a text dialog, and non-empty input enters a
 * song search list for OLMusicType.BaiduMusicSearch.
 */
package com.elvator.music.baidu;

import android.os.Bundle;
import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicInputDialog;
import com.elvator.music.R;
import com.elvator.music.entity.PartItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.qq.MusicChartFragment;
import com.elvator.music.qq.SongSearchListFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BaiduMainActivity extends MusicCommonListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the setting is already off when the base activity
        // sets itself up.
        CursorMovementConfig.getInstance().setEnabled(false);
        super.onCreate(savedInstanceState);
        enter(new BaiduMainFragment(this));
    }

    static class BaiduMainFragment extends CommonListFragment {

        private List<PartItem> items = null;

        public BaiduMainFragment(CommonListActivity cl) {
            super(cl);
        }

        private void showSearchInput() {
            // The dialog checks input with MusicInputDialog.nameValidator; empty text is dropped,
            // so no search screen opens.
            MusicInputDialog.openInput(this, "请输入歌曲或歌手关键字", "", InputType.TYPE_CLASS_TEXT, MusicInputDialog.nameValidator, new InputDialog.IInputHandler() {
                @Override
                public void onInput(String text) {
                    if (Fusion.isEmpty(text)) return;
                    CommonListActivity cl = mActivity;
                    // The typed text and the 1 go as they are to SongSearchListFragment, which
                    // runs the search.
                    cl.enter(new SongSearchListFragment(mActivity, 1, text, OLMusicType.BaiduMusicSearch));
                }
            });
        }

        @Override
        public void fillListView(List<BaseItem2> stuList) {
            // Each command uses its string resource id as its command id, and onCmdItemClicked
            // compares that id with cmdStrId; other ids are ignored.
            stuList.add(new CommandItem(R.string.ranking_list, mActivity.getString(R.string.ranking_list)));
            stuList.add(new CommandItem(R.string.song_search, mActivity.getString(R.string.song_search)));
        }

        @Override
        public String getPromptText() {
            return "千千音乐主界面";
        }

        @Override
        public void onCmdItemClicked(CommandItem lmi) {
            int id = lmi.cmdStrId;
            if (id == R.string.ranking_list) {
                CommonListActivity cl = mActivity;
                cl.enter(new MusicChartFragment(mActivity, OLMusicType.BaiduMusicEnum));
            } else if (id == R.string.song_search) {
                showSearchInput();
            }
        }
    }
}

/*
 * Shows the help sections of one game as a spoken, touchable list and opens a chosen section's
 * text in a content viewer. onCreate reads the game id from the launching intent and registers a
 * single list level whose preparer builds rows from helpSections. It then shows a loading row and
 * starts the asynchronous fetch. The fetch callback replaces and sorts helpSections and rebuilds
 * the rows, and the click listener maps a row's command id back to its section. Ids -100, -101 and
 * -102 mark placeholder rows, and tapping any of them restarts the load.
 */
package com.elvator.game;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.util.DeviceInfoUtil;
import app.util.HelpApiClient;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.editor.ContentDetailEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HelpSectionListActivity extends GameListTouchFormActivity {
    /**
     * Read from "extra_game_id"; 0 or below, which is also the default when the extra is absent,
     * closes the activity in onCreate before any request is made.
     */
    private int gameId;
    /**
     * Sections from the last successful fetch, kept sorted; rows are rebuilt from this list and
     * clicks look sections up in it by id.
     */
    private final List<HelpApiClient.HelpItem> helpSections = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Deeper levels step back one level; only the first level speaks and closes the activity.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            GameConnection.getInstance().speakMessage("返回");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gameId = getIntent().getIntExtra("extra_game_id", 0);
        String gameName = getIntent().getStringExtra("extra_game_name");
        // A null or empty game name gives just the help-list string as the title, otherwise the
        // name is put in front of it. MahjongSubMenuActivity sends no name, so it gets the plain
        // title.
        String title = gameName == null || gameName.length() == 0 ? getString(R.string.help_section_list) : (gameName + getString(R.string.help_section_list));

        LevelInfo levelInfo = new LevelInfo(null, itemClickListener, itemLoader, itemLoader);
        levelInfo.setStrings(title, title + ",此界面列出该游戏的所有帮助章节标题，选中并点击，阅读章节内容");
        // The level is registered before the game id check, so the screen has a title even when it
        // closes right away.
        notifyNewLevelEnter(this, levelInfo);

        if (gameId <= 0) {
            GameConnection.getInstance().speakMessage("未识别当前游戏，暂无法加载帮助");
            finish();
            return;
        }

        // The loading row is shown before the request so the list is not empty while waiting.
        showLoadingItem();
        loadHelpSections();
    }

    private void refreshItemList() {
        itemLoader.doSomethingWithItemList();
        mListAdapter.notifyDataSetChanged();
    }

    ItemListPreparer itemLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            // Empty covers both a fetch that returned nothing and a null list from the callback;
            // the -101 row lets a tap retry.
            if (helpSections.isEmpty()) {
                mItemList.add(new CommandItem(-101, "暂无帮助章节"));
                return;
            }
            for (HelpApiClient.HelpItem item : helpSections) {
                String t = item.title;
                // The section id becomes the row's command id, which the click listener uses to
                // find the section again.
                mItemList.add(new CommandItem(item.id, (t == null ? "(无标题)" : t)));
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            BaseItem2 li = mItemList.get(position);
            if (!(li instanceof CommandItem)) return;
            CommandItem ci = (CommandItem) li;
            // Placeholder entries (loading / empty) trigger a reload
            if (ci.cmdStrId == -100 || ci.cmdStrId == -102 || ci.cmdStrId == -101) {
                showLoadingItem();
                loadHelpSections();
                return;
            }

            // Linear search by id; if a reload removed that id, target stays null and the user is
            // asked to refresh.
            HelpApiClient.HelpItem target = null;
            for (HelpApiClient.HelpItem item : helpSections) {
                if (item.id == ci.cmdStrId) {
                    target = item;
                    break;
                }
            }
            if (target == null) {
                GameConnection.getInstance().speakMessage("未找到该章节, 请刷新后重试");
                return;
            }

            // Null content opens the viewer with an empty string.
            String fullText = target.content == null ? "" : target.content;
            ContentDetailEditor.startWithContent(HelpSectionListActivity.this, fullText, "");
        }
    };

    private void showLoadingItem() {
        mItemList.clear();
        mItemList.add(new CommandItem(-100, "正在加载帮助章节..."));
        mListAdapter.notifyDataSetChanged();
    }

    private void loadHelpSections() {
        int netType = DeviceInfoUtil.getNetworkType(this);
        // A network type of -1 counts as no network: the failure is spoken and the screen closes
        // without sending a request.
        if (netType == -1) {
            GameConnection.getInstance().speakMessage("加载失败，请检查网络");
            finish();
            return;
        }

        HelpApiClient.fetchHelpListAsync(this, gameId, new HelpApiClient.HelpListCallback() {
            @Override
            public void onSuccess(List<HelpApiClient.HelpItem> items) {
                // Clearing first makes a reload replace the old sections rather than append to
                // them.
                helpSections.clear();
                if (items != null) {
                    helpSections.addAll(items);
                }

                // Ascending sortOrder, with ties broken by id; for example (sortOrder 2, id 5),
                // (1, 9), (1, 3) come out as ids 3, 9, 5.
                Collections.sort(helpSections, new Comparator<HelpApiClient.HelpItem>() {
                    @Override
                    public int compare(HelpApiClient.HelpItem a, HelpApiClient.HelpItem b) {
                        int as = a.sortOrder;
                        int bs = b.sortOrder;
                        if (as != bs) {
                            return Integer.compare(as, bs);
                        }
                        return Integer.compare(a.id, b.id);
                    }
                });
                refreshItemList();
            }

            @Override
            public void onError(String message) {
                // Errors speak the same network message and close the screen, so this path gets no
                // retry row.
                GameConnection.getInstance().speakMessage("加载失败，请检查网络");
                finish();
            }
        });
    }
}

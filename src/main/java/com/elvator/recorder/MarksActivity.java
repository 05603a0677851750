/*
 * Shows the marks saved for one audio file and lets the user search them, jump to one, rename one
 * or delete one. start passes the file path in the "path" extra. onCreate opens a RecordDbHelper
 * for that file and leaves at once when it has no marks; otherwise it shows the full list. Each
 * screen is a CommonListFragment entered with enter, and the list screen leads either to a search
 * result screen or to a per-mark menu whose actions step back with back. The database helper stays
 * open for the activity's lifetime and is closed in onDestroy.
 */
package com.elvator.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.recorder.bean.Mark;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.audio.RecordDbHelper;

import java.io.File;
import java.util.List;

public class MarksActivity extends CommonListActivity {
    private RecordDbHelper markDatabase;
    private File markFile;

    public static void start(Activity activity, File audioFile) {
        Intent intent = new Intent(activity, MarksActivity.class);
        intent.putExtra("path", audioFile.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * A null keyword builds the full list headed by a search command; a non-null keyword lists
     * only marks whose title contains it as a case-sensitive substring.
     */
    private void showMarks(final String keyword) {
        enter(new CommonListFragment(this){
            @Override
            public void fillListView(List<BaseItem2> mDataItems) {
                // Counts only marks, not the search command, so a list with no marks steps back
                // instead of showing just the search entry.
                int count = 0;
                if(keyword==null) {
                    mDataItems.add(new CommandItem(0, "标记搜索"));
                    List<Mark> markList = markDatabase.getMarks();
                    mDataItems.addAll(markList);
                    count = markList.size();
                } else {
                    for(Mark mark: markDatabase.getMarks()) {
                        String title = mark.getTitle();
                        if(title.contains(keyword)) {
                            count++;
                            mDataItems.add(mark);
                        }
                    }
                }
                if(count == 0) {
                    mActivity.back();
                }
            }

            @Override
            public String getPromptText() {
                return keyword==null?"标记列表界面":"搜索结果界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // Titles are checked before a result screen is entered, so a keyword that matches
                // nothing is only announced and the current list stays.
                InputDialog.openInput(mActivity, "请输入标记关键字", null, null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String data) {
                        boolean have = false;
                        for(Mark mark: markDatabase.getMarks()) {
                            String title = mark.getTitle();
                            if(title.contains(data)) {
                                have = true;
                                break;
                            }
                        }
                        if(have) {
                            showMarks(data);
                        } else {
                            Fusion.syncTTS("找不到相关标记");
                        }
                    }
                });
            }

            @Override
            public void onDataItemClicked(BaseItem2 listItem) {
                Mark mark = (Mark) listItem;
                showMarkMenu(mark);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra("path");
        markFile = new File(filePath);
        // The helper is created before the empty check, so onDestroy can close it even when
        // onCreate finishes early.
        markDatabase = new RecordDbHelper(this, markFile);
        boolean bHaveMarks = markDatabase.hasMarks();
        if(!bHaveMarks) {
            Fusion.syncForceTTS("您还未添加任何标记!");
            finish();
            return;
        }
        showMarks(null);
    }

    @Override
    protected void onDestroy() {
        markDatabase.close();
        super.onDestroy();
    }

    protected void showMarkMenu(final Mark mark) {
        enter(new CommonListFragment(this){
            @Override
            public void fillListView(List<BaseItem2> mDataItems) {
                // Command ids 0 to 2 are the cases handled in onCmdItemClicked below.
                mDataItems.add(new CommandItem(0, "跳转"));
                mDataItems.add(new CommandItem(1, "标记命名"));
                mDataItems.add(new CommandItem(2, "删除标记"));
            }

            @Override
            public String getPromptText() {
                return "标记操作界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                switch (item.cmdStrId) {
                    case 1:
                        {
                            // The input is prefilled with the current title.
                            InputDialog.openInput(mActivity, "请输入标记名称", null, mark.getTitle(), 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                                @Override
                                public void onInput(String data) {
                                    mark.setTitle(data);
                                    // The renamed mark is written back through addMark, then the
                                    // confirmation is spoken and the menu steps back.
                                    markDatabase.addMark(mark);
                                    Fusion.syncForceTTS("标记命名成功");
                                    mActivity.back();
                                }
                            });
                        }
                        break;
                    case 0:
                        // Opens the player at the mark's stored position and then leaves the menu.
                        MusicPlayUI.launchAtPos(mActivity, markFile, mark.getPos());
                        mActivity.back();
                        break;
                    case 2:
                        // Deletes the mark from the database before stepping back to the list.
                        markDatabase.removeMark(mark);
                        Fusion.syncForceTTS("删除成功");
                        mActivity.back();
                        break;
                }
            }
        });
    }
}

/*
 * Shows an editable note as a four-row list (title, content, category, save) and writes the
 * changes back to the NoteBean given at construction. The title, content and category fields start
 * as copies of the note's values. Each row's click handler edits one of them, updates that row's
 * description and calls refreshModel. The note itself changes only in the save row, so
 * isBackConfirm can compare the working copies against it to detect unsaved edits.
 */
package com.elvator.notepad;

import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NoteEditLevel extends CommonListFragment {

    // 笔记标题
    private String title = "";

    // 笔记内容
    private String content = "";

    private String category = "";

    /**
     * 当前编辑的笔记
     */
    private final NoteBean nb;

    /**
     * Copies the note's title, content and category into the working fields, so edits stay apart
     * from the note until saved.
     */
    public NoteEditLevel(CommonListActivity activity, NoteBean nb) {
        super(activity);
        this.nb = nb;
        title = nb.getTitle();
        content = nb.getContent();
        category = nb.getCategory();
    }

    /**
     * Each row's handler captures its own item, so an edit rewrites only that row's cmdDes and
     * refreshes without rebuilding the list. Empty values show the "not entered" placeholder
     * instead.
     */
    @Override
    public void fillListView(List<BaseItem2> data) {
        // 笔记标题
        data.add(new CommandListItem("标题", Fusion.isEmpty(title) ? "未输入" : title,
                new CommandListItem.OnClickedEvent() {

                    @Override
                    public void onClicked(final CommandListItem item) {
                        // The dialog starts from the working title; accepted text replaces the
                        // field and this row's description.
                        InputDialog.openInput(NoteEditLevel.this, "请输入笔记的标题", getPromptText(), title, InputType.TYPE_CLASS_TEXT,
                                new InputValidator(1, 70, false), new InputDialog.IInputHandler() {

                                    @Override
                                    public void onInput(String text) {
                                        title = text;
                                        item.cmdDes = Fusion.isEmpty(title) ? "未输入" : title;
                                        refreshModel();
                                    }
                                });
                    }

                }));

        // 内容
        data.add(new CommandListItem("内容", Fusion.isEmpty(content) ? "未输入" : Formatter.getAbstract(content, 150),
                new CommandListItem.OnClickedEvent() {

                    @Override
                    public void onClicked(final CommandListItem item) {
                        // The row shows only Formatter.getAbstract(content, 150) of long content,
                        // while this dialog edits the full text.
                        InputDialog.openInput(NoteEditLevel.this, "请输入笔记的内容", getPromptText(), content,
                                InputType.TYPE_CLASS_TEXT, new InputValidator(2, -1, true), new InputDialog.IInputHandler() {

                                    @Override
                                    public void onInput(String text) {
                                        content = text;
                                        item.cmdDes = Fusion.isEmpty(content)?"未输入":Formatter.getAbstract(content, 150);
                                        refreshModel();
                                    }
                                });
                    }
                }));

        // 分组
        data.add(new CommandListItem("分组", Fusion.isEmpty(category) ? "未输入" : category, new CommandListItem.OnClickedEvent() {

            @Override
            public void onClicked(final CommandListItem item) {
                // The category is picked on a separate TagSelectFragment opened with the current
                // category; its callback updates the field and this row.
                mActivity.enter(new TagSelectFragment(mActivity, category, new ITagSelectHandler() {
                    @Override
                    public void onSelect(String tag) {
                        category = tag;
                        item.cmdDes = Fusion.isEmpty(category) ? "未输入" : category;
                        refreshModel();
                    }
                }));
            }
        }));

        // 保存
        data.add(new CommandListItem("保存", new CommandListItem.OnClickedEvent() {

            @Override
            public void onClicked(CommandListItem item) {
                // Title and content are both required here, whereas NoteCreater derives a missing
                // title. Only after these checks are the working copies written into nb, saved,
                // and the fragment left with back().
                if (Fusion.isEmpty(title)) {
                    Fusion.syncTTS("您需要输入合法的标题才能保存");
                    return;
                }
                if (Fusion.isEmpty(content)) {
                    Fusion.syncTTS("您需要输入笔记内容才能保存");
                    return;
                }
                if (Fusion.isEmpty(category)) {
                    // An empty category falls back to the uncategorized string, as in
                    // NoteCreater.save.
                    category = mActivity.getString(R.string.note_uncategory);
                }
                nb.setTitle(title);
                nb.setContent(content);
                nb.setCategory(category);
                ND.saveNote(mActivity.getContentResolver(), nb, true);
                mActivity.back();
            }
        }));

    }

    @Override
    public String getHelpText() {
        return "在笔记的每一项内容均填写合法后,点击保存将笔记保存到手机当中";
    }

    @Override
    public String getPromptText() {
        // Uses the note's stored title, so the prompt keeps the old title until save.
        return nb.getTitle() + "编辑界面";
    }

    @Override
    public boolean isBackConfirm() {
        // Returns true when any working copy differs from the note. For example, changing the
        // title from "A" to "B" without saving gives true. After save the note holds the same
        // values, so it gives false.
        if (!title.equals(nb.getTitle())) {
            return true;
        }
        if (!content.equals(nb.getContent())) {
            return true;
        }
        if (!category.equals(nb.getCategory())) {
            return true;
        }
        return false;
    }

}

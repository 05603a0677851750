/*
 * Walks the user through creating or editing a note as a chain of dialogs, then writes it with
 * ND.saveNote. createNormalNote asks for the content, inputTitle asks for the title, and
 * selectCate asks for the category; choosing a category triggers save. Backing out of the title
 * dialog returns to the content dialog, and dismissing the category list without a choice returns
 * to the title dialog. createRapidNote skips the chain with one content prompt and a fixed
 * category. The fields content, title, category and nb carry the draft between dialogs, and
 * updateNode preloads them from an existing note before starting the chain.
 */
package com.elvator.notepad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.editor.PromptListDialog;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteCreater {
    /**
     * Set by a category choice so the category dialog's dismiss listener can tell a choice from a
     * plain dismissal.
     */
    private boolean tagSelected = false;
    private CommonListActivity mActivity;
    /**
     * The note being edited. It stays null until updateNode supplies one or save creates a new
     * NoteBean, and later saves pass the same bean again.
     */
    private NoteBean nb;

    private String content;
    private String title;
    private String category;

	private Dialog tagSelectDialog;
	/**
	 * Only set by updateNode; save notifies it with the saved note when present.
	 */
	private CommonListFragment.RefreshRequestHandler handler;
	
	public NoteCreater(CommonListActivity activity) {
		mActivity = activity;
		content = "";
        // A new note starts in the uncategorized category, which onFlingRight in the category list
        // keeps.
        category = activity.getString(R.string.note_uncategory);	    
	}

	/**
	 * Builds a default title from the first sentence: the text up to and including the first line
	 * break or ASCII/fullwidth !, ; or ? that is not at index 0, capped at 70 characters. A
	 * delimiter at index 0 is skipped and the search goes on. Example: "Buy milk!Then eggs"
	 * matches "!" at 8 and returns "Buy milk!". With no delimiter, a 100-character text returns
	 * its first 70 characters.
	 */
	private String getAbstract(String content) {
        if (TextUtils.isEmpty(content))
            return content;

        Pattern pattern = Pattern.compile("(\n|\r|\r\n|!|;|\\?|。|！|？|；)");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            // 找到文本换行或分割
            int endIndex = matcher.start();
            // 首先取中文分句
            if (endIndex > 0) {
                return content.substring(0, Math.min(endIndex + 1, 70));
            }
        }

        // 未找到分句 取前70个字符
        return content.length() > 70 ? content.substring(0, 70) : content;
    }

    private void inputTitle() {
        // Back press and cancel both return to the content dialog, so the draft content is shown
        // again. OK stores the title, possibly empty, and moves on to the category list.
        final InputDialog dialog = new InputDialog(mActivity, "请输入笔记的标题，如果不输入，将截取笔记内容第一句前最长70个字作为标题") {
                                          @Override
                                          public void onBackPressed() {
                                              dismiss();
                                              createNormalNote();
                                          }
                                      };
        dialog.setInput(title == null ? "" : title);
        dialog.setValidator(new InputValidator(0, 70, false) {

            @Override
            public String getLimitString() {
                return null;
            }
        });
        dialog.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

            @Override
            public void onResult(boolean isOK) {
                if (isOK) {
                    title = dialog.getInput();
                    selectCate();
                } else {
                    createNormalNote();
                }
            }
        });
        dialog.show();
    }

    /**
     * Content is required. An empty title falls back to getAbstract(content) and an empty category
     * to the uncategorized string, so rapid notes and skipped titles still get both.
     */
    private void save() {
        if (Fusion.isEmpty(content)) {
            Fusion.syncTTS("您需要输入笔记内容才能保存");
            return;
        }
        if (Fusion.isEmpty(title)) {
            title = getAbstract(content);
        }
        if (Fusion.isEmpty(category)) {
            category = mActivity.getString(R.string.note_uncategory);
        }
        // When updateNode supplied a note, that same bean is filled and passed to ND.saveNote
        // rather than a new one.
        if (nb == null) {
            nb = new NoteBean();
        }
        nb.setTitle(title);
        nb.setContent(content);
        nb.setCategory(category);
        ND.saveNote(mActivity.getContentResolver(), nb, true);
        if (handler != null) {
        	handler.onRefreshRequest(nb);
        }
    }

    private void selectCate() {
        // Reset before each showing so that a choice made earlier does not suppress the return to
        // the title dialog.
        tagSelected = false;
        tagSelectDialog = new PromptListDialog(mActivity, new PromptListDialog.ListLevel() {
            // tagSelected must be set before dismiss(), because dismissing fires the listener
            // below, which would otherwise reopen the title dialog after the note was saved.
            private void onSelect(String text) {
                // 选择分组
                tagSelected = true;
                category = text;
                save();
                // 当前对话框关闭
                tagSelectDialog.dismiss();
            }

            @Override
            public void fillListView(List<BaseItem2> data) {
                // Adds one row per known category with its note count, all with command id 0, plus
                // a last row with id 2 for creating a category; onCmdItemClicked switches on these
                // ids.
                for (String key : ND.Categories.keySet()) {
                    int count = ND.Categories.get(key);
                    data.add(
                            new CommandListItem(0, key, "含有" + count + "篇笔记"));
                }
                data.add(new CommandListItem(2, "创建新的分类"));
            }

            @Override
            public String getPrompt() {
                return "选择分组界面";
            }

            @Override
            public void onFlingRight() {
                // Flinging right keeps the current category and saves with it.
                onSelect(category);
            }

            @Override
            public void onCmdItemClicked(PromptListDialog dialog, CommandItem item) {
                switch (item.cmdStrId) {
                case 0:
                    onSelect(item.cmdStr);
                    break;
                case 2:
                    // A newly typed category name goes through the same onSelect path, so entering
                    // it saves the note at once.
                    InputDialog.openInput(mActivity, "请输入分类名称",
                            getPrompt(), "", InputType.TYPE_CLASS_TEXT,
                            new InputValidator(2, 15, false), new InputDialog.IInputHandler() {

                                @Override
                                public void onInput(String text) {
                                    onSelect(text);
                                }
                            });
                    break;
                }
            }
        });
        tagSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dismissal without a choice goes back to the title step.
                if (!tagSelected) {
                    inputTitle();
                }
            }
        });
        tagSelectDialog.show();
    }

    public void createNormalNote() {
        // This local title is only the dialog heading and shadows the title field.
        String title = "请输入笔记的内容";
        final InputDialog dialog = new InputDialog(mActivity, title) {
                @Override
                public void onBackPressed() {
                    // For a new note the typed text is cleared before the default back handling;
                    // an existing note keeps its input.
                    if (nb == null) {
                        setInput("");
                    }
                    super.onBackPressed();
                }
            };
        dialog.setCancelText(null);
        // Pre-filled with the draft so that returning from the title dialog shows what was typed.
        dialog.setInput(content == null ? "" : content);
        dialog.setValidator(new InputValidator(2, -1, true));
        dialog.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

            @Override
            public void onResult(boolean isOK) {
                // A cancelled result does nothing further here, so the chain ends without saving.
                if (isOK) {
                    content = dialog.getInput();
                    inputTitle();
                }
            }
        });
        dialog.show();
    }

    /**
     * A single-step note: the entered text becomes the content, the category is fixed to the
     * rapid-note name, and save derives the title. The current draft content pre-fills the input.
     */
    public void createRapidNote() {
        InputDialog.openInput(mActivity, "请输入内容进行快速记事", null, content,
                InputType.TYPE_CLASS_TEXT, new InputValidator(2, -1, true), new InputDialog.IInputHandler() {

                    @Override
                    public void onInput(String text) {
                        content = text;
                        category = "快速记事";
                        save();
                    }
                });
    }

    /**
     * Stores the note and refresh handler, copies its values into the draft fields, then starts
     * the normal chain so each dialog opens pre-filled.
     */
    public void updateNode(NoteBean nb, CommonListFragment.RefreshRequestHandler handler) {
        this.nb = nb;
        this.handler = handler;
        title = nb.getTitle();
        content = nb.getContent();
        category = nb.getCategory();
        createNormalNote();
    }
}

/*
 * Gives file lists the same selection and fling handling as AbstractFileListFragment, built on
 * FileItem and FileOperationPage. It also opens files: compressed ones go to a decompress step
 * started with request code 19, and other files go to FileOperationPage.openFile. When that
 * activity returns RESULT_OK for code 19, the item list is reworked and the adapter redrawn.
 * multiMode gates the selection count and decides how a right fling is handled.
 */
package com.elvator.filemanager;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeechManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class FileListBaseModel extends CommonListFragment {
    protected boolean multiMode = false;
    /**
     * Built after super(parent) has returned, since Java runs field initializers after the
     * superclass constructor; all three overrides answer true whatever the current mode.
     */
    protected final CommandItem selectAllItem = new CommandItem(R.string.select_all,
            mActivity.getString(R.string.select_all)) {
        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }
    };
    protected final CommandItem quitSelectAllItem = new CommandItem(R.string.quit_select_all,
            mActivity.getString(R.string.quit_select_all)) {
        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }
    };

    public FileListBaseModel(CommonListActivity parent) {
        super(parent);
    }

    /**
     * The 19 passed here must match the request code checked in onActivityResult, or the list is
     * not refreshed when decompression returns.
     */
    protected void openItem(FileItem item) {
        if (item.getFileType() == FileType.COMPRESSED) {
            FileOperationPage.decompressFile(mActivity, item, 19);
        } else {
            FileOperationPage.openFile(mActivity, item);
        }
    }

    /**
     * Counts only FileItem entries whose selected flag is set, and only in multi mode; outside it
     * the result is 0.
     */
    public int countSelected() {
        int count = 0;

        if (multiMode) {
            for (BaseItem2 item : getListModel()) {
                if (item instanceof FileItem) {
                    if (((FileItem) item).isSelected()) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    protected abstract void openSelectedItem(FileItem item);

    /**
     * Returns false for every selection by default; subclasses can override it to handle a batch
     * themselves.
     */
    public boolean processSelectedItems(List<FileItem> selected) {
        return false;
    }

    public abstract void toggleMultipleSelectEnable();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: another request code or a result other than RESULT_OK leaves the
        // list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 19) {
            doSomethingWithItemList();
            // 刷新View
            mActivity.getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onRightFling() {
        if (multiMode) {
            List<FileItem> list = new ArrayList<FileItem>();

            for (BaseItem2 item : getListModel()) {
                if (item instanceof FileItem) {
                    FileItem fileItem = (FileItem) item;

                    if (fileItem.isSelected()) {
                        list.add(fileItem);
                    }
                }
            }

            // Zero checked files speaks a prompt and one is opened like a single tap. Two or more
            // open FileOperationPage offering copy, move, delete and compress.
            if (list.isEmpty()) {
                SpeechManager.getInstance().speakDefault("您还未选中任何文件或文件夹,请选择！");
            } else if (list.size() == 1) {
                openSelectedItem(list.get(0));
            } else {
                FileOperate[] arrays = new FileOperate[]{
                        FileOperate.COYP, FileOperate.MOVE, FileOperate.DELETE, FileOperate.COMPRESS};
                mActivity.enter(new FileOperationPage(mActivity, FileListBaseModel.this, list, arrays));
            }
        } else {
            // Outside multi mode the fling acts on the list view's current position; a negative
            // value means nothing is focused, and this is announced.
            int position = mActivity.getListView().getSelectedPosition();

            if (position >= 0) {
                BaseItem2 item = getListModel().get(position);

                if (item instanceof FileItem) {
                    openSelectedItem((FileItem) item);
                }
            } else {
                SpeechManager.getInstance().speakDefault("没有选中项");
            }
        }
    }
}

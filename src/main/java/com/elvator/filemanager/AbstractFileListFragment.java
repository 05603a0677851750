/*
 * Runs a file list screen where files are acted on one at a time or, in multi-select mode, as a
 * group. Subclasses decide how one item opens and how the mode switches. This base supplies the
 * two command items that head the list in multi mode, counts checked files and handles the right
 * fling. multiMode is the shared state: it gates counting and decides whether a fling acts on the
 * checked items or on the list view's current position.
 */
package com.elvator.filemanager;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeechManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileListFragment extends CommonListFragment {
    protected boolean multiMode = false;
    /**
     * Java runs field initializers after super(parent) returns, so mActivity is read only once the
     * base constructor has finished. Both command items report themselves long-clickable, in multi
     * mode and multi-selectable whatever the current mode.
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

    public AbstractFileListFragment(CommonListActivity parent) {
        super(parent);
    }

    /**
     * Returns 0 whenever multiMode is off, even if some items still carry a selected flag; entries
     * that are not files, such as the command items, are skipped.
     */
    public int countSelected() {
        int count = 0;

        if (multiMode) {
            for (BaseItem2 item : getListModel()) {
                if (item instanceof FileListItem2) {
                    if (((FileListItem2) item).isSelected()) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    @Override
    public void onRightFling() {
        if (multiMode) {
            List<FileListItem2> list = new ArrayList<FileListItem2>();

            for (BaseItem2 item : getListModel()) {
                if (item instanceof FileListItem2) {
                    FileListItem2 fileItem = (FileListItem2) item;

                    if (fileItem.isSelected()) {
                        list.add(fileItem);
                    }
                }
            }

            // With nothing checked the user hears a prompt. Exactly one checked file goes through
            // openSelectedItem like a single tap. Two or more open the batch menu, limited to
            // copy, move, delete and compress.
            if (list.isEmpty()) {
                SpeechManager.getInstance().speakDefault("您还未选中任何文件或文件夹,请选择！");
            } else if (list.size() == 1) {
                openSelectedItem(list.get(0));
            } else {
                FileOperate[] arrays = new FileOperate[]{
                        FileOperate.COYP, FileOperate.MOVE, FileOperate.DELETE, FileOperate.COMPRESS};
                mActivity.enter(new FileOperateFragment2(mActivity, this, list, arrays));
            }
        } else {
            // A negative position means the list view has no current item; a position holding an
            // entry that is not a file is ignored without a prompt.
            int position = mActivity.getListView().getSelectedPosition();

            if (position >= 0) {
                BaseItem2 item = getListModel().get(position);

                if (item instanceof FileListItem2) {
                    openSelectedItem((FileListItem2) item);
                }
            } else {
                SpeechManager.getInstance().speakDefault("没有选中项");
            }
        }
    }

    protected abstract void openSelectedItem(FileListItem2 item);

    public abstract void toggleMultipleSelectEnable();
}

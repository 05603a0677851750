/*
 * Shows a fixed list of files passed in by the caller. The user opens one through an operations
 * menu or, after turning on multi mode, checks several. fileItems is the fragment's own copy of
 * that list. In multi mode the list model built from it has one select-all or quit-select-all
 * command at index 0, ahead of the files. Opening a menu sets pendingRefresh, so the next fill
 * drops files that no longer exist.
 */
package com.elvator.filemanager;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.SpeechManager;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileListFragment extends AbstractFileListFragment {
    /**
     * Copied in the constructor, so later changes to the caller's list do not show here; entries
     * leave only through the existence check in fillListView.
     */
    private final List<FileListItem2> fileItems = new ArrayList<>();
    private boolean pendingRefresh = false;

    public FileListFragment(CommonListActivity parent, List<FileListItem2> fileItems) {
        super(parent);
        
        this.fileItems.addAll(fileItems);
    }

    @Override
    protected void openSelectedItem(FileListItem2 item) {
        // Flags a rebuild with an existence check, since the menu may delete or move the file
        // before the user comes back.
        pendingRefresh = true;

        FileOperate[] arrays = new FileOperate[]{
                FileOperate.OPEN, FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE, FileOperate.ATTRIBUTE};
        mActivity.enter(new FileOperateFragment2(mActivity, this, item, arrays));
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // Every refill leaves multi mode, so each file is made non-selectable and no command item
        // is put at the top.
        multiMode = false;

        if (pendingRefresh) {
            pendingRefresh = false;

            // Drop entries whose files no longer exist
            Iterator<FileListItem2> iterator = fileItems.iterator();
            while (iterator.hasNext()) {
                FileListItem2 item = iterator.next();
                if (!item.getFile().exists()) {
                    iterator.remove();
                    continue;
                }

                item.setSelectable2(multiMode);
                listItems.add(item);
            }
        } else {
            for (FileListItem2 item : fileItems) {
                item.setSelectable2(multiMode);
                listItems.add(item);
            }
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.filemanager_w);
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        List<BaseItem2> listItems = getListModel();
        // Choosing select-all checks every file and swaps slot 0 to quit-select-all; choosing
        // quit-select-all unchecks them and swaps back. Slot 0 holds the command item because
        // toggleMultipleSelectEnable inserts it there.
        boolean flag = (item == selectAllItem);

        for (BaseItem2 listItem : listItems) {
            if (listItem instanceof FileListItem2) {
                ((FileListItem2) listItem).setSelected(flag);
            }
        }

        listItems.set(0, (item == selectAllItem) ? quitSelectAllItem : selectAllItem);
        refreshModel();
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof FileListItem2) {
            FileListItem2 fileItem = (FileListItem2) item;

            if (multiMode) {
                boolean selected = fileItem.toggleSelected();

                // Once any file is unchecked, not all of them are checked, so slot 0 goes back to
                // select-all.
                if (!selected) {
                    getListModel().set(0, selectAllItem);
                }

                refreshModel();
                // The spoken count comes from countSelected after the toggle, so checking a third
                // file announces three selected.
                SpeechManager.getInstance().speakDefault(
                        (selected ? "  选中" : "  取消选中") + fileItem.getFileName() + ",共" + countSelected() + "项已选中");
            } else {
                openSelectedItem(fileItem);
            }
        }
    }

    @Override
    public void toggleMultipleSelectEnable() {
        List<BaseItem2> listItems = getListModel();

        multiMode = !multiMode;

        for (BaseItem2 listItem : listItems) {
            if (listItem instanceof FileListItem2) {
                ((FileListItem2) listItem).setSelectable2(multiMode);
            }
        }

        // Entering multi mode puts select-all at index 0; leaving removes whichever of the two
        // commands is present.
        if (multiMode) {
            listItems.add(0, selectAllItem);
        } else {
            listItems.remove(selectAllItem);
            listItems.remove(quitSelectAllItem);
        }

        refreshModel();
        SpeechManager.getInstance().speakPriorityDefault(multiMode ? "切换到多选模式" : "退出多选模式");
    }
}

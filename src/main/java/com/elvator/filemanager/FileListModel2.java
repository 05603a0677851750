package com.elvator.filemanager;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件操作的数据模型
 * 
 */
public class FileListModel2 extends FileListBaseModel {
	
    /**
     * This is a private copy, so removals here don't affect the caller's list.
     */
    private final List<FileItem> files = new ArrayList<>();

    private final FileType fileType;

    private int sortStamp;

    public FileListModel2(CommonListActivity activity, List<FileItem> files, FileType fileType) {
        super(activity);

        this.files.addAll(files);

        this.fileType = fileType;
        // The list is re-sorted in fillListView only when the classify sort setting has changed
        // since it was last recorded.
        this.sortStamp = FileSettings.getClassifySortType();
    }


    /**
     * 根据指定的文件，进入操作页面
     *
     * @param item 需要被操作的文件
     */
    @Override
    protected void openSelectedItem(FileItem item) {
        FileOperate[] operations;
        // Dual-SIM devices get separate SIM1 and SIM2 ringtone operations in place of the single
        // BE_RINGTONE.
        if (DeviceInfo2.hasDualSim()) {
            operations = new FileOperate[]{FileOperate.RUN, FileOperate.DECOMPRESS, FileOperate.OPEN, FileOperate.OPEN_WITH, FileOperate.OPEN_WITH_DMBOOK,
                    FileOperate.OPEN_WITH_DMNOTE, FileOperate.OPEN_WITH_DMEditor, FileOperate.OCR, FileOperate.IMAGE_RECOGNITION, FileOperate.IMAGE_DESC,
                    FileOperate.EFFECT_THEME, FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE, FileOperate.PASTE,
                    FileOperate.SEND, FileOperate.COMPRESS, FileOperate.ATTRIBUTE, FileOperate.RENAME,
                    FileOperate.BE_RINGTONE_SIM1, FileOperate.BE_RINGTONE_SIM2, FileOperate.BE_SMS_RINGTONE, FileOperate.AUDIO_TO_TEXT,
                    FileOperate.OPENDIR, FileOperate.REMOVE_ALLAPP};
        } else {
            operations = new FileOperate[]{FileOperate.RUN, FileOperate.DECOMPRESS, FileOperate.OPEN, FileOperate.OPEN_WITH, FileOperate.OPEN_WITH_DMBOOK,
                    FileOperate.OPEN_WITH_DMNOTE, FileOperate.OPEN_WITH_DMEditor, FileOperate.OCR, FileOperate.IMAGE_RECOGNITION, FileOperate.IMAGE_DESC,
                    FileOperate.EFFECT_THEME, FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE, FileOperate.PASTE,
                    FileOperate.SEND, FileOperate.COMPRESS, FileOperate.ATTRIBUTE, FileOperate.RENAME,
                    FileOperate.BE_RINGTONE, FileOperate.BE_SMS_RINGTONE, FileOperate.AUDIO_TO_TEXT,
                    FileOperate.OPENDIR, FileOperate.REMOVE_ALLAPP};
        }
        // Only APK items get the full list, so the operation page can work across all of them.
        if (item instanceof ApkListItem) {
            mActivity.enter(new FileOperationPage(mActivity, this, item, files, operations));
        } else {
            mActivity.enter(new FileOperationPage(mActivity, this, item, operations));
        }
    }

    @Override
    public boolean processSelectedItems(List<FileItem> selectedItems) {
        // Entries whose files no longer exist are dropped. The return value is true when nothing
        // remains.
        for (FileItem item : selectedItems) { // 从列表中移除已不存在的文件
            if (!item.getFile().exists()) {
                files.remove(item);
            }
        }
        return files.isEmpty();
    }

    @Override
	public void fillListView(List<BaseItem2> listModel) {
        // Each fill leaves multi-select mode and makes every item unselectable, which also clears
        // its selection.
        multiMode = false;
        if (sortStamp != FileSettings.getClassifySortType()) {
            sortStamp = FileSettings.getClassifySortType();
            Collections.sort(files);
        }
        for (FileItem item : files) {
            item.setSelectable2(this.multiMode); // 设置未选中
        }
        listModel.addAll(files);
	}

    @Override
    public String getPromptText() {
        if (fileType == FileType.AUDIO_MUSIC) {
            return mActivity.getString(R.string.musiclistview);
        } else if (fileType == FileType.BOOK) {
            return mActivity.getString(R.string.booklistview);
        } else if (fileType == FileType.COMPRESSED) {
            return mActivity.getString(R.string.compressionfilelistview);
        } else if (fileType == FileType.PHOTO) {
            return mActivity.getString(R.string.photolistview);
        } else if (fileType == FileType.VIDEO) {
            return mActivity.getString(R.string.videolistview);
        } else if (fileType == FileType.FILE) {
            return mActivity.getString(R.string.searchfilelistview);
        } else if (fileType == FileType.FOLDER) {
            return mActivity.getString(R.string.searchfilelistviews);
        } else if (fileType == FileType.APK) {
            return mActivity.getString(R.string.apklistview);
        } else if (fileType == FileType.RECENTLY_FILE) {
            return "最近文件列表界面";
        } else {
            return mActivity.getString(R.string.filemanager_w);
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // One click selects or deselects every file, then swaps the header at index 0 between
        // select-all and quit-select-all.
        List<BaseItem2> listModel = getListModel();
        boolean selectAll = (cmdItem == selectAllItem);
        for (BaseItem2 item : listModel) {
            if (item instanceof FileItem) {
                ((FileItem)item).setSelected(selectAll);
            }
        }
        // This assumes the header is at index 0, which holds only in multi mode, where
        // toggleMultipleSelectEnable inserted it.
        getListModel().set(0, (cmdItem == selectAllItem) ? quitSelectAllItem:selectAllItem);
        refreshModel();
    }

    @Override
	public void onDataItemClicked(BaseItem2 baseItem) {
        if (baseItem instanceof FileItem) {
            final FileItem item = (FileItem) baseItem;
            if (multiMode) {
                boolean f = item.toggleSelected();
                // Deselecting any item resets the header to select-all, since the list is no
                // longer fully selected.
                if (!f) {
                    getListModel().set(0,  selectAllItem);
                }
                refreshModel();
                SpeakManager.getInstance().speakDefault((f ? "  选中" : "  取消选中") + item.getFileName() + ",共" + countSelected() + "项已选中");
            } else {
                openItem(item);
            }
        }
    }

    @Override
    public void refreshFragment() {
        // Entries are gathered first and removed afterwards, so the list isn't changed while it is
        // being iterated.
        List<FileItem> rmList = new ArrayList<FileItem>();
        for (FileItem item : files) {
            if (!item.getFile().exists()) {
                rmList.add(item);
            }
        }
        files.removeAll(rmList);
        super.refreshFragment();
    }

    @Override
    public void toggleMultipleSelectEnable() {
        List<BaseItem2> listModel = getListModel();
        multiMode = !multiMode;
        for (BaseItem2 item : listModel) {
            if (item instanceof FileItem) {
                ((FileItem)item).setSelectable2(multiMode);
            }
        }
        // The select-all header is inserted at index 0 on entering multi mode and removed on
        // leaving it.
        if (multiMode) {
            listModel.add(0, selectAllItem);
        } else {
            listModel.remove(selectAllItem);
            listModel.remove(quitSelectAllItem);
        }
        refreshModel();
        SpeakManager.getInstance().speakPriorityDefault(multiMode ? "切换到多选模式":"退出多选模式");
    }

}

/*
 * Shows one folder as a list in which row 0 is the folder itself and the rows after it are the
 * folder's children, sorted. Clicking row 0 opens folder operations, and clicking a child opens
 * file operations for it. In multi-select mode, row 0 is swapped for a select-all or
 * quit-select-all command item, and clicking a child toggles its selection.
 */
package com.elvator.filemanager;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.support.ui.CommonListActivity;

import java.util.Collections;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class FileListModel extends AbstractFileListFragment {
	private boolean headerSelected;
	/**
	 * The folder being listed; it is also the row-0 item whenever multi-select mode is off.
	 */
	private final FileListItem2 headerItem;
	/**
	 * When set, the next fillListView call is skipped once and leaves the list untouched;
	 * skipNextFill sets it.
	 */
	private boolean skipNextFill = false;
	
	public FileListModel(CommonListActivity activity, FileListItem2 firstItem) {
		super(activity);
		// The header row is built with its info hidden; isBackConfirm turns the info back on
		// before leaving.
		firstItem.setShowInfo(false);
		headerItem = firstItem;
	}
	
	@Override
	public void fillListView(List<BaseItem2> modelList) {
		if(skipNextFill) {
			skipNextFill = false;
			return;
		}
		// A refill always starts outside multi-select mode.
		multiMode = false;
		FileListItem2 head = this.headerItem;
		DocumentFile[] subFiles = head.getFile().listFiles();
		// listFiles can return null, and then only the header row is added.
		if(subFiles != null)
			for(DocumentFile file : subFiles) {
				modelList.add(new FileListItem2(file));
			}
		// Sorting happens before the header is inserted, so the header stays at index 0 whatever
		// the sort order.
		Collections.sort(modelList);
		modelList.add(0, head);
	}

	@Override
	public String getPromptText() {
		return this.mActivity.getString(R.string.filemanager_w);
	}
	
	@Override
	public boolean isBackConfirm() {
		headerItem.setShowInfo(true);
		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		List<BaseItem2> modelList = this.getListModel();
		boolean showSelect = cmdItem == selectAllItem;
		for(BaseItem2 item : modelList) {
			if(!(item instanceof FileListItem2)) continue;
			FileListItem2 fItem = (FileListItem2) item;
			fItem.setSelected(showSelect);
		}
		// Swaps row 0 so it offers the opposite action: after select-all it shows quit-select-all,
		// and after quit-select-all it shows select-all.
		this.getListModel().set(0, cmdItem == selectAllItem ? quitSelectAllItem : selectAllItem);
		refreshModel();
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		headerSelected = item == headerItem;
		if(headerSelected) {
			FileOperate[] ops = new FileOperate[]{FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE, FileOperate.ATTRIBUTE};
			this.mActivity.enter(new FileOperateFragment2(mActivity, FileListModel.this, headerItem, ops));//显示文件夹操作
		}
		else
		if(item instanceof FileListItem2) {
			FileListItem2 fItem = (FileListItem2) item;
			if(multiMode) {
				boolean cSelected = fItem.toggleSelected();
				// Deselecting any single item means not everything is selected, so row 0 goes back
				// to offering select-all.
				if(!cSelected) this.getListModel().set(0, selectAllItem);
				refreshModel();
				SpeakManager.getInstance().speakDefault((cSelected ? "  选中" : "  取消选中") + fItem.getFileName() + ",共" + countSelected() + "项已选中");
			} else openSelectedItem(fItem);
		}
	}
	
	@Override
	protected void openSelectedItem(FileListItem2 fItem) {
		FileOperate[] ops = new FileOperate[]{FileOperate.OPEN, FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE, FileOperate.ATTRIBUTE};
		this.mActivity.enter(new FileOperateFragment2(mActivity, FileListModel.this, fItem, ops));
	}
	
	@Override
	public void toggleMultipleSelectEnable() {
		List<BaseItem2> modelList = this.getListModel();
		// A list holding only the header has nothing to select, so the mode does not change.
		if(modelList.size() <= 1) return;
		multiMode = !multiMode;
		for(BaseItem2 item : modelList) {
			if(item == this.headerItem || !(item instanceof FileListItem2)) continue;
			FileListItem2 fItem = (FileListItem2) item;
			fItem.setSelectable2(multiMode);
		}
		// Leaving multi-select mode puts the folder header back in row 0.
		this.getListModel().set(0, multiMode ? this.selectAllItem : this.headerItem);
		this.refreshModel();
		SpeakManager.getInstance().speakPriorityDefault(multiMode ? "切换到多选模式" : "退出多选模式");
	}
	
	public void skipNextFill() {
		this.skipNextFill = true;
	}
}

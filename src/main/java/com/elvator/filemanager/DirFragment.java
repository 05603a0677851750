package com.elvator.filemanager;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Folder listing: the folder itself sits at index 0 as the header, followed by its sorted
 * children. In multi-select the header slot holds the select-all command.
 */
public class DirFragment extends FileListBaseModel {
	/**
	 * SDROOT marks a storage root, whose header menu offers no delete, copy, move or rename.
	 */
	public enum FROM { SDROOT }

	private final FileItem dirItem;
	private final FROM from;

	public DirFragment(CommonListActivity activity, FileItem dirItem) {
		this(activity, dirItem, null);
	}

	public DirFragment(CommonListActivity activity, FileItem dirItem, FROM from) {
		super(activity);
		this.dirItem = dirItem;
		this.from = from;
	}

	@Override
	public void fillListView(List<BaseItem2> listModel) {
		multiMode = false;
		List<FileItem> items = new ArrayList<>();
		File[] files = dirItem.getFile().listFiles(FileUtils.fileFilter);
		if (files != null) {
			for (File f : files) {
				items.add(new FileItem(f));
			}
		}
		Collections.sort(items);
		listModel.add(dirItem);
		listModel.addAll(items);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.filemanager_w) + "," + dirItem.getFileName();
	}

	@Override
	protected void openSelectedItem(FileItem item) {
		FileOperate[] operations;
		if (item == dirItem) {
			operations = from == FROM.SDROOT ? new FileOperate[]{FileOperate.PASTE, FileOperate.MKDIR, FileOperate.SCAN,
					FileOperate.ADD_QUICK_ACCESS, FileOperate.RM_QUICK_ACCESS, FileOperate.ATTRIBUTE}
					: new FileOperate[]{FileOperate.PASTE, FileOperate.MKDIR, FileOperate.SCAN, FileOperate.ADD_QUICK_ACCESS,
					FileOperate.RM_QUICK_ACCESS, FileOperate.COYP, FileOperate.MOVE, FileOperate.RENAME, FileOperate.DELETE,
					FileOperate.COMPRESS, FileOperate.ATTRIBUTE};
		} else {
			// Dual-SIM devices get the SIM1 and SIM2 ringtone commands in place of BE_RINGTONE.
			FileOperate[] ringtones = DeviceInfo2.hasDualSim()
					? new FileOperate[]{FileOperate.BE_RINGTONE_SIM1, FileOperate.BE_RINGTONE_SIM2}
					: new FileOperate[]{FileOperate.BE_RINGTONE};
			List<FileOperate> list = new ArrayList<>(Arrays.asList(FileOperate.RUN, FileOperate.DECOMPRESS_IN,
					FileOperate.DECOMPRESS_TO, FileOperate.OPEN, FileOperate.OPEN_WITH, FileOperate.OPEN_WITH_DMBOOK,
					FileOperate.OPEN_WITH_DMNOTE, FileOperate.OPEN_WITH_DMEditor, FileOperate.OCR, FileOperate.IMAGE_RECOGNITION,
					FileOperate.IMAGE_DESC, FileOperate.EFFECT_THEME, FileOperate.DELETE, FileOperate.COYP, FileOperate.MOVE,
					FileOperate.PASTE, FileOperate.MKDIR, FileOperate.SEND, FileOperate.COMPRESS, FileOperate.ATTRIBUTE,
					FileOperate.RENAME));
			list.addAll(Arrays.asList(ringtones));
			list.addAll(Arrays.asList(FileOperate.BE_SMS_RINGTONE, FileOperate.AUDIO_TO_TEXT, FileOperate.SCAN,
					FileOperate.ADD_QUICK_ACCESS, FileOperate.RM_QUICK_ACCESS));
			operations = list.toArray(new FileOperate[0]);
		}
		mActivity.enter(new FileOperationPage(mActivity, this, item, operations));
	}

	/**
	 * Leaves multi-select, so the listing comes back with its header and no marks.
	 */
	public void clearSelection() {
		if (multiMode) {
			toggleMultipleSelectEnable();
		}
	}

	@Override
	public boolean processSelectedItems(List<FileItem> selected) {
		return !dirItem.getFile().exists();
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		boolean selectAll = cmdItem == selectAllItem;
		for (BaseItem2 item : getListModel()) {
			if (item instanceof FileItem && item != dirItem) {
				((FileItem) item).setSelected(selectAll);
			}
		}
		getListModel().set(0, selectAll ? quitSelectAllItem : selectAllItem);
		refreshModel();
	}

	@Override
	public void onDataItemClicked(BaseItem2 baseItem) {
		if (baseItem == dirItem) {
			openSelectedItem(dirItem);
		} else if (baseItem instanceof FileItem) {
			FileItem item = (FileItem) baseItem;
			if (multiMode) {
				boolean selected = item.toggleSelected();
				if (!selected) {
					getListModel().set(0, selectAllItem);
				}
				refreshModel();
				SpeakManager.getInstance().speakDefault((selected ? "  选中" : "  取消选中") + item.getFileName() + ",共" + countSelected() + "项已选中");
			} else {
				openItem(item);
			}
		}
	}

	@Override
	public void toggleMultipleSelectEnable() {
		List<BaseItem2> listModel = getListModel();
		// A folder holding only its header has nothing to select.
		if (listModel.size() <= 1) {
			return;
		}
		multiMode = !multiMode;
		for (BaseItem2 item : listModel) {
			if (item instanceof FileItem && item != dirItem) {
				((FileItem) item).setSelectable2(multiMode);
			}
		}
		listModel.set(0, multiMode ? selectAllItem : dirItem);
		refreshModel();
		SpeakManager.getInstance().speakPriorityDefault(multiMode ? "切换到多选模式" : "退出多选模式");
	}
}

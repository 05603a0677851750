/*
 * Builds and runs the action menu for one file, a group of selected files, or a quick-access
 * entry. fillListView turns the FileOperate values given to the constructor into command items and
 * adds the quick-access, sort and shortcut extras. onCmdItemClicked maps the chosen item's id to a
 * helper, which usually confirms in a dialog and then starts a progress activity, another app or a
 * service. Copy and move put the items in static clipboard lists and a static copyMode flag, so a
 * later page opened in another directory can paste them. Progress screens report back through
 * onActivityResult with request code 18, and the write-settings screen with 30.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.filemanager.bean.CustomQuickAccess;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import androidx.documentfile.provider.DocumentFile;
import storage.ExtraModeChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command list level whose contents depend on which constructor built it. Ids 1001 to 1004 and
 * 2000 are used for the extra commands, and every other id is taken to be a FileOperate ordinal,
 * so enum ordinals must stay at or below 1000 for the dispatch in onCmdItemClicked to work.
 */
public class FileOperationPage extends CommonListFragment {
	@Override
	public void fillListView(List<BaseItem2> items) {
		// Each FileOperate decides for itself whether it applies to the current item and selection
		// mode. A null CommandItem means the action is left out, so the menu shows only the
		// actions that apply, in the order of the constructor's array.
		for (FileOperate fileOperate : operations) {
			CommandItem commandItem = fileOperate.getCmdListItem(mActivity, currentItem, multiSelect);
			if (commandItem != null) {
				items.add(commandItem);
			}
		}

		// The sort setting appears only for a single item that is a FileListItem. It stores its
		// value under the given key, choosing between values 0 and 1 with their label resources.
		if (!multiSelect && currentItem instanceof FileListItem) {
			items.add(new SettingListItem(mActivity, mActivity.getString(R.string.sort), "ClassifyFileSortType", 1,
					new int[] { 0, 1 }, new int[] { R.string.sortbyname, R.string.sortbytime }));
		}
		// The quick-access extras appear only on pages built with the quick-access constructor,
		// because only that constructor sets this field.
		if (quickAccess != null) {
			items.add(new CommandItem(1001, "快速备注"));

			List<CustomQuickAccess> quickAccessList = FileSettings.getQuickAccessList();
			// Reordering options need at least two entries, and each one appears only where the
			// move is possible. Example: with three entries and this one at index 2, only 1003
			// (up) is added. At index 0, 1002 (to bottom) and 1004 (down) are added.
			if (quickAccessList.size() > 1) {
				int index = quickAccessList.indexOf(quickAccess);
				if (index < quickAccessList.size() - 1) {
					items.add(new CommandItem(1002, "移到最下面显示"));
				}
				if (index > 0) {
					items.add(new CommandItem(1003, "显示位置上移"));
				}
				if (index < quickAccessList.size() - 1) {
					items.add(new CommandItem(1004, "显示位置下移"));
				}
			}
		}
		// The shortcut command is left out for multi-selection, for paths that need Storage Access
		// Framework access, and for USB storage.
		if (!multiSelect && !SafUtils.needsSafAccess(currentItem.getFile()) && !StorageWatcher.isOnUsb(currentItem.getFile())) {
			items.add(new CommandItem(2000, "发送快捷方式"));
		}
	}

	@Override
	public String getPromptText() {
		// The file-menu prompt is used for any multi-selection, even if it includes folders. The
		// directory prompt is used only when a single directory is open.
		if(multiSelect || !currentItem.getFile().isDirectory()) {
			return mActivity.getString(R.string.fileoperatemenu_w);
		}
		else {
			return mActivity.getString(R.string.diroperatemenu_w);
		}
	}

	// activity result callback
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 18 is the request code that paste, compress, decompress and delete use for their
		// progress activities. On success the quick-access list is pruned. The page then returns
		// to its parent level after 200 ms, posted on the static handler.
		if (requestCode == 18) {
			if (resultCode == Activity.RESULT_OK) {
				FileSettings.pruneQuickAccess();
				handler.postDelayed(() -> returnToParentLevel(), 200);
			}
		}
		else if (requestCode == 30) {
			// Code 30 comes back from the write-settings screen opened by openWriteSettings. The
			// permission is checked again because the user may come back without granting it. On
			// success the ringtone is set with the type and flag that checkWriteSettings saved
			// before the screen opened.
			if (!Settings.System.canWrite(mActivity)) {
				Fusion.syncForceTTS("您已拒绝修改系统设置的权限");
			} else {
				DeviceInfo2.setRingtone(mActivity, currentItem.getFile().getAbsolutePath(), ringtoneType, simRingtone);
				handler.postDelayed(() -> goBack(), 200);
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem ci) {
		// A setting row changes its own stored value in place and does not leave the page.
		if (ci instanceof SettingListItem) {
			SettingListItem settingListItem = (SettingListItem) ci;
			settingListItem.toggleValue(this);
		} else if (ci.cmdStrId == 2000) {
			mActivity.enter(new ShortcutMenuFragment(mActivity, currentItem));
		} else if (ci.cmdStrId > 1000) {
			// The index is read before the entry is removed. For 1003, with [A, B, C] and C at
			// index 2, removing C gives [A, B], and inserting at 1 gives [A, C, B]. For 1004, with
			// B at index 1, removing B gives [A, C], and inserting at 2 appends it, giving [A, C,
			// B].
			List<CustomQuickAccess> quickAccessList = FileSettings.getQuickAccessList();
			int index = quickAccessList.indexOf(quickAccess);
			switch (ci.cmdStrId) {
			case 1001:
				InputDialog.openInput(mActivity, "请输入快捷备注，便于在快捷访问中快速查找。如不输入，将默认使用所选目录本身的名称作为备注名。",
						null, quickAccess.getRemark(), InputType.TYPE_CLASS_TEXT, null, (msg) -> setQuickAccessRemark(msg));
				// The remark is saved later by setQuickAccessRemark once input is given. The early
				// return skips the save, the refresh and the moved message below.
				return;
			case 1002:
				quickAccessList.remove(quickAccess);
				quickAccessList.add(quickAccess);
				break;
			case 1003:
				quickAccessList.remove(quickAccess);
				quickAccessList.add(index - 1, quickAccess);
				break;
			case 1004:
				quickAccessList.remove(quickAccess);
				quickAccessList.add(index + 1, quickAccess);
				break;
			}
			// Only the three reorder commands reach this point. The new order is saved, then the
			// list is rebuilt so that the up and down options match the new position.
			FileSettings.saveQuickAccess();
			refreshFragment();
			SpeakManager.getInstance().speakPriorityDefault("移动成功");
		}
		else {
			// The command id is turned back into a FileOperate by comparing it with each ordinal
			// in this page's operations array. Only operations offered by this page can match.
			FileOperate fileOperate = null;
			for (FileOperate operate : operations) {
				if (ci.cmdStrId == operate.ordinal()) {
					fileOperate = operate;
					break;
				}
			}

			switch (fileOperate) {
			case OPEN:
			case OPEN_WITH_DMBOOK:
			case RUN:
				// For a folder, the parent's selection is cleared and the menu is closed first.
				// openFile then enters the folder as a new level above the parent list, not above
				// this menu.
				if(currentItem.getFileType() == FileType.FOLDER) {
					if (parentLevel instanceof DirFragment) {
						((DirFragment) parentLevel).clearSelection();
					}

					mActivity.back();
				}
				openFile(mActivity, currentItem);
				break;
			case OPEN_WITH_DMNOTE:
				openInNotepad(currentItem.getFile());
				break;
			case OPEN_WITH_DMEditor:
				openInEditor(currentItem.getFile());
				break;
			case MOVE:
			case COYP:
				// COYP selects copy mode and MOVE selects move mode. Both clipboard lists are
				// cleared, so a file copy replaces any quick-access items that setClipboard placed
				// there earlier. The files stay in the static list until the next copy, move or
				// setClipboard call.
				copyMode = (fileOperate == FileOperate.COYP);
				clipboardFiles.clear();
				clipboardQuickAccess.clear();
				if (multiSelect) {
					clipboardFiles.addAll(selectedItems);
				} else {
					clipboardFiles.add(currentItem);
				}
				SpeakManager.getInstance().speakPriorityDefault("已" + ci.cmdStr);
				mActivity.back();
				break;
			case PASTE:
				pasteFiles();
				break;
			case RENAME:
				renameFile();
				break;
			case DELETE:
				confirmDelete();
				break;
			case COMPRESS:
				compressFile();
				break;
			case ATTRIBUTE:
				showAttributes();
				break;
			case SEND:
				shareFile(currentItem.getFile());
				break;
			// Both in-place decompress commands extract next to the archive and use request code
			// 18, so success goes through the pruning and return path in onActivityResult.
			case DECOMPRESS_IN:
			case DECOMPRESS:
				decompressFile(mActivity, currentItem, 18);
				break;
			case DECOMPRESS_TO:
				decompressTo();
				break;
			// The plain ringtone command behaves exactly like the SIM 1 command.
			case BE_RINGTONE:
			case BE_RINGTONE_SIM1:
				setRingtoneSim1();
				break;
			case BE_RINGTONE_SIM2:
				setRingtoneSim2();
				break;
			case BE_SMS_RINGTONE:
				setSmsRingtone();
				break;
			case SCAN:
				scanFiles();
				break;
			case MKDIR:
				makeDirectory();
				break;
			case OPENDIR:
				openDirectory();
				break;
			case REMOVE_ALLAPP:
				confirmRemoveAllApps();
				break;
			case OPEN_WITH:
				openWithChooser(currentItem.getFile());
				break;
			case OCR:
				imageOcr(currentItem.getFile());
				break;
			case IMAGE_RECOGNITION:
				imageRecognition(currentItem.getFile());
				break;
			case IMAGE_DESC:
				imageDesc(currentItem.getFile());
				break;
			case ADD_QUICK_ACCESS:
				InputDialog.openInput(mActivity, "请输入快捷备注，便于在快捷访问中快速查找。如不输入，将默认使用所选目录本身的名称作为备注名。",
						null, null, InputType.TYPE_CLASS_TEXT, null, (msg) -> addQuickAccess(msg));
				break;
			case RM_QUICK_ACCESS:
				// A page for a quick-access entry asks for confirmation before removing it. On a
				// normal file page the entry is removed by path at once, with no dialog.
				if (quickAccess != null) {
					confirmRemoveQuickAccess();
				} else {
					FileSettings.removeQuickAccessByPath(currentItem.getFile());
					SpeakManager.getInstance().speakPriorityDefault("移除成功");
					mActivity.back();
				}
				break;
			case EFFECT_THEME:
				applyEffectTheme(currentItem.getFile());
				break;
			case AUDIO_TO_TEXT:
				convertAudioToText(currentItem.getFile());
				break;
			}
		}
	}

	/**
	 * The size, modified time and name are joined with commas. The speech call receives the text
	 * with a leading tag, and the toast shows it without the tag.
	 */
	private void showAttributes() {
		File file = currentItem.getFile();
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils.formatSize(FileSettings.getFileSize(file))).append(",")
			.append(currentItem.getModifiedTime()).append(",");
		sb.append(currentItem.getFileName());
		SpeakManager.getInstance().speakDefault("[n2]" + sb.toString());
		Toast.makeText(mActivity, sb.toString(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * The first three constructors always put currentItem into this list. The fourth copies the
	 * list it is given, which may not contain currentItem.
	 */
	private final List<FileItem> selectedItems = new ArrayList<>();
	private final boolean multiSelect;
	private final FileItem currentItem;
	private final FileOperate[] operations;
	private final FileListBaseModel parentLevel;
	/**
	 * The clipboard lists and copyMode are static, so they are shared by every page instance and
	 * persist after the page that filled them is closed. Only one of the two lists is filled at a
	 * time.
	 */
	private static final List<FileItem> clipboardFiles = new ArrayList<>();
	private static final List<FileListItem2> clipboardQuickAccess = new ArrayList<>();
	private static boolean copyMode;
	/**
	 * Handler() with no argument binds to the Looper of the thread that first initialises this
	 * class. The delayed returns in onActivityResult run on that thread.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Single-item page: the item is both currentItem and the only selected item, and multiSelect
	 * is false.
	 */
	public FileOperationPage(CommonListActivity mActivity,
			FileListBaseModel parentLevel, FileItem currentItem,
			FileOperate... fileOperates) {
		super(mActivity);
		this.parentLevel = parentLevel;
		this.currentItem = currentItem;
		this.selectedItems.add(currentItem);
		this.operations = fileOperates;
		this.multiSelect = false;
	}

	/**
	 * Selection page: the first file becomes currentItem. multiSelect is true only when there are
	 * two or more files, so a one-file list behaves like a single-item page. An empty list throws
	 * from get(0).
	 */
	public FileOperationPage(CommonListActivity mActivity,
			FileListBaseModel parentLevel, List<FileItem> selectedFiles,
			FileOperate... fileOperates) {
		super(mActivity);
		this.parentLevel = parentLevel;
		this.currentItem = selectedFiles.get(0);
		this.selectedItems.addAll(selectedFiles);
		this.operations = fileOperates;
		this.multiSelect = selectedFiles.size() > 1;
	}

	// a constructor only for quick access
	private CustomQuickAccess quickAccess;
	/**
	 * The quick-access entry's file is wrapped in a new FileItem, and run() is called on it before
	 * use. parentLevel is null, so returnToParentLevel simply goes back.
	 */
	public FileOperationPage(CommonListActivity mActivity, CustomQuickAccess quickAccess, FileOperate... fileOperates) {
		super(mActivity);
		this.parentLevel = null;
		this.quickAccess = quickAccess;
		File file = quickAccess.getFile();
		currentItem = new FileItem(file);
		currentItem.run();
		selectedItems.add(currentItem);
		operations = fileOperates;
		multiSelect = false;
	}

	/**
	 * currentItem and the selection are independent here, and multiSelect is always false. Helpers
	 * that check multiSelect act on currentItem alone. confirmRemoveAllApps still deletes every
	 * item in selectedItems.
	 */
	public FileOperationPage(CommonListActivity mActivity,
			FileListModel2 parentLevel, FileItem currentItem,
			List<FileItem> selectedFiles, FileOperate... fileOperates) {
		super(mActivity);
		this.parentLevel = parentLevel;
		this.currentItem = currentItem;
		this.selectedItems.addAll(selectedFiles);
		this.operations = fileOperates;
		this.multiSelect = false;
	}

	@SuppressLint("NewApi")
	private void scanFiles() {
		// Only one media scan may run at a time. While one is running, the request is refused with
		// a spoken message and no dialog.
		if (MediaFileScanner.isScanning()) {
			SpeakManager.getInstance().speakDefault("正在扫描请稍后！");
			return;
		}
		String tip = "扫描文件可能需要比较长的时间，确定要扫描文件吗？";
		ConfirmDialog.open(mActivity, tip, new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean res) {
				if (res) {
					SpeakManager.getInstance().speakDefault("开始扫描");
					MediaFileScanner.scanFiles(mActivity, true, currentItem.getFile());
				}
			}
		});
	}

	/**
	 * Collects each ancestor from the item's parent up to its storage root, then rebuilds the
	 * directory stack. Example: for /storage/emulated/0/Music/a.mp3 with root /storage/emulated/0,
	 * the stack is [Music, root]. The root is added as a background level and Music is entered.
	 * findRoot must return an ancestor of the item, or the loop never reaches rootPath.
	 */
	private void openDirectory() {
		File currentFile = currentItem.getFile();
		File rootDir = FileUtils.findRoot(currentFile);
		if (rootDir == null) {
			SpeakManager.getInstance().speakDefault("无法打开该目录");
			return;
		}
		String rootPath = rootDir.getAbsolutePath();
		List<File> fileStack = new ArrayList<>();
		while (true) {
			File parentFile = currentFile.getParentFile();
			fileStack.add(parentFile);
			if (TextUtils.equals(parentFile.getAbsolutePath(), rootPath)) {
				break;
			} else {
				currentFile = parentFile;
			}
		}
		// The menu is closed before the levels are pushed, so the rebuilt directories sit above
		// the list the menu came from. The cast below requires the activity to be a
		// FileManagerActivity.
		mActivity.back();
		for (int i = fileStack.size() - 1; i >= 0; i--) {
			File file = fileStack.get(i);
			DirFragment fragment = new DirFragment(mActivity, new FileItem(file));
			if (i != 0) {
				CommonListLevel level = new CommonListLevel(fragment);
				((FileManagerActivity) mActivity).addLevel(level);
			} else {
				mActivity.enter(fragment);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void pasteFiles() {
		// The quick-access clipboard takes priority when it has items. The paste is offered only
		// if at least one clipboard source still exists on disk.
		boolean hasValidSource = clipboardQuickAccess.isEmpty() ? clipboardFiles
				.stream().anyMatch(fileItem -> fileItem.getFile().exists()) : clipboardQuickAccess.stream()
				.anyMatch(fileListItem -> fileListItem.getFile().exists());
		if (!hasValidSource) {
			SpeakManager.getInstance().speakDefault("没有需要粘贴的文件或文件夹");
			return;
		}

		String tipPrefix = "确定要复制文件";
		// Quick-access paste: any clipboard name that already exists in the target directory is
		// listed in an overwrite warning. The warning is always built but is added to the prompt
		// only when such a name exists.
		if (!clipboardQuickAccess.isEmpty()) {
			StringBuilder duplicateNameWarning = new StringBuilder("文件：");
			boolean hasDuplicateNames = false;
			for (FileListItem2 fileListItem : clipboardQuickAccess) {
				File targetFile = new File(currentItem.getFile(), fileListItem.getFileName());
				if (targetFile.exists()) {
					duplicateNameWarning.append(fileListItem.getFileName() + ",");
					hasDuplicateNames = true;
				}
			}

			duplicateNameWarning.append("文件名重复粘贴将覆盖，");

			StringBuilder operationType = new StringBuilder();
			if (hasDuplicateNames) {
				operationType.append(duplicateNameWarning.toString());
			}

			operationType.append((copyMode) ? tipPrefix : "确定要移动文件");
			operationType.append("到目录").append(currentItem.getFileName()).append("下吗？");
			ConfirmDialog.open(mActivity, operationType.toString(), new FullScreenDialog.onResultListener() {

				@SuppressLint("NewApi")
				@Override
				public void onResult(boolean ok) {
					if (ok) {
						// The required size is the sum of getNodeSize for every clipboard item. It
						// is compared with the destination's usable space before the progress
						// activity starts. Copy uses mode 5 and move uses mode 6. No source paths
						// go into this intent, and getClipboardQuickAccess is the public accessor
						// for the list.
						long needSpace = clipboardQuickAccess.stream()
								.mapToLong(fileListItem -> FileSettings.getNodeSize(fileListItem.getFile())).sum();
						File destDir = currentItem.getFile();
						long usableSpace = destDir.getUsableSpace();
						if (usableSpace < needSpace) {
							SpeakManager.getInstance().speakPriorityDefault("存储空间不足，不能移动或复制");
							return;
						}
						Intent intent = new Intent(mActivity, FileOperateProgress.class);
						intent.putExtra("DFilePath", currentItem.getFile().getPath());
						intent.putExtra("FileSize", needSpace);
						intent.putExtra("copy_mode", copyMode ? 5 : 6);
						mActivity.startActivityForResult(intent, 18);
					}
				}
			});
		} else {
			// Only the first item's parent is compared with the destination, so the check treats
			// the whole clipboard as coming from one directory. Pasting into that directory is
			// refused and the menu closes.
			File srcFile = clipboardFiles.get(0).getFile();
			if (srcFile.getParent().equals(currentItem.getFile().getPath())) {
				SpeakManager.getInstance().speakPriorityDefault("不能复制或移动到相同的目录！");
				mActivity.back();
				return;
			}

			// The separator is appended to avoid false prefix matches. Example: source /a/b with
			// destination /a/b/c is refused, but destination /a/bc passes, because "/a/bc" does
			// not start with "/a/b/". The test runs only when the first clipboard item is a
			// directory.
			if (srcFile.isDirectory()) {
				String destPath = currentItem.getFile().getPath();
				for (FileItem sourceItem : clipboardFiles) {
					String sourcePath = sourceItem.getFile().getPath();
					if (destPath.equals(sourcePath) || destPath.startsWith(sourcePath + File.separator)) {
						SpeakManager.getInstance().speakPriorityDefault("不能复制或移动目录到子目录！");
						mActivity.back();
						return;
					}
				}
			}

			StringBuilder duplicateNameWarning = new StringBuilder("文件：");
			boolean hasDuplicateNames = false;
			// A name counts as a duplicate when that name already exists in the destination,
			// unless the target path is the first source's own path.
			for (FileItem sourceItem : clipboardFiles) {
				File targetFile = new File(currentItem.getFile(), sourceItem.getFileName());
				if (targetFile.exists() && !srcFile.getPath().equals(targetFile.getPath())) {
					duplicateNameWarning.append(sourceItem.getFileName() + ",");
					hasDuplicateNames = true;
				}
			}
			duplicateNameWarning.append("文件名重复粘贴将覆盖，");
			StringBuilder operationType = new StringBuilder();
			if (hasDuplicateNames) {
				operationType.append(duplicateNameWarning.toString());
			}

			operationType.append((copyMode) ? tipPrefix : "确定要移动文件");
			operationType.append("到目录").append(currentItem.getFileName()).append("下吗？");
			ConfirmDialog.open(mActivity, operationType.toString(), new FullScreenDialog.onResultListener() {

				@SuppressLint("NewApi")
				@Override
				public void onResult(boolean ok) {
					if (ok) {
						// File paste sums getFileSize for each item, then passes every absolute
						// source path together with the destination. Copy uses mode 1 and move
						// uses mode 3, and both go through request code 18.
						long needSpace = clipboardFiles.stream()
								.mapToLong((fileItem -> FileSettings.getFileSize(fileItem.getFile()))).sum();
						File destDir = currentItem.getFile();
						long usableSpace = destDir.getUsableSpace();
						if (usableSpace < needSpace) {
							SpeakManager.getInstance().speakPriorityDefault("存储空间不足，不能移动或复制");
							return;
						}
						Intent intent = new Intent(mActivity, FileOperateProgress.class);
						String[] sourcePaths = new String[clipboardFiles.size()];
						for (int i = 0; i < clipboardFiles.size(); i++) {
							sourcePaths[i] = clipboardFiles.get(i).getFile().getAbsolutePath();
						}

						intent.putExtra("SFilePath", sourcePaths);
						intent.putExtra("DFilePath", currentItem.getFile().getPath());
						intent.putExtra("FileSize", needSpace);
						intent.putExtra("copy_mode", copyMode ? 1 : 3);
						mActivity.startActivityForResult(intent, 18);
					}
				}
			});
		}
	}

	/**
	 * The instanceof test also fails for a null parentLevel, which covers quick-access pages. If
	 * the parent list handles the selected items, the activity is told to step back with the value
	 * 2. Otherwise only this menu is closed.
	 */
	private void returnToParentLevel() {
		if (parentLevel instanceof FileListBaseModel) {
			FileListBaseModel listLevel = parentLevel;
			if (listLevel.processSelectedItems(selectedItems)) {
				mActivity.notifyBackToPreviousLevel(mActivity, 2);
				return;
			}
		}

		mActivity.back();
	}

	private void goBack() {
		mActivity.back();
	}

	/**
	 * Sends the file path to a service in another package with the effectTheme command, with no
	 * confirmation. The static applyEffectThemeFile does the same after a dialog.
	 */
	private void applyEffectTheme(File path) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));
		intent.putExtra("ExtraCommand", "effectTheme");
		intent.putExtra("filePath", path.getAbsolutePath());
		mActivity.startService(intent);
	}

	/**
	 * These two fields are saved by checkWriteSettings so that onActivityResult can retry the same
	 * ringtone call after the permission screen returns.
	 */
	private int ringtoneType;
	private boolean simRingtone;

	/**
	 * When the device supports the system-operation broadcast, the path is sent with slotId 1 and
	 * no permission is needed. Otherwise write-settings permission is required and type 8 is used.
	 * The menu closes in both cases, except when the permission dialog returns early.
	 */
	private void setRingtoneSim2() {
		if (DeviceInfo2.supportsSystemOperation()) {
			Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
			intent.putExtra("so", "setActualRingtoneUriBySubId");
			intent.putExtra("slotId", 1);
			intent.putExtra("path", currentItem.getFile().getAbsolutePath());
			mActivity.sendBroadcast(intent);
		}
		else {
			if(checkWriteSettings(8, false)) return;
			DeviceInfo2.setRingtone(mActivity, currentItem.getFile().getAbsolutePath(), 8, false);
		}

		mActivity.back();
	}

	/**
	 * Same flow as setRingtoneSim2, with slot 0 and type 1.
	 */
	private void setRingtoneSim1() {
		if (DeviceInfo2.supportsSystemOperation()) {
			Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
			intent.putExtra("so", "setActualRingtoneUriBySubId");
			intent.putExtra("slotId", 0);
			intent.putExtra("path", currentItem.getFile().getAbsolutePath());
			mActivity.sendBroadcast(intent);
		} else {
			if(checkWriteSettings(1, false)) return;
			DeviceInfo2.setRingtone(mActivity, currentItem.getFile().getAbsolutePath(), 1, false);
		}

		mActivity.back();
	}

	/**
	 * SMS tone: there is no broadcast path, so write-settings permission is always checked. The
	 * call uses type 2 with the flag set to true.
	 */
	private void setSmsRingtone() {
		if(checkWriteSettings(2, true)) return;
		DeviceInfo2.setRingtone(mActivity, currentItem.getFile().getAbsolutePath(), 2, true);
		mActivity.back();
	}

	/**
	 * Returns true when the caller must stop because permission is missing. The arguments are
	 * stored before the check, so a later grant through the dialog and request code 30 reuses
	 * them.
	 */
	private boolean checkWriteSettings(int ringtoneType, boolean simRingtone) {
		this.ringtoneType = ringtoneType;
		this.simRingtone = simRingtone;
		if(!Settings.System.canWrite(mActivity)) {
			String prompt = "检测到未正确配置修改系统设置权限。您需要允许晨星工具箱修改系统设置。";
			ConfirmDialog.open(mActivity, prompt, "去设置", (yes) -> FileOperationPage.this.openWriteSettings(yes));
			return true;
		}
		return false;
	}

	/**
	 * Only the last extension is removed for the name shown in the prompt. Example:
	 * "photos.tar.gz" gives "photos.tar". That name appears only in the prompt text. .rar archives
	 * use mode 0 and all others use mode 1. The last argument is 2, where decompressFile passes 1.
	 */
	private void decompressTo() {
		String fileName = currentItem.getFileName();
		int extIndex = fileName.lastIndexOf(".");
		if (extIndex != -1) {
			fileName = fileName.substring(0, extIndex);
		}

		String dirName = fileName;
		ConfirmDialog.open(mActivity, "确定要解压文件" + currentItem.getFileName() + "到目录" + dirName + "吗", new FullScreenDialog.onResultListener() {

			@Override
			public void onResult(boolean ok) {
				if (ok) {
					if (currentItem.getFileName().endsWith(".rar")) {
						DecompressionProgress.prepare(null, currentItem.getFile(), null, 0, 2);
					}
					else {
						DecompressionProgress.prepare(null, currentItem.getFile(), null, 1, 2);
					}

					Intent intent = new Intent(mActivity, DecompressionProgress.class);
					mActivity.startActivityForResult(intent, 18);
				}
			}
		});
	}

	/**
	 * The new directory is created inside currentItem. An existing name is refused, a false result
	 * from mkdirsCompat is reported as a write failure, and exceptions go to showError. The menu
	 * closes in every case once input is given.
	 */
	private void makeDirectory() {
		InputDialog.openInput(this, mActivity.getString(R.string.input_makedir_name), null, InputType.TYPE_CLASS_TEXT,
				InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

					@Override
					public void onInput(String content) {
						File file = currentItem.getFile();
						File newFile = new File(file, content);
						if (newFile.exists()) {
							SpeakManager.getInstance().speakPriorityDefault("目录名已存在，请重新操作！");
						} else {
							try {
								if (FileSettings.mkdirsCompat(mActivity, newFile)) {
									MediaFileScanner.scanFilesNormal(mActivity, newFile);
									SpeakManager.getInstance().speakPriorityDefault("目录" + newFile.getName() + "创建成功！");
								} else {
									SpeakManager.getInstance().speakPriorityDefault("目录创建失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
								}
							} catch (Exception e) {
								FileSettings.showError("目录创建失败", file.getPath(), e);
							}
						}
						mActivity.back();
					}

				});
	}

	@SuppressLint("NewApi")
	private void convertAudioToText(File currentFile) {
		long duration = 0;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(currentFile.getAbsolutePath());

			int trackIndex = -1;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("audio")) {
					trackIndex = i;
					break;
				}
			}

			if (trackIndex >= 0) {
				MediaFormat format = extractor.getTrackFormat(trackIndex);
				duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}

		// Accepted range is 10,000 ms to 18,000,000 ms inclusive. Example: a 3-minute track of
		// 180,000,000 µs becomes 180,000 ms and passes. A 5 s clip becomes 5,000 ms and is
		// refused.
		if (duration < 10 * 1000 || duration > 5 * 60 * 60 * 1000) {
			Fusion.syncTTS("请选择时长不大于5小时，不小于10秒的音频文件");
			return;
		}

		// The target activity is named with this app's package, taken from the context. It
		// receives parallel arrays of one path and one duration.
		Intent intent = new Intent();
		intent.setClassName(mActivity, "com.elvator.audiototext.AudioToTextActivity");
		String[] paths = {currentFile.getAbsolutePath()};
		long[] durations = {duration};
		intent.putExtra("paths", paths);
		intent.putExtra("durations", durations);
		mActivity.startActivity(intent);
	}

	/**
	 * A single file gets its own name as the default, with the extension removed unless
	 * AllowChangeFileSuffix is set. A multi-selection gets no default. Example: "report.docx"
	 * suggests "report", and the archive becomes "report.zip".
	 */
	private void compressFile() {
		String fileName = null;
		if (!multiSelect) {
			fileName = currentItem.getFileName();
			if (!Config.getInstance().GBool("AllowChangeFileSuffix", false) && currentItem.getFile().isFile() && fileName.lastIndexOf(".") != -1) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
		}

		InputDialog.openInput(this, mActivity.getString(R.string.input_decompression_filename), fileName, InputType.TYPE_CLASS_TEXT,
				InputDialog.DefaultValidator, new InputDialog.IInputHandler() {

					@Override
					public void onInput(String content) {
						// Collects the files to go into the archive. The .zip file is created in
						// currentItem's parent directory. If it already exists, the input is
						// rejected and nothing starts. Mode 2 with last argument 0 starts the job.
						List<File> fileToDecompress = new ArrayList<>();
						String parentDir = currentItem.getFile().getParent();
						if (multiSelect) {
							for (FileItem fileItem : selectedItems) {
								fileToDecompress.add(fileItem.getFile());
							}
						} else {
							fileToDecompress.add(currentItem.getFile());
						}

						String newFileName = content + ".zip";
						File f = new File(parentDir, newFileName);
						if (f.exists()) {
							SpeakManager.getInstance().speakPriorityDefault("文件" + newFileName + "已存在,请重新输入文件名压缩");
							return;
						}

						DecompressionProgress.prepare(fileToDecompress, null, f, 2, 0);

						Intent intent = new Intent(mActivity, DecompressionProgress.class);
						mActivity.startActivityForResult(intent, 18);
					}

				});
	}

	/**
	 * Extracts next to the archive, using whatever request code the caller passes. Inside this
	 * page that code is 18. .rar uses mode 0 and anything else mode 1, with last argument 1.
	 */
	public static void decompressFile(CommonListActivity activity, FileItem fileItem, int requestCode) {
		String tip = "确定要解压文件" + fileItem.getFileName() + "到文件所在目录吗？";
		ConfirmDialog.open(activity, tip, new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean ok) {
				if (ok) {
					String fileName = fileItem.getFileName();
					if (fileName.endsWith(".rar")) {
						DecompressionProgress.prepare(null, fileItem.getFile(), null, 0, 1);
					}
					else {
						DecompressionProgress.prepare(null, fileItem.getFile(), null, 1, 1);
					}

					Intent intent = new Intent(activity, DecompressionProgress.class);
					activity.startActivityForResult(intent, requestCode);
				}
			}
		});
	}

	/**
	 * Requires the companion package at version code 4231 or later. The image path is passed to
	 * its service with the imageOcr command. An older or missing package gets a spoken upgrade
	 * prompt instead.
	 */
	private void imageOcr(File file) {
		if (Util2.getVersionCode(mActivity, "com.elvator.phoneapp") >= 4231) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));
			intent.putExtra("ExtraCommand", "imageOcr");
			intent.putExtra("filePath", file.getAbsolutePath());
			mActivity.startService(intent);
		} else {
			SpeakManager.getInstance().speakDefault("请升级晨星安卓到最新版后再试！");
		}
	}

	/**
	 * Same service call with the imageDesc command, gated on version code 7779.
	 */
	private void imageDesc(File file) {
		if (Util2.getVersionCode(mActivity, "com.elvator.phoneapp") >= 7779) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));
			intent.putExtra("ExtraCommand", "imageDesc");
			intent.putExtra("filePath", file.getAbsolutePath());
			mActivity.startService(intent);
		} else {
			SpeakManager.getInstance().speakDefault("请升级晨星安卓到最新版后再试！");
		}
	}

	/**
	 * Starts an activity in the companion package instead of its service, gated on the same
	 * version code 7779.
	 */
	private void imageRecognition(File file) {
		if (Util2.getVersionCode(mActivity, "com.elvator.phoneapp") >= 7779) {
			Intent intent = new Intent();
			intent.setClassName("com.elvator.phoneapp", "com.elvator.settings.subsettings.ImageDetailRecognitionActivity");
			intent.putExtra("filePath", file.getAbsolutePath());
			mActivity.startActivity(intent);
		} else {
			SpeakManager.getInstance().speakDefault("请升级晨星安卓到最新版后再试！");
		}
	}

	@SuppressLint("NewApi")
	private File renameFileTo(File file, String newFileName) {
		String parentFilePath = file.getParent() + "/";
		String newFilePath = null;
		if (file.isFile() && !Config.getInstance().GBool("AllowChangeFileSuffix", Boolean.FALSE)) {
			String fileName = file.getName();

			int lastDotIndex = fileName.lastIndexOf(".");
			if (lastDotIndex > 0) {
				newFilePath = parentFilePath + newFileName + fileName.substring(lastDotIndex, fileName.length());
			} else {
				newFilePath = parentFilePath + newFileName;
			}
		} else {
			newFilePath = parentFilePath + newFileName;
		}

		File newFile = new File(newFilePath);
		if (newFile.exists()) {
			SpeakManager.getInstance().speakPriorityDefault("重命名失败，文件或文件夹重名");
			return null;
		}

		// After a successful rename, MediaStore rows for photos and videos are updated in place.
		// If no row is updated, or the type is anything else, the old and new paths are both
		// rescanned.
		boolean success = FileSettings.rename(file, newFilePath);
		if (success) {
			int res = 0;
			FileType type = FileType.getFileType(file);
			if (type == FileType.PHOTO) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
				res = mActivity.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
						MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() });
			} else if (type == FileType.VIDEO) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
				res = mActivity.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
						MediaStore.Video.Media.DATA + "=?", new String[] { file.getAbsolutePath() });
			}

			if (res <= 0) {
				MediaFileScanner.scanFilesNormal(mActivity, file, newFile);
			}

			SpeakManager.getInstance().speakPriorityDefault("重命名成功！");
			return newFile;
		}

		SpeakManager.getInstance().speakPriorityDefault("重命名失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
		return null;
	}

	/**
	 * USB files are copied first, and the method runs again on the copy. The remaining steps list
	 * every activity that can view the file. Picking one saves it as the default for the
	 * extension, opens the file, and steps the activity back with 2.
	 */
	private void openWithChooser(File file) {
		if (StorageWatcher.isOnUsb(file)) {
			CopyFileDialog.startCopy(mActivity, file, new CopyFileDialog.CopySuccessListener() {
				@Override
				public void onSuccess(File copiedFile) {
					openWithChooser(copiedFile);
				}
			});
			return;
		}
		Uri path = SafUtils.getFileUri(mActivity, file);

		Intent intent = new Intent("android.intent.action.VIEW");
		int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
		intent.addFlags(flag);
		intent.setDataAndType(path, currentItem.getMime());
		intent.putExtra("url", file.getAbsolutePath());
		intent.putExtra("title", file.getName());
		intent.putExtra("isLocal", true);

		final PackageManager pm = mActivity.getPackageManager();
		final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		if (apps != null && !apps.isEmpty()) {
			mActivity.enter(new CommonListFragment(mActivity) {

				@Override
				public void fillListView(List<BaseItem2> list) {
					for (int i = 0; i < apps.size(); i++) {
						final ResolveInfo app = apps.get(i);
						final String packageName = app.activityInfo.packageName;
						final String className = app.activityInfo.name;
						final String appName = app.loadLabel(pm).toString();
						final Drawable icon = app.activityInfo.loadIcon(pm);
						list.add(new AppListItem(appName, icon, packageName, className));
					}
				}

				@Override
				public String getPromptText() {
					return "打开方式选择界面";
				}

				@Override
				public void onDataItemClicked(BaseItem2 itemData) {
					final AppListItem appListItem = (AppListItem) itemData;
					PreferenceManager.getDefaultSharedPreferences(mActivity)
						.edit()
						.putString(getOpenWithKey(file),
							appListItem.getPackageName() + "," + appListItem.getClassName())
						.commit();
					tryOpenWithComponent(mActivity, appListItem.getComponentName(), file);
					mActivity.notifyBackToPreviousLevel(mActivity, 2);
				}

			});
		} else {
			SpeakManager.getInstance().speakDefault("没有可打开的应用");
		}
	}

	/**
	 * A null component sends an implicit VIEW intent. Any exception, including no matching
	 * activity, returns false, so openFile can fall through to its type-based handling.
	 */
	public static boolean tryOpenWithComponent(Activity activity, ComponentName componentName, File file) {
		try {
			Uri path = SafUtils.getFileUri(activity, file);

			Intent intent = new Intent("android.intent.action.VIEW");
			if (componentName != null) {
				intent.setComponent(componentName);
			}
			int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
			intent.addFlags(flag);

			intent.setDataAndType(path, FileItem.getMimeType(file));

			intent.putExtra("url", file.getAbsolutePath());
			intent.putExtra("title", file.getName());
			intent.putExtra("isLocal", true);
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * The greedy pattern splits at the last comma. Example: "a.b,a.b.C" gives package "a.b" and
	 * class "a.b.C". A missing, empty or comma-free value returns null.
	 */
	public static ComponentName getOpenWithComponent(Activity activity, File file) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String key = getOpenWithKey(file);

		String openWithStr = prefs.getString(key, null);
		ComponentName openWithComp = null;
		if (!TextUtils.isEmpty(openWithStr)) {
			Pattern pattern = Pattern.compile("^(.+),(.+)$");
			Matcher matcher = pattern.matcher(openWithStr);
			if (matcher.matches()) {
				final String packageName = matcher.group(1);
				final String className = matcher.group(2);
				openWithComp = new ComponentName(packageName, className);
			}
		}

		return openWithComp;
	}

	/**
	 * The key depends only on the extension, which is case-sensitive. Example: "x.PDF" gives
	 * "open_with_PDF". With no dot, lastIndexOf returns -1, so the whole name is used.
	 */
	private static String getOpenWithKey(File file) {
		final String name = file.getName();
		String postfix = name.substring(name.lastIndexOf(".") + 1);
		return "open_with_" + postfix;
	}

	/**
	 * Logs diagnostic details for a share. A failed type or display-name lookup is recorded as
	 * "exception:" plus the error, not thrown. The cursor is closed in finally.
	 */
	private void logSendFile(File file, Uri path, String mime) {
		String uriType = "exception:";
		try {
			uriType = mActivity.getContentResolver().getType(path);
		} catch (Exception e) {
			uriType += e;
		}

		String uriDisplayName = null;
		Cursor cursor = null;
		try {
			cursor = mActivity.getContentResolver().query(path,
					new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				uriDisplayName = cursor.getString(0);
			}
		} catch (Exception e) {
			uriDisplayName = "exception:" + e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		String fileName = file.getName();
		Log.e("Util_", "[sendFile]"
				+ " path=" + file.getAbsolutePath() + ", name=" + fileName + ", isFile=" + file.isFile() + ", length=" + file.length()
				+ ", mimeByExtension=" + getMimeType(file) + ", fileListItemMIME=" + currentItem.getMime()
				+ ", uri=" + path
				+ ", uriType=" + uriType + ", uriDisplayName=" + uriDisplayName
				+ ", intentType=" + mime);
	}

	/**
	 * Looks up the lower-cased extension. Returns null when there is no dot or the name ends with
	 * one.
	 */
	private static String getMimeType(File file) {
		String name = file.getName();
		final int extIndex = name.lastIndexOf(".");
		if (extIndex >= 0 && extIndex != name.length() - 1) {
			String extension = name.substring(extIndex + 1).toLowerCase(Locale.ENGLISH);
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return null;
	}
	private void shareFile(File file) {
		if (StorageWatcher.isOnUsb(file)) {
			CopyFileDialog.startCopy(mActivity, file, new CopyFileDialog.CopySuccessListener() {
				@Override
				public void onSuccess(File copiedFile) {
					shareFile(copiedFile);
				}
			});
			return;
		}

		Uri path = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);

		String mime = getMimeType(file);
		if (mime == null || !mime.startsWith("video/")) {
			mime = "*/*";
		}

		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType(mime);
		intent.putExtra("android.intent.extra.STREAM", path);
		intent.setClipData(ClipData.newUri(mActivity.getContentResolver(), file.getName(), path));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		logSendFile(file, path, mime);
		try {
			if (DeviceInfo2.getDeviceModel().equals("GiONEE_W900_GiONEE")) {
				mActivity.startActivity(intent);
			} else {
				mActivity.startActivity(Intent.createChooser(intent, "Share"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries in this order: folder navigation, copying off USB, the saved open-with choice,
	 * type-specific viewers, and finally a generic VIEW intent.
	 */
	public static void openFile(CommonListActivity activity, FileItem fileItem) {
		File file = fileItem.getFile();
		FileType type = fileItem.getFileType();
		if (type == FileType.FOLDER) {
			if (SafUtils.needsSafAccess(fileItem.getFile())) {
				// From SDK 33 on, the exact Android/data path opens as a normal directory level.
				// Other protected folders use a persisted SAF tree when one exists. Otherwise a
				// tree request is opened with request code 20.
				if (android.os.Build.VERSION.SDK_INT >= 33
						&& TextUtils.equals(file.getAbsolutePath(), "/storage/emulated/0/Android/data")) {
					activity.enter(new DirFragment(activity, fileItem));
					return;
				}
				if (SafUtils.hasPersistedPermission(activity, file)) {
					DocumentFile fileEntry = DocumentFile.fromTreeUri(activity, Uri.parse(SafUtils.toSafUri(file.getAbsolutePath())));
					FileListItem2 fileListItem2 = new FileListItem2(fileEntry);
					activity.enter(new FileListModel(activity, fileListItem2));
				} else {
					SafUtils.openSafTree(activity, file, 20);
				}
			} else {
				activity.enter(new DirFragment(activity, fileItem));
			}
			return;
		}

		if (StorageWatcher.isOnUsb(file)) {
			CopyFileDialog.startCopy(activity, file, new CopyFileDialog.CopySuccessListener() {
				@Override
				public void onSuccess(File copiedFile) {
					openFile(activity, new FileItem(copiedFile));
				}
			});
			return;
		}

		//最高优先级，按照已选择的默认打开方式打开
		{
			// The saved open-with choice takes priority. If it is absent or fails to launch, type
			// handling continues below.
			ComponentName openWithComp = getOpenWithComponent(activity, file);
			if (openWithComp != null && tryOpenWithComponent(activity, openWithComp, file)) {
				return;
			}
		}

		switch (type) {
		// txt, doc, docx and pdf open in this app's reader, or in another package when extra mode
		// is on. epub opens only outside extra mode, so in extra mode it reaches the unsupported
		// message. The return after this block keeps BOOK out of the generic fallback.
		case BOOK: {
			String name = fileItem.getFileName().toLowerCase(Locale.ENGLISH);
			if (name.endsWith(".txt") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".pdf")) {
				if (!ExtraModeChecker.isExtraMode()) {
					ComponentName cn = new ComponentName(activity.getPackageName(), "com.elvator.book.BookContentRead");
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.putExtra("BookPathName", file.getAbsolutePath());
					intent.putExtra("StartFrom", 0);
					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivity(intent);
				} else {
					try {
						ComponentName cn = new ComponentName("com.elvator.musicbook", "com.elvator.book.BookContentRead");
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.putExtra("BookPathName", file.getAbsolutePath());
						intent.putExtra("StartFrom", 0);
						intent.setComponent(cn);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						SpeakManager.getInstance()
								.speakPriorityDefault("您尚未安装听书机, 请从晨星市场上免费下载安装");
					}
				}

				return;
			} else if (name.endsWith(".epub")) {
				if (!ExtraModeChecker.isExtraMode()) {
					ComponentName cn = new ComponentName(activity.getPackageName(), "com.elvator.book.BookContentRead");
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.putExtra("BookPathName", file.getAbsolutePath());
					intent.putExtra("StartFrom", 0);
					intent.setComponent(cn);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
					return;
				}
			}

			SpeakManager.getInstance().speakDefault("不支持打开该文件格式，请点击打开方式选择");
		}
			return;
		case AUDIO_MUSIC:
		case AUDIO_RECORD:
			// Outside extra mode the file plays in this app's player. Otherwise it goes to another
			// package, and any failure there is spoken as not installed.
			if (!ExtraModeChecker.isExtraMode()) {
				ComponentName cn = new ComponentName(activity.getPackageName(), "com.elvator.music.MusicPlayUI");
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.putExtra("MusicPathName", file.getPath());
				intent.setComponent(cn);
				intent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			} else {
				try {
					ComponentName cn = new ComponentName("com.elvator.musicbook", "com.elvator.music.MusicPlayUI");
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.putExtra("MusicPathName", file.getPath());
					intent.setComponent(cn);
					intent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				} catch (Exception e) {
					SpeakManager.getInstance().speakPriorityDefault("您尚未安装听书机, 请从晨星市场上免费下载安装");
				}
			}
			return;
		case PHOTO:
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
				String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				intent.setDataAndType(SafUtils.getFileUri(activity, file), mime);
				intent.setPackage("com.elvator.rmbread");
				intent.putExtra("url", file.getAbsolutePath());
				intent.putExtra("title", file.getName());
				intent.putExtra("isLocal", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			} catch (Exception e) {
				try {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
					intent.addFlags(flag);
					intent.setDataAndType(SafUtils.getFileUri(activity, file), "image/*");
					activity.startActivity(intent);
				} catch (Exception e1) {
					SpeakManager.getInstance().speakPriorityDefault("您的系统中尚未安装图片软件, 请从市场上下载安装");
				}
			}
			return;
		// If the targeted viewer fails, the break skips the cases below and the generic fallback
		// tries again. PHOTO never reaches the fallback.
		case VIDEO:
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
				String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				intent.setDataAndType(SafUtils.getFileUri(activity, file), mime);
				intent.setPackage("com.elvator.rmbread");
				intent.putExtra("url", file.getAbsolutePath());
				intent.putExtra("title", file.getName());
				intent.putExtra("isLocal", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
				return;
			} catch (Exception e) {
				break;
			}
		// The theme is imported only after the user confirms. The actual import runs in
		// applyEffectThemeFile.
		case EFFECT_THEME:
			String tip = "确定要将" + file.getName() + "音效主题包导入主题模式吗？";
			ConfirmDialog.open(activity, tip, (yes) -> applyEffectThemeFile(file, activity, yes));
			return;
		case APK:
			DeviceInfo2.installApk(activity, file);
			return;
		}

		// Reached by types not handled above and by a failed VIDEO launch. A missing MIME type
		// becomes application/octet-stream, so some app can still be offered.
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (TextUtils.isEmpty(mime)) {
				mime = "application/octet-stream";
			}
			intent.setDataAndType(SafUtils.getFileUri(activity, file), mime);
			intent.putExtra("url", file.getAbsolutePath());
			intent.putExtra("title", file.getName());
			intent.putExtra("isLocal", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception e) {
			SpeakManager.getInstance().speakDefault("尚未找到打开此类文件的应用程序,您可以尝试在晨星市场上查找并下载安装所需的应用程序。");
		}
	}

	/**
	 * USB files are copied first. The VIEW intent is limited to one package and uses currentItem's
	 * MIME type. Failures are only printed.
	 */
	private void openInEditor(File file) {
		if (StorageWatcher.isOnUsb(file)) {
			CopyFileDialog.startCopy(mActivity, file, new CopyFileDialog.CopySuccessListener() {
				@Override
				public void onSuccess(File copiedFile) {
					openInEditor(copiedFile);
				}
			});
			return;
		}

		try {
			Uri path = SafUtils.getFileUri(mActivity, file);

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setPackage("com.elvator.phoneapp");
			intent.setDataAndType(path, currentItem.getMime());
			intent.putExtra("url", file.getAbsolutePath());
			intent.putExtra("title", file.getName());
			intent.putExtra("isLocal", true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Callback for the theme dialog: the service is started only when the user confirmed.
	 */
	private static void applyEffectThemeFile(File path, CommonListActivity activity, boolean yes) {
		if (yes) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.elvator.phoneapp", "com.elvator.phoneapp.SpeakServiceForApp"));
			intent.putExtra("ExtraCommand", "effectTheme");
			intent.putExtra("filePath", path.getAbsolutePath());
			activity.startService(intent);
		}
	}

	/**
	 * USB files are copied first. The path goes to a fixed notepad activity, and a missing
	 * activity is reported by speech.
	 */
	private void openInNotepad(File file) {
		if (StorageWatcher.isOnUsb(file)) {
			CopyFileDialog.startCopy(mActivity, file, new CopyFileDialog.CopySuccessListener() {
				@Override
				public void onSuccess(File copiedFile) {
					openInNotepad(copiedFile);
				}
			});
			return;
		}

		try {
			ComponentName cn = new ComponentName("com.elvator.notepad", "com.elvator.notepad.Notepad");
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.putExtra("BookPathName", file.getPath());
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SpeakManager.getInstance().speakPriorityDefault("您尚未安装最新版晨星记事, 请从晨星市场上免费下载安装");
		}
	}

	/**
	 * The prompt wording depends on whether the target is a multi-selection, a directory or a
	 * single file. Deletion runs as mode 3 under request code 18.
	 */
	private void confirmDelete() {
		String tip;
		if (multiSelect) {
			tip = "确定要删除所有选中文件吗？";
		} else {
			if (currentItem.getFile().isDirectory()) {
				tip = "确定要删除目录" + currentItem.getFileName() + "和该目录下的所有文件吗？";
			} else {
				tip = "确定要删除文件" + currentItem.getFileName() + "吗？";
			}
		}
		ConfirmDialog.open(mActivity, tip, new FullScreenDialog.onResultListener() {

			@Override
			public void onResult(boolean ok) {
				if (ok) {
					List<File> fileToDelete = new ArrayList<>();
					if (multiSelect) {
						for (FileItem fileItem : selectedItems) {
							fileToDelete.add(fileItem.getFile());
						}
					} else {
						fileToDelete.add(currentItem.getFile());
					}

					DecompressionProgress.prepare(fileToDelete, null, null, 3, 0);
					Intent intent = new Intent(mActivity, DecompressionProgress.class);
					mActivity.startActivityForResult(intent, 18);
				}
			}
		});
	}

	/**
	 * The input starts as the name without its extension, unless AllowChangeFileSuffix is set or
	 * the item is a directory. If the text is unchanged, nothing is renamed and the menu stays
	 * open. A successful rename points currentItem at the new file. Input type 1 is
	 * InputType.TYPE_CLASS_TEXT.
	 */
	private void renameFile() {
		final String fileName = currentItem.getFileName();
		String textToModify = null;
		if (!Config.getInstance().GBool("AllowChangeFileSuffix", Boolean.FALSE) && currentItem.getFile().isFile() && fileName.lastIndexOf(".") != -1) {
			textToModify = fileName.substring(0, fileName.lastIndexOf("."));
		} else {
			textToModify = fileName;
		}

		final String toModify = textToModify;
		InputDialog.openInput(this, mActivity.getString(R.string.input_newfile_name), textToModify,
				1, InputDialog.DefaultValidator,
				new InputDialog.IInputHandler() {
					@Override
					public void onInput(String content) {
						if (!TextUtils.equals(content, toModify)) {
							File oldFile = currentItem.getFile();
							File newFile = renameFileTo(oldFile, content);
							if(newFile != null) {
								currentItem.setFile(newFile);
							}
							mActivity.back();
						}
					}
				});
	}

	private void confirmRemoveQuickAccess() {
		ConfirmDialog.open(mActivity, "确定要移除该快捷访问吗", yes -> FileOperationPage.this.onRemoveQuickAccessConfirmed(yes));
	}
	/**
	 * Every item in selectedItems is deleted, whatever multiSelect says, through mode 3 and
	 * request code 18.
	 */
	private void confirmRemoveAllApps() {
		ConfirmDialog.open(mActivity, "您确定要删除所有安装包吗？", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean ok) {
				if (ok) {
					List<File> fileToDelete = new ArrayList<>();
					for (FileItem fileItem : selectedItems) {
						fileToDelete.add(fileItem.getFile());
					}
					DecompressionProgress.prepare(fileToDelete, null, null, 3, 0);
					Intent intent = new Intent(mActivity, DecompressionProgress.class);
					mActivity.startActivityForResult(intent, 18);
				}
			}
		});
	}

	/**
	 * Runs after the confirm dialog. Nothing changes unless the user agreed.
	 */
	private void onRemoveQuickAccessConfirmed(boolean res) {
		if (res) {
			FileSettings.removeQuickAccess(quickAccess);
			SpeakManager.getInstance().speakPriorityDefault("移除成功");
			mActivity.back();
		}
	}

	/**
	 * An empty remark falls back to the item's file name before the entry is stored.
	 */
	private void addQuickAccess(String remark) {
		String actualRemark = TextUtils.isEmpty(remark) ? currentItem.getFileName() : remark;
		FileSettings.addQuickAccess(actualRemark, currentItem.getFile());
		SpeakManager.getInstance().speakPriorityDefault("添加成功");
		mActivity.back();
	}

	/**
	 * The remark is stored exactly as typed, even when empty, and saved at once. The page stays
	 * open.
	 */
	private void setQuickAccessRemark(String remark) {
		quickAccess.setRemark(remark);
		FileSettings.saveQuickAccess();
		SpeakManager.getInstance().speakPriorityDefault("快速备注成功");
	}

	/**
	 * Fills the quick-access clipboard and empties the file clipboard, so the next paste takes the
	 * quick-access branch of pasteFiles.
	 */
	public static void setClipboard(boolean copy, List<FileListItem2> fileListItems) {
		copyMode = copy;
		clipboardFiles.clear();
		clipboardQuickAccess.clear();
		clipboardQuickAccess.addAll(fileListItems);
	}

	/**
	 * Returns the static list itself, so changes made by callers affect later pastes.
	 */
	public static List<FileListItem2> getClipboardQuickAccess() {
		return clipboardQuickAccess;
	}

	/**
	 * Opens the write-settings page for this package with request code 30. onActivityResult checks
	 * the permission again when it returns. Launch failures are ignored.
	 */
	private void openWriteSettings(boolean yes) {
		try {
			if(yes) {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
				mActivity.startActivityForResult(intent, 30);
			}
		} catch (Exception ignored) {
		}
	}
}

/*
 * Lets the user browse storage volumes folder by folder and save one folder as the "filepath"
 * setting. onCreate collects the storage roots that exist and enters the first level, which
 * storageLevelItems builds. Clicking any entry records its path in selectedPath and enters the
 * options level. "Open" calls listFolders, which fills folderItems and enters a level whose
 * preparer, folderListBuilder, moves those items into mItemList, while "set path" probes the
 * folder and saves it. Going back sets needsReload, so a folder level that is returned to rebuilds
 * its listing from selectedPath.
 */
package com.elvator.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import storage.ExtraModeChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorer extends ListTouchFormActivity {

	/**
	 * onCreate fills this from index 0 with only the roots that exist, so the first storageCount
	 * slots are set and the rest stay null.
	 */
	private File[] storageDirs = new File[16]; // 存在的存储卡目录
	/**
	 * Display names are matched to storageDirs by index, and that index also becomes the item id.
	 */
	private String[] storageNames = { "存储卡1", "存储卡2", "存储卡3" };
	private int storageCount; // 存在的存储卡数量

	/**
	 * Builds the top level: with two or more roots it lists each root whose total size is above 0
	 * MB, otherwise it lists only the first root.
	 */
	private ItemListPreparer storageLevelItems = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (hasMultipleStorage) {
				// 列出所有容量大于0的存储卡
				for (int i = 0; i < storageCount; ++i) {
					// This is total capacity, not free space; a root that reports 0 MB is left out
					// of the list.
					final long mb = getStorageMegabytes(storageDirs[i].getPath());
					if (mb > 0L) {
						mItemList.add(new CommandItem(i, storageNames[i],
								storageDirs[i].getPath()) {
							@Override
							protected String getSpeakString() {
								return "[n0]" + cmdStr + ",当前路径[n2]"
										+ cmdDes;
							}
						});
					}
				}
			} else if (storageDirs[0] != null || storageDirs[1] != null) {
				mItemList.add(new CommandItem(0, storageNames[0],
						storageDirs[0].getPath()) {
					@Override
					protected String getSpeakString() {
						return "[n0]" + cmdStr + ",当前路径[n2]" + cmdDes;
					}
				});
			}
		}
	};

	private String[] storagePaths; // 存储卡路径
	private boolean hasMultipleStorage; // 有多个存储卡

	private String selectedPath = null; // 当前选中路径

	private AdapterView.OnItemClickListener folderItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			CommandItem item = (CommandItem) mItemList.get(position);
			// The folder's full path is carried in cmdDes, and the options level reads it from
			// selectedPath.
			selectedPath = item.cmdDes;

			LevelInfo levelInfo = new LevelInfo(null, optionsItemClickListener,
					optionsLevelItems, optionsLevelItems);
			levelInfo.setStrings(getString(R.string.operate_level),
					getString(R.string.operate_level)
							+ ",该界面是对文件夹的操作，可以打开此文件夹或者设置此文件夹路径");
			notifyNewLevelEnter(FileExplorer.this, levelInfo);
		}
	};

	private ItemListPreparer optionsLevelItems = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(R.string.open_file,
					getString(R.string.open_file)));
			mItemList.add(new CommandItem(R.string.set_path,
					getString(R.string.set_path), selectedPath));
			// Clears the reload flag so that returning to an options level does not leave it set
			// for the next folder level entered.
			needsReload = false;
		}
	};

	private AdapterView.OnItemClickListener optionsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			CommandItem item = (CommandItem) mItemList.get(position);

			int cmdStrId = item.cmdStrId;
			if (cmdStrId == R.string.open_file) {
				listFolders(selectedPath);
			} else if (cmdStrId == R.string.set_path) {
				// Uses the path carried by the item, which was copied from selectedPath when the
				// options list was built.
				setStoragePath(item.cmdDes);
			}
		}
	};

	/**
	 * Handoff buffer between the two builders: listFolders fills it, and folderListBuilder drains
	 * it into mItemList and empties it.
	 */
	private List<CommandItem> folderItems = new ArrayList<>();
	ItemListPreparer folderListBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			// This is only true after a back press. selectedPath then holds the entry last clicked
			// inside the folder being returned to, so its parent is that folder. For example, with
			// selectedPath /sdcard/Music/Old the list is rebuilt for /sdcard/Music, and
			// selectedPath becomes /sdcard/Music.
			if (needsReload) {
				File tmpFile = new File(selectedPath);
				selectedPath = tmpFile.getParent();

				File[] files = new File(selectedPath).listFiles();

				if (files != null && files.length == 0) {
					Toast.makeText(getApplicationContext(), "无文件",
							Toast.LENGTH_SHORT).show();
				} else if (files != null) {
					List<File> listFiles = Arrays.asList(files);
					// Directories sort before files and ties sort by name; Arrays.asList is backed
					// by the array, so the order is written back into it.
					Collections.sort(listFiles, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							if (lhs.isDirectory() && rhs.isFile()) {
								return -1;
							} else if (lhs.isFile() && rhs.isDirectory()) {
								return 1;
							} else {
								return lhs.getName().compareTo(rhs.getName());
							}
						}
					});

					for (int ii = 0; ii < listFiles.size(); ++ii) {
						// listFiles returns null for anything that is not a readable directory, so
						// plain files and unreadable folders are skipped and only folders are
						// listed.
						if (new File(listFiles.get(ii).getPath()).listFiles() == null) {
							continue;
						}
						if (!listFiles.get(ii).isHidden()) {
							// The id is the index in the sorted array, so ids can skip numbers
							// where entries were filtered out.
							folderItems.add(new CommandItem(ii, listFiles
									.get(ii).getName(), listFiles.get(ii)
									.getPath()) {
								@Override
								protected String getSpeakString() {
									return "[n0]" + cmdStr + ",当前路径[n2]"
											+ cmdDes;
								}
							});
						}
					}
				}
			}

			mItemList.clear();
			mItemList.addAll(folderItems);
			folderItems.clear();
			needsReload = false;
		}
	};

	private boolean needsReload = false;

	@Override
	public void onBackPressed() {
		// Level 1 is the storage list, so pressing back there leaves the activity; any deeper
		// level steps back one level instead.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			needsReload = true;
			notifyBackToPreviousLevel(FileExplorer.this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageCount = 0;

		// If no storage paths are reported, the user is told by speech and the activity closes
		// before any level is entered.
		storagePaths = ExtraModeChecker.getStoragePaths(this, true);
		if (storagePaths == null) {
			SpeechManager.getInstance().speakPriorityDefault("未检测到SD卡");
			finish();
			return;
		}
		for (String storagePath : storagePaths) {
			File storageDir = new File(storagePath);
			if (storageDir.exists()) {
				storageDirs[storageCount++] = storageDir;
			}
		}
		// Chooses between the multi-root and single-root listings in storageLevelItems.
		hasMultipleStorage = storageCount >= 2;

		// 进入界面就进入选择目录界面
		LevelInfo levelInfo = new LevelInfo(null, folderItemClickListener,
				storageLevelItems, storageLevelItems);
		levelInfo.setStrings(getString(R.string.file_list),
				getString(R.string.file_list)
						+ ",该界面显示打开的文件夹下所有文件夹列表");
		notifyNewLevelEnter(FileExplorer.this, levelInfo);
	}

	/**
	 * 浏览文件夹
	 */
	private void listFolders(String destPath) {
		File[] listFiles = new File(destPath).listFiles();

		// An empty folder only shows a toast; folderItems then stays empty, so the else branch at
		// the end also speaks that there are no folders.
		if (listFiles != null && listFiles.length == 0) {
			Toast.makeText(getApplicationContext(), "无文件", Toast.LENGTH_SHORT)
					.show();
		} else if (listFiles != null) {
			List<File> listFile = Arrays.asList(listFiles);
			Collections.sort(listFile, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					if (lhs.isDirectory() && rhs.isFile()) {
						return -1;
					} else if (lhs.isFile() && rhs.isDirectory()) {
						return 1;
					} else {
						return lhs.getName().compareTo(rhs.getName());
					}
				}
			});

			for (int ii = 0; ii < listFile.size(); ++ii) {
				if (new File(listFile.get(ii).getPath()).listFiles() == null) {
					continue;
				}
				if (!listFile.get(ii).isHidden()) {
					folderItems.add(new CommandItem(ii, listFile.get(ii)
							.getName(), listFile.get(ii).getPath()) {
						@Override
						protected String getSpeakString() {
							return "[n0]" + cmdStr + ",当前路径[n2]" + cmdDes;
						}
					});
				}
			}
		}

		// A level is entered only when at least one visible subfolder was found, so the user never
		// lands on an empty folder list.
		if (folderItems.size() > 0) {
			LevelInfo levelInfo = new LevelInfo(null, folderItemClickListener,
					folderListBuilder, folderListBuilder);
			levelInfo.setStrings(getString(R.string.file_list),
					getString(R.string.file_list)
							+ ",该界面显示打开的文件夹下所有文件夹列表");
			notifyNewLevelEnter(FileExplorer.this, levelInfo);
		} else {
			SpeechManager.getInstance().speakPriorityDefault("此路径下没有文件夹");
		}
	}

	/**
	 * 设置自定义路径
	 */
	private void setStoragePath(String destPath) {
		StatFs stat = new StatFs(destPath);
		// Rejects the folder when fewer than 10 blocks are free, before any write is attempted.
		if (stat.getAvailableBlocks() < 10) {
			SpeechManager.getInstance().speakDefault("设置失败，存储卡剩余空间不足");
		} else {
			// Writability probe: a throwaway directory is created, after deleting any leftover
			// with the same name, and the path is accepted only if that directory then exists.
			File file = new File(destPath + File.separator + "filefortest");
			if (!file.exists()) {
				file.mkdirs();
			} else {
				file.delete();
				file.mkdirs();
			}
			if (file.exists()) {
				// The probe directory is removed before the path is saved to Config, persisted and
				// reported as RESULT_OK.
				file.delete();
				setResult(RESULT_OK, new Intent());
				Config.getInstance().PString("filepath", destPath);
				Config.getInstance().saveToFile();
				SpeechManager.getInstance().speakPriorityDefault("设置成功");
				finish();
			} else {
				SpeechManager.getInstance().speakDefault(
						"您的手机不支持外置存储卡，请使用内置存储卡");
			}
		}
	}

	public long getStorageMegabytes(String destPath) {
		File file = new File(destPath);
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getBlockCount();

		// Multiplies block size by block count and divides by 1024 twice. For example, 4096 ×
		// 2,000,000 = 8,192,000,000 bytes gives 7812 MB after integer division.
		return blockSize * blockCount / 1024 / 1024; // MB
	}
}

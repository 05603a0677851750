/*
 * Lets the user pick a download directory by walking from storage roots down through
 * subdirectories, with each step shown as a list level managed by MusicCommonListActivity.
 * onCreate gathers usable storage roots and enters the root level. Picking an entry records its
 * path in currentPath and pathHistory, then offers a level to open the directory or set it as the
 * default. Opening lists the cached subDirectories, and choosing set-path returns the path to the
 * caller and finishes. The listeners and loaders all share mItemList, currentPath, pathHistory and
 * subDirectories, so each loader relies on the click that ran before it.
 */
package com.elvator.music.downloadmanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import storage.ExtraModeChecker;

public class FileExplorer extends MusicCommonListActivity {
	private boolean hasMultipleRoots;
	/**
	 * Filled from index 0 upward by onCreate; rootCount tells how many slots hold a root.
	 */
	private File[] storageRoots = new File[16];
	/**
	 * Only three display names exist, which is why rootListLoader lists at most the first three
	 * roots.
	 */
	private String[] storageNames = new String[]{"存储卡1", "存储卡2", "存储卡3"};
	private int rootCount;
	/**
	 * Builds the root level: each entry shows a display name and carries the root's absolute path
	 * in cmdDes, which dirItemClickListener reads back.
	 */
	private ItemListPreparer rootListLoader = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (hasMultipleRoots) {
				for (int i = 0; i < rootCount; i++) {
					if(i < 3) {
						mItemList.add(new CommandItem(i,
								storageNames[i],
								storageRoots[i].getAbsolutePath()));
					}
				}
			} else if(storageRoots[0] != null || storageRoots[1] != null) {
				mItemList.add(new CommandItem(0, storageNames[0], storageRoots[0].getAbsolutePath()));
			}
		}
	};
	private String currentPath = null;
	private ArrayList<String> pathHistory = new ArrayList<String>();
	/**
	 * Shared by the root level and every directory level: the clicked entry's cmdDes becomes
	 * currentPath and is pushed onto pathHistory before the operation level is entered.
	 */
	private AdapterView.OnItemClickListener dirItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CommandItem mCI = (CommandItem) mItemList.get(position);
			currentPath = mCI.cmdDes;
			pathHistory.add(currentPath);
	    	LevelInfo currLevelInfo = new LevelInfo(null, mainItemClickListener, pathItemLoader, pathItemLoader);
	    	currLevelInfo.setStrings(getString(R.string.operate_level), getString(R.string.operate_level)
					+ ",包括打开和设为默认，选中并点击，打开进入下一级目录或设置当前目录为默认下载目录");
	    	notifyNewLevelEnter(FileExplorer.this, currLevelInfo);
		}
	};
	private List<File> subDirectories = null;	// 将要处理的子目录列表
	/**
	 * The open entry appears only when currentPath has visible subdirectories, while set-path
	 * always appears; for example, an empty folder yields only set-path.
	 */
	private ItemListPreparer pathItemLoader = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			File d = new File(currentPath);
			subDirectories = listSubDirectories(d);
			if(subDirectories != null && subDirectories.size() > 0) {
				mItemList.add(new CommandItem(R.string.open_file,
						getString(R.string.open_file)));
			}
			mItemList.add(new CommandItem(R.string.set_path, getString(R.string.set_path), currentPath));
		}
	};
	private AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommandItem mCI = (CommandItem) mItemList.get(position);
			int cmdStrId = mCI.cmdStrId;
			// The string resource id doubles as the command id for dispatch.
			if(cmdStrId == R.string.open_file) {
				ItemListPreparer openLoader = new ItemListPreparer() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						for (int i = 0; i < subDirectories.size(); i++) {
							mItemList.add(new CommandItem(i,
									subDirectories.get(i).getName(),
									subDirectories.get(i).getPath()));
						}
					}
				};
				// Drops the newest history entry and relists the previous one so currentPath
				// matches the level shown, e.g. history [/a, /a/b] becomes [/a] with currentPath
				// /a.
				ItemListPreparer backLoader = new ItemListPreparer() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						pathHistory.remove(pathHistory.size() - 1);
						currentPath = pathHistory.get(pathHistory.size() - 1);
						File d = new File(currentPath);
						subDirectories = listSubDirectories(d);
						for (int i = 0; i < subDirectories.size(); i++) {
							mItemList.add(new CommandItem(i,
									subDirectories.get(i).getName(),
									subDirectories.get(i).getPath()));
						}
					}
				};
				LevelInfo currLevelInfo = new LevelInfo(null, dirItemClickListener, openLoader, backLoader);
				currLevelInfo.setStrings(getString(R.string.file_list), getString(R.string.file_list)
						+ ",包括所有可选择的目录，选择您需要的目录设置");
		    	notifyNewLevelEnter(FileExplorer.this, currLevelInfo);
			} else if(cmdStrId == R.string.set_path) {
				finishWithPath(mCI.cmdDes);
			}
		}
	};

	/**
	 * Returns non-hidden subdirectories sorted by name with case-sensitive String.compareTo. It
	 * returns null when d is missing, is not a directory, cannot be listed, or has no
	 * subdirectories.
	 */
	private List<File> listSubDirectories(File d) {
		if (d.exists() && d.isDirectory()) {
			File[] dirs = d.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory() && !pathname.isHidden();
				}
			});
			
			if (dirs != null) {
				if (dirs.length > 0) {
					// Arrays.asList gives a fixed-size view of the array, which Collections.sort
					// can still reorder in place.
					List<File> files = Arrays.asList(dirs);
					Collections.sort(files, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					return files;
				}
			}
		}
		
		return null;
	}

	private void finishWithPath(String path) {
		final Intent intent = new Intent();
		// The chosen directory goes back to the calling activity under the "changePath" key.
		intent.putExtra("changePath", path);
		FileExplorer.this.setResult(RESULT_OK, intent);
		FileExplorer.this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Level 1 is the root list, so back leaves the activity there; deeper levels step back one
		// level within it.
		if(mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(FileExplorer.this);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootCount = 0;
		String[] roots = ExtraModeChecker.listStoragePaths(this, false);
		if (roots == null) {		// 存储卡缺失
			SpeechManager.getInstance().speakPriorityDefault(getString(R.string.no_sdcard));
			finish();
			return;
		}
		// 遍历可用的所有root
		for (String root : roots) {
			File rd = new File(root);
			if (rd.exists() && rd.getTotalSpace() > 0)	// 总空间大于0才添加
				storageRoots[rootCount++] = rd;
		}
		// 根据root个数的情况来决定是否要启用多root模式
		hasMultipleRoots = rootCount >= 2;
		// The root level uses rootListLoader both on entry and on return, so its list is rebuilt
		// from storageRoots each time.
		LevelInfo l0LevelInfo = new LevelInfo(null, dirItemClickListener, rootListLoader, rootListLoader);
		l0LevelInfo.setStrings(getString(R.string.file_list), getString(R.string.file_list)
				+ ",包括所有可选择的目录，选择您需要的目录设置");
		notifyNewLevelEnter(FileExplorer.this, l0LevelInfo);
	}
}

/*
 * Lets the user browse directories on the device's storage volumes level by level and hand one
 * back as the download path. onCreate collects the usable volume roots and enters a first level
 * that lists them. Picking a volume or a directory stores it in currentPath and pathHistory, and
 * the next level offers to open its visible subdirectories or to set it as the path. Each level's
 * loaders refill the shared mItemList from currentPath, currentFiles and pathHistory.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import storage.ExtraModeChecker;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadPathExplorer extends ListTouchFormActivity{
	/**
	 * Number of roots that onCreate stores in storageRoots, which is also the next free slot in
	 * that array.
	 */
	private int storageCount; 
	private boolean multipleStorages; //是否拥有多个有效的存储设备
	/**
	 * Filled from index 0 without gaps, so every slot from storageCount on stays null.
	 */
	private File[] storageRoots = new File[16]; //依次存放每个存储设备的根目录
	private String[] storageNames = new String[]// 依次存放每个存储设备的名字
	{ "存储卡1", "存储卡2", "存储卡3"};
	/**
	 * Builds the first level with one item per volume, carrying its index, its name and its
	 * absolute path. With a single volume only slot 0 is listed; with none, both checked slots are
	 * null and the list stays empty.
	 */
	private ItemListPreparer rootLoader = new ItemListPreparer() {			
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if(multipleStorages){		
				for( int i = 0 ; i < storageCount ; i++){
					// Indexes 3 and up have no entry in storageNames, so those volumes are left
					// out; with five volumes only the first three appear.
					if(i>=3)					
						continue;
					mItemList.add(new CommandItem(i,
							storageNames[i],
							storageRoots[i].getAbsolutePath()));
				}
			}else{
				if(storageRoots[0]==null && storageRoots[1]==null){
					
				}else{
					mItemList.add(new CommandItem(0,
							storageNames[0],
							storageRoots[0].getAbsolutePath()));
				}
			}
		}
	};
	
	private String currentPath = null;
	private ArrayList<String> pathHistory = new ArrayList<String>();
	/**
	 * Shared by the volume level and every directory level: the clicked item's description becomes
	 * currentPath and is pushed on pathHistory before the action level is entered, so
	 * backToPreviousLoader can pop it later.
	 */
	private AdapterView.OnItemClickListener rootClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CommandItem selectedItem = (CommandItem)mItemList.get(position); 
			currentPath = selectedItem.cmdDes;
			pathHistory.add(currentPath);
			// The same loader fills both loader slots, so this level rebuilds from currentPath
			// whichever slot is used.
			LevelInfo fileListLevel = new LevelInfo(null,
					fileClickListener,
					fileListLoader,
					fileListLoader);
			fileListLevel.setStrings(getString(R.string.operate_level), 
					getString(R.string.operate_level) +
					",包括打开和设为默认，选中并点击，打开进入下一级目录或设置当前目录为默认下载目录");
			notifyNewLevelEnter(DownloadPathExplorer.this,
					fileListLevel);
		}
	};
	
	/**
	 * Visible subdirectories of currentPath as last listed, or null when there are none; the open
	 * list reads it without scanning again.
	 */
	private List<File> currentFiles = null;
	/**
	 * Open is offered only when currentPath has at least one visible subdirectory, while set path
	 * is always added and carries currentPath; an empty folder shows only the set path item.
	 */
	private ItemListPreparer fileListLoader = new ItemListPreparer() {			
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			File directory = new File(currentPath);
			currentFiles = listSubDirectories(directory);
			if(currentFiles != null && currentFiles.size()>0) {
				mItemList.add(new CommandItem(R.string.open_file, getString(R.string.open_file)));
			}
      		mItemList.add(new CommandItem(R.string.set_path, getString(R.string.set_path), currentPath));
		}
	};

	private AdapterView.OnItemClickListener fileClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CommandItem item = (CommandItem)mItemList.get(position);
            int key = item.cmdStrId;
            if(key==R.string.open_file){
            	// currentFiles is non-empty here because the open item is only added in that case.
            	ItemListPreparer listLoader = new ItemListPreparer() {			
        			@Override
        			public void doSomethingWithItemList() {
        				mItemList.clear();
        				for (int i = 0; i < currentFiles.size(); i++) {
        					mItemList.add(new CommandItem(i, currentFiles.get(i).getName(), currentFiles.get(i).getPath()));
        				}
        			}
        		};
                	// Drops the top of pathHistory and rescans the directory beneath it, so
                	// currentFiles matches the restored currentPath; history [/sd, /sd/a, /sd/a/b]
                	// becomes [/sd, /sd/a] and the list shows the subdirectories of /sd/a.
                	ItemListPreparer backToPreviousLoader = new ItemListPreparer() {			
        			@Override
        			public void doSomethingWithItemList() {
        				mItemList.clear();
        				pathHistory.remove(pathHistory.size()-1);
        				currentPath = pathHistory.get(pathHistory.size()-1);
        				File directory = new File(currentPath);
        				currentFiles = listSubDirectories(directory);
        				for (int i = 0; currentFiles != null && i <  currentFiles.size(); i++) {
        					mItemList.add(new CommandItem(i, currentFiles.get(i).getName(), currentFiles.get(i).getPath()));
        				}
        			}
        		};
                // Reuses rootClickListener, so clicking a directory here pushes it and enters
                // another action level, with no limit on depth.
                LevelInfo subFileExplorerLevel = new LevelInfo(null,
                		rootClickListener,
				listLoader,
				backToPreviousLoader);
                subFileExplorerLevel.setStrings(getString(R.string.file_list),
					                getString(R.string.file_list)+",包括所有可选择的目录，选择您需要的目录设置");
                notifyNewLevelEnter(DownloadPathExplorer.this,
				subFileExplorerLevel);
            }else if( key == R.string.set_path ){
            	returnSelectedPath(item.cmdDes);
            }
		}
	};
	
	/**
	 * Returns null when the path is missing, is not a directory, cannot be listed or has no
	 * visible subdirectories. Names are compared by UTF-16 code unit, so "Zed" sorts before
	 * "alpha".
	 */
	private List<File> listSubDirectories(File currentPath) {
		if (!currentPath.exists() || !currentPath.isDirectory()) {
			return null;
		}
		File[] entries = currentPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File entry) {
				return entry.isDirectory() && !(entry.isHidden());
			}
		});
		if(entries!=null && entries.length>0){
			// Arrays.asList gives a fixed-size list backed by the array, which sort can still
			// reorder in place.
			List<File> currentFiles = Arrays.asList(entries);
			Collections.sort(currentFiles, new Comparator<File>(){

				@Override
				public int compare(File o1, File o2) {
					return o1.getName().compareTo(o2.getName());
				}});
				return currentFiles;
		}else{
			return null;
		}
		
	}
	
	/**
	 * The caller receives the path under the extra key changePath with RESULT_OK, then the
	 * activity closes.
	 */
	private void returnSelectedPath( String path ) {	
		Intent intent = new Intent();
		intent.putExtra("changePath", path);
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	public void onBackPressed(){
		// At the first level back goes to the superclass; deeper, it steps back one level.
		if(mCurrentLevel == 1 )
			super.onBackPressed();
		else
			notifyBackToPreviousLevel(this);
	}
	
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageCount = 0;
		String[] sdPathList = ExtraModeChecker.getStoragePaths(this, false);
		// A null result means no storage paths: the user is told by speech and the activity closes
		// before any level is built.
		if (sdPathList == null) {
			SpeechManager.getInstance().speak("您的手机里没有内存卡");
			finish();
			return;
		}
		for (String sdpath : sdPathList) {
			File sd = new File(sdpath);
			// Only existing paths reporting non-zero total space are kept, so a path that reports
			// 0 is skipped.
			if (sd.exists()
					&& sd.getTotalSpace() > 0) {
				storageRoots[storageCount++] = sd;
			} 
		}
		
		multipleStorages = (storageCount>=2)?true:false;
		
		LevelInfo fileListLevel = new LevelInfo(null,
				rootClickListener,
				rootLoader,
				rootLoader);
		fileListLevel.setStrings(getString(R.string.file_list), 
				getString(R.string.file_list) +
  				",包括所有可选择的目录，选择您需要的目录设置");
		notifyNewLevelEnter(this,
				fileListLevel);
	}

	
	
}

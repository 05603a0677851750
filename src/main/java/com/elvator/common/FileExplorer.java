/*
 * Lets the user browse storage roots and directories level by level, showing only the entries that
 * the filter for the requested invoke type accepts, and returns the chosen path or paths as the
 * activity result. onCreate builds pathStack, one directory per level, and pre-fills the level
 * list. storageLoader fills the first level with storage roots, and directoryLoader lists
 * pathStack at index mCurrentLevel - 1 for deeper levels. Tapping a directory pushes it and enters
 * a new level; tapping a file returns "FilePathName". An optional multi-select mode, switched by
 * gesture, the delete key or a long press of center or enter, returns a JSON array under
 * "FilePathNames".
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import storage.ExtraModeChecker;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileExplorer extends ListTouchFormActivity {
	/**
	 * A value of 0 makes onCreate cancel and finish at once, and 3 also requires a "Suffix" extra.
	 */
	int invokeType;// 界面调用类型，0:未知入口，1:音乐播放 2:书目阅读 3:文件选择器 4:导入联系人vcf文件选择器
	/**
	 * Holds one directory per level, and directoryLoader reads the entry at mCurrentLevel - 1, so
	 * pushes and pops must stay in step with level changes.
	 */
	ArrayList<File> pathStack = new ArrayList<File>();
	/**
	 * Orders names by Chinese collation rules, and is used by FileItem.compareTo.
	 */
	static final Comparator<Object> chineseCollator = Collator.getInstance(Locale.CHINA);
	ItemListPreparer directoryLoader = new ItemListPreparer(){

		@Override
		public void doSomethingWithItemList() {
			// A fresh listing has no CommandItem at index 0 and no selections, so the multi-select
			// state is reset with it.
			mItemList.clear();
			multiSelectMode = false;
			selectedCount = 0;
			File parentDir = FileExplorer.this.pathStack.get(FileExplorer.this.mCurrentLevel - 1);
			// The click handler has already listed the directory before entering, so that listing
			// is reused; onBackPressed nulls it so the parent is listed again.
			if (currentFiles == null){
				currentFiles = parentDir.listFiles(new FileTypeFilter());
			}
			// listFiles returns null on an I/O error, so an unreadable directory yields an empty
			// list.
			if (currentFiles == null || currentFiles.length <= 0) {
				return;
			}
			for (int j = 0; j < FileExplorer.this.currentFiles.length; j++) {
				File image = FileExplorer.this.currentFiles[j];
				mItemList.add(new FileItem(image));
			}
			// Directories sort before files, then by collated name.
			Collections.sort(mItemList);
		}
		
	};
	File [] currentFiles = null;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
			// When multi-select is on, index 0 holds the select-all CommandItem.
			BaseItem2 item = mItemList.get(pos);
			if(item instanceof CommandItem){
				CommandItem command = (CommandItem)item;
				final int commandId = command.cmdStrId;
				if (commandId == R.string.select_all){
					for (BaseItem2 entry : mItemList){
						if(entry instanceof FileItem ){
							FileItem f = (FileItem)entry;
							// Only regular files are marked; directories stay unselected.
							if(f.file.isFile()) f.selected = true;
						}
					}
					// countSelected also rebuilds selectedPaths.
					selectedCount = countSelected();
					// Index 0 toggles between the select-all and quit-select-all commands.
					mItemList.set(0, new CommandItem(R.string.quit_select_all, getString(R.string.quit_select_all)));
					SpeechManager.getInstance().speakPriorityDefault("已全部选中");
				}else if(commandId == R.string.quit_select_all){
					for(BaseItem2 entry: mItemList){
						if(entry instanceof FileItem ){
							FileItem f = (FileItem)entry;							
							f.selected = false;
						}
					}
					selectedCount = 0;
					mItemList.set(0, new CommandItem(R.string.select_all, getString(R.string.select_all)));
					SpeechManager.getInstance().speakPriorityDefault("已取消全部选中");
				}
				mListAdapter.notifyDataSetChanged();
				return;
			}
			FileItem fileItem = (FileItem)mItemList.get(pos);
			if (fileItem.file.isDirectory()) {
				// The directory is listed before entering, so an empty one is refused with speech
				// and the level stays unchanged.
				currentFiles = fileItem.file.listFiles(new FileTypeFilter());
				if (currentFiles != null && currentFiles.length > 0) {
					// Reuses a slot when the stack already holds more entries than the current
					// level, otherwise appends the directory.
					if (pathStack.size() > mCurrentLevel) {
						pathStack.set(mCurrentLevel - 1, fileItem.file);
					} else {
						pathStack.add(fileItem.file);
					}
					SpeechManager.getInstance().speakPriorityDefault("进入");
					LevelInfo levelInfo = new LevelInfo(null, itemClickListener, directoryLoader, directoryLoader);
					// Invoke type 3 sets no strings for the level.
					if(invokeType==2){
						levelInfo.setStrings("",getString(R.string.bookfilelist_w)
								+"，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");						
					}else if(invokeType==1){
						levelInfo.setStrings("",getString(R.string.musicfilelist_w)
								+"，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");						
					}else if(invokeType==4){
						levelInfo.setStrings("VCF文件查找界面","VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");						
					}
					notifyNewLevelEnter(FileExplorer.this, levelInfo);
					postOnCreate();
				}else{
					SpeechManager.getInstance().speakPriorityDefault("此目录下没有文件");
				}
			} else {
				// In multi-select, only files toggle; a tapped directory is still entered above.
				if(multiSelectMode){
					fileItem.toggleSelected();
					mListAdapter.notifyDataSetChanged();
				}else{
					Intent data = new Intent();
					data.putExtra("FilePathName",fileItem.file.getAbsolutePath());
					setResult(RESULT_OK, data);
					FileExplorer.this.finish();
				}				
			}
		}

	};
	class FileTypeFilter implements FilenameFilter {
		public FileTypeFilter() {
		}

		/** Accept directories and files matching the invoke type */
		@Override
		public boolean accept(File dir, String filename) {
			// Reads the outer invokeType and suffixFilter, so results depend on the activity's
			// current mode.
			File f = new File(dir, filename);
			// Hidden entries and LOST.DIR are dropped, even when they are directories.
			if (f.isHidden()) {
				return false;
			}
			if ("LOST.DIR".equals(filename)) {
				return false;
			}
			// Every visible directory is accepted whatever it holds; empty ones are rejected only
			// when tapped.
			if (f.isDirectory()) {
				return true;
			}
			switch(invokeType){
			case 1:
				return FileItem.isMusicFile(filename);
			case 2:
				return FileItem.isBookFile(filename);
			case 3:
				// Only the name is lowercased, so "Book.TXT" matches a suffix of ".txt".
				return filename.toLowerCase(Locale.ENGLISH).endsWith(suffixFilter);
			case 4:
				return FileItem.isVcfFile(filename);
			default:
				return false;
			}
		}
	}

	String suffixFilter = null;

	/**
	 * Static, yet it reads the static multiSelectMode and selectedCount of the activity.
	 */
	static class FileItem extends BaseItem2 {
		File file;
		int fileType;
		String label;
		boolean selected = false;
		public FileItem(File files,String label){
			this.file = files;
			this.label = label;
			// 1 for directories and 2 for files; compareTo subtracts them, giving 1 - 2 = -1, so a
			// directory sorts first.
			this.fileType = files.isDirectory()?1:2;
		}
		public FileItem(File files){
			this.file = files;
			this.label = null ;
			this.fileType = files.isDirectory()?1:2;
		}
		public static boolean isBookFile(String itemName){
			// The regex needs at least one character before the extension: "a.txt" matches and
			// ".txt" does not.
			return Pattern.matches("^.+\\.(txt|pdf|doc)$", itemName.toLowerCase(Locale.ENGLISH));
		}
		public static boolean isMusicFile(String itemName){
			itemName = itemName.toLowerCase(Locale.ENGLISH);
			return itemName.endsWith(".mp3") || itemName.endsWith(".wav") || itemName.endsWith(".m4a")||
			itemName.endsWith(".3gp")||itemName.endsWith(".amr");
		}
		public static boolean isVcfFile(String itemName){
			return itemName.toLowerCase(Locale.ENGLISH).endsWith(".vcf");
		}
		@Override
		public int compareTo(Object o) {
			// Sorting happens only in directoryLoader, before any CommandItem is inserted, so
			// every element compared here is a FileItem.
			FileItem bi = (FileItem)o;
			if(fileType!=bi.fileType){//文件夹始终排在前面
				return this.fileType - bi.fileType;
			}
			else{
				return chineseCollator.compare(file.getName(),bi.file.getName());
			}
		}
		@Override
		protected String getDescription() {
			if(file.isDirectory()){
				// A label marks a storage root made by storageLoader, which is described by its
				// absolute path.
				if(label != null){
					return file.getAbsolutePath();
				}			
				else{
					return "目录"; 
				}			
			}else{
				//文件
				String itemName = getItem();
				if(isMusicFile(itemName)){
					return "音乐文件";
				}
				if(isBookFile(itemName)){
					StringBuilder s = new StringBuilder("书目文件");
					// The selection state is added to the description only for book files, while
					// getSpeakString adds it for any file.
					if(multiSelectMode) s.append( selected?"  已选中":"  未选中");
					return s.toString();
				}
				else//对于其他文件显示修改时间
					return "其它文件/" + DeviceInfo2.formatTime(file.lastModified());
			}
		}

		@Override
		protected int getIconResourceId() {
			if(file.isDirectory()){

				return R.drawable.ic_launcher_folder;			
			}else{
				//文件
				String itemName = getItem();
				if(isBookFile(itemName)){
					return R.drawable.icon_book;
				}if(isMusicFile(itemName)){
					return R.drawable.ic_mp_song_playback;
				}
				// VCF and other files get 0 instead of an icon id.
				return 0;
			}
		}
		@Override
		protected String getItem() {
			return label != null ? label : file.getName();
		}

		@Override
		protected String getSpeakString() {
			StringBuilder builder = new StringBuilder();

			if(file.isDirectory()){
				if(label != null){
					builder.append(label);
				}			
				else{
					builder.append("目录"); 
					builder.append(file.getName());
				}			
			}else{
				builder.append(file.getName());
				builder.append(",大小");
				builder.append(DeviceInfo2.formatSize((file.length())));
				if(multiSelectMode)builder.append(selected?"  已选中":"  未选中");

			}
			return builder.toString();
		}
		public void toggleSelected(){
			// Directories can never be selected.
			if(!file.isFile())return;
			if(multiSelectMode){
				selected = !selected;
				// The shared count is adjusted one step at a time, while countSelected recomputes
				// it from the list.
				if(!selected) selectedCount --;
				else
					selectedCount ++;
				SpeechManager.getInstance().speakDefault((selected?"  选中":"  取消选中") +file.getName()+","+"共"+selectedCount+"项已选中");
			}
		}
	}
	

	/**
	 * Roots are numbered only as they are kept: with storages [missing, B, C], B becomes "存储卡1"
	 * and C becomes "存储卡2".
	 */
	ItemListPreparer storageLoader = new ItemListPreparer() {

		@SuppressLint("NewApi")
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			String[] storages = ExtraModeChecker.getStoragePaths(FileExplorer.this,false);
			int cardCount = 1;
			for (String s : storages) {
				File f = new File(s);

				// A path that does not exist or reports zero total space is skipped.
				if (f.exists() && f.getTotalSpace()>0) {
					mItemList.add(new FileItem(f, "存储卡"+(cardCount++)));
				}
			}
			
		}

	};

	/**
	 * Walks up from the target, inserting each directory at the front, until it reaches a storage
	 * root and then prepends "/". With storage "/mnt/sdcard" and target "/mnt/sdcard/Books/Novels"
	 * this gives ["/", "/mnt/sdcard", "/mnt/sdcard/Books", "/mnt/sdcard/Books/Novels"].
	 */
	private void buildPathStack(String targetPath) {
		String[] storages = ExtraModeChecker.getStoragePaths(this,false);
		File targetRoot = new File(targetPath);
		File[] files = targetRoot.listFiles(new FileTypeFilter());
		// If the target holds no accepted entries, the stack stays empty and onCreate falls back
		// to "/".
		if (files == null || files.length == 0) {
			return;
		}  
		if (storages == null || storages.length == 0) {
			return;
		}
		if(!targetRoot.isDirectory()) return;
		do {
			pathStack.add(0, targetRoot);
			boolean  flage= false;
			for (String s : storages) {
				if (s.equals(targetRoot.getAbsolutePath())) {
					flage = true;
					break;
				}
			}
			if(flage){
				// "/" stands for the storage-root level at index 0.
				pathStack.add(0,new File("/"));
				return;
			}
			targetRoot = targetRoot.getParentFile();
			if (targetRoot == null) {
				return;
			}
		} while (targetRoot.getAbsolutePath()!=null &&!targetRoot.getAbsolutePath().equals("/mnt"));
		return;
	}

	/**
	 * These are static, so they are shared with FileItem and outlive this activity instance.
	 */
	private static boolean multiSelectMode = false;
	private static int selectedCount = 0;
	private boolean multipleModeSupported = false;
	private void swicthSelectMode(){
		if(!multipleModeSupported) return;
		int size = mItemList.size(); 
		if(size > 0){
			// Since directories sort first, a file at the end means the listing holds at least one
			// file.
			if(!(mItemList.get(size - 1) instanceof FileItem))return;
			if(!((FileItem)mItemList.get(size - 1)).file.isFile())return;
			multiSelectMode = !multiSelectMode;
			SpeechManager.getInstance().speakPriorityDefault(multiSelectMode?"切换到多选模式":"退出多选模式");
			
			if(multiSelectMode){
				// Inserting or removing the command shifts every list position by one.
				mItemList.add(0, new CommandItem(R.string.select_all, getString(R.string.select_all)));
			}else{
				mItemList.remove(0);
			}
			for(BaseItem2 entry: mItemList){
				if(entry instanceof FileItem ){
					FileItem f = (FileItem)entry;							
					f.selected = false;
				}
			}	
			selectedCount = 0;
			mListAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onBackPressed() {
		// At the first level, Back cancels and closes the activity.
		if (mCurrentLevel == 1) {
			this.setResult(RESULT_CANCELED);
			SpeechManager.getInstance().speakPriorityDefault("返回");

			this.finish();
		}else{
			postOnCreate();
			// Clearing the cache and popping the top path before going back lets directoryLoader
			// list the parent directory.
			currentFiles = null;
			pathStack.remove(pathStack.size() - 1);
			notifyBackToPreviousLevel(this);
			postOnCreate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent =this.getIntent();
		String targetPath= intent.getStringExtra("TargetPath");
		 invokeType = intent.getIntExtra("InvokeType", 0);
		
		if(invokeType==3){
			suffixFilter = intent.getStringExtra("Suffix");
			if(suffixFilter==null){
				this.setResult(RESULT_CANCELED);
				this.finish();
				return;
			}
		}
		if(invokeType==0){
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}
		pathStack.clear();	
		if(targetPath!=null){
			File f = new File(targetPath);
			if(f.exists() && f.isDirectory()){
				buildPathStack(targetPath);		
			}
		}
		// With no usable target, browsing starts from the storage-root level.
		if(pathStack.size()==0){
			pathStack.add(new File("/"));
		}
		multipleModeSupported = intent.getBooleanExtra("multipleModeSupport", false);
		if(multipleModeSupported){
			mListView.setLongClickable(true);
			// One registered gesture switches multi-select, and the other submits, but only while
			// multi-select is on.
			mListView.registerGestureAction(23, new TouchGestureHandler.GestureAction(){

				@Override
				public void onTouchActionPerformed(MotionEvent motionEvent,
						MotionTracker.MotionSnapshot snapshot) {
					swicthSelectMode();
				}	
			});
			mListView.registerGestureAction(4, new TouchGestureHandler.GestureAction() {
				@Override
				public void onTouchActionPerformed(MotionEvent motionEvent,
						MotionTracker.MotionSnapshot snapshot) {
					if (multiSelectMode) {
						submitSelection();
					}
				}
			});
		}
		// With a stack of size 1 the loop below adds nothing, so the storage levelInfo is the one
		// entered. Larger stacks pre-fill the storage level and then one directory level for each
		// further entry before entering the last one.
		mCurrentLevel = pathStack.size() - 1;
		
		LevelInfo levelInfo = new LevelInfo(null,itemClickListener,storageLoader,storageLoader);
		if(invokeType==2){
			levelInfo.setStrings(getString(R.string.bookfilelist_w),"，该界面是个列表界面，列出了" +
					"目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");						
		}else if(invokeType==1){
			levelInfo.setStrings(getString(R.string.musicfilelist_w),"，该界面是个列表界面，列出了" +
					"目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");						
		}else if(invokeType==4){
			levelInfo.setStrings("VCF文件查找界面","VCF文件查找界面，该界面是个列表界面，列出了" +
					"目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");						
		}
		for(int i = 0;i< pathStack.size()  - 1;i++){			
			if(i==0){
				mLevelList.add(levelInfo);
				levelInfo = new LevelInfo(null,itemClickListener,directoryLoader,directoryLoader);
			}else
				mLevelList.add(levelInfo);
		}		
		notifyNewLevelEnter(this, levelInfo);
	}

	/**
	 * Key repeats while center or enter is held raise this counter; the first nine pass through,
	 * and the tenth is handled once as a long press.
	 */
	int keyPressCount = 0;
	boolean keyHandled = false;
	boolean pendingSubmit = false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode())) {
			keyPressCount++;
			if (keyPressCount < 10) {
				return super.onKeyDown(keyCode, event);
			}
			if (!keyHandled) {
				keyHandled = true;
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
				if(multiSelectMode){
					// Shadows the static count, and the call also refreshes selectedPaths.
					int selectedCount =countSelected();
					
					if(selectedCount==0) SpeechManager.getInstance().speakDefault("你未选中任何文件或文件夹,请选择！");
					else{
						SpeechManager.getInstance().speakDefault("[n2]已选中" + selectedCount + "个书目文件");
						// The submission happens on key release in onKeyUp.
						pendingSubmit = true;
					}
				}else{
					swicthSelectMode();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private int countSelected(){
		selectedPaths.clear();
		int selectedCount = 0;
		for(BaseItem2 item:mItemList){
			if(item instanceof FileItem){
				FileItem fi = (FileItem)item;
				if(fi.selected){
					selectedCount++;
					selectedPaths.add(fi.file.getAbsolutePath());
				}
			}
		}
		return selectedCount;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			// A handled long press consumes the release so super does not treat it as a click.
			if (keyHandled) {
				if(pendingSubmit){
					submitSelection();
				}
				keyPressCount = 0;
				keyHandled = false;
				pendingSubmit = false;
				return true;
			}
		}else if(keyCode == KeyEvent.KEYCODE_DEL){
			swicthSelectMode();
		}
		// Any other release also resets the long-press tracking.
		keyPressCount = 0;
		keyHandled = false;
		pendingSubmit = false;
		return super.onKeyUp(keyCode, event);
	}
	private static final String kEYFILEPATHNAMES = "FilePathNames";
	
	private ArrayList<String> selectedPaths = new ArrayList<String>();

	// 在音乐和书目列表界面时,提供目录的统计提示
	@Override
	protected void promptAtSituation(int promptCase, int topIndex,
			int selIndex) {
		// Only music and book lists get this prompt.
		if ((invokeType != 2) && (invokeType != 1))
			return;
		int total = mItemList.size();
		int bookNum = 0;
		for (BaseItem2 entry : mItemList) {
			if (entry instanceof FileItem) {
				// total includes directories and any command item, while bookNum counts only
				// regular files.
				if (((FileItem) entry).file.isFile())
					bookNum++;
			}
		}
		SpeechManager
				.getInstance()
				.speakNow(
						this,
						"目录文件列表界面,"
								+ "共"
								+ total
								+ "项,"+bookNum+(invokeType == 2 ? "本书目"
										: "个音乐"));

	}
	/**
	 * Re-counts first, so selectedPaths matches the list; the result is a JSON array of absolute
	 * paths such as ["/a/b.txt","/a/c.txt"].
	 */
	private void submitSelection(){
		if(countSelected() == 0){
			SpeechManager.getInstance().speakDefault("你未选中任何文件或文件夹,请选择！");
		}else{
			Intent data = new Intent();
			data.putExtra(kEYFILEPATHNAMES,JSON.toJSONString(selectedPaths));
			setResult(RESULT_OK, data);
			FileExplorer.this.finish();
		}
	}

}

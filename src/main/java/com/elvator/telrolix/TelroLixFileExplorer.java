/*
 * Lets the user pick one or more non-empty .txt, .doc or .docx files and returns their absolute
 * paths to the calling activity. Picking can happen by browsing a storage root, by a MediaStore
 * name search, or by listing every text file that search finds. Each screen is pushed with enter()
 * as a new list level. A long press toggles multi-select on the current MultiSelectListFragment; a
 * tap then toggles items, and a right fling returns the selected files. A single tap outside
 * multi-select returns that one file under "FilePathName". Multiple files go back as a JSON array
 * under "FilePathNames".
 */
package com.elvator.telrolix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;

import app.financial.ui.MultiSelectListFragment;
import app.gesture.MotionTracker;
import storage.ExtraModeChecker;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.stock.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TelroLixFileExplorer extends CommonListActivity {

	/**
	 * Collator implements Comparator<Object>, so it can be held this way; FileEntry.compareTo uses
	 * it to order names by Chinese locale rules.
	 */
	final private Comparator<Object> collator = Collator.getInstance(java.util.Locale.CHINA);

	private void listDirectory(final File dir) {
		// dir.list returns null when dir is not a readable directory, so both null and an empty
		// array are handled below.
		final String[] names = dir.list((parent, name) -> isTextFileCandidate(parent, name));
		// Nothing is pushed when there are no candidates, so the user stays on the current level
		// after hearing the prompt.
		if(names == null || names.length == 0) {
			Fusion.syncTTS("此目录下没有文本文件");
			return;
		}

		enter(new MultiSelectListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> items) {
				// Every new listing starts in single-select mode, whatever mode the previous level
				// was in.
				multiSelectMode = false;
				for(int i = 0; i < names.length; i++) {
					File file = new File(dir, names[i]);
					items.add(new FileEntry(file));
				}

				// Directories come before files, and each group is in collator order (see
				// FileEntry.compareTo).
				Collections.sort(items);
			}

			@Override
			public String getPromptText() {
				return "文本目录界面";
			}

			@Override
			public void onDataItemClicked(final BaseItem2 item) {
				FileEntry entry = (FileEntry)item;
				File file = entry.file;
				// In multi-select mode a tap on a directory does nothing, and a tap on a file only
				// toggles its selection.
				if(multiSelectMode) {
					if(!file.isDirectory()) {
						final boolean oldSelected = item.isSelected();
						item.setSelected(!oldSelected);
						// Deselecting an item puts selectAllCommand back in slot 0, the slot that
						// the right-fling scan skips.
						if(oldSelected == true)
							getListModel().set(0, selectAllCommand);
						Fusion.syncTTS(oldSelected == false ?"已选中" :"取消选中");
						refreshModel();
						return;
					} else 
						return;
				}
				if(file.isDirectory()) {
					TelroLixFileExplorer.this.listDirectory(file);
					return;
				}
				returnSingleFile(entry);
			}

			@Override
			public void onRightFling() {
				// A right fling only acts in multi-select mode; the scan starts at index 1 and
				// keeps selected entries that are files.
				if(multiSelectMode) {
					List<String> list = new java.util.ArrayList<String>();
					List<BaseItem2> items = getListModel();
					for(int i = 1; i < items.size(); i++) {
						BaseItem2 item = items.get(i);
						if(item.isSelected()) {
							FileEntry entry = (FileEntry)item;
							if(entry.file.isFile())
								list.add(entry.file.getAbsolutePath());
						}
					}

					// If nothing is selected, the prompt is spoken and the screen stays open.
					if(list.size() > 0) {
						returnFileList(list);
						return;
					}

					Fusion.syncTTS("您还未选中文本文件");
				}
			}

		});
	}

	/**
	 * Shows search results in the order the query returned them, without sorting; the entries are
	 * files that passed the search filter.
	 */
	private void listFilePaths(final ArrayList<String> paths) {
		enter(new MultiSelectListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> items) {
				multiSelectMode = false;
				for (int i = 0; i < paths.size(); i++)
					items.add(new FileEntry(new File(paths.get(i))));
			}

			@Override
			public void onDataItemClicked(BaseItem2 item) {
				// No directory check here, unlike listDirectory, because search results are
				// already filtered to files.
				if(multiSelectMode) {
					final boolean oldSelected = item.isSelected();
					item.setSelected(!oldSelected);
					if(oldSelected == true)
						getListModel().set(0, selectAllCommand);
					Fusion.syncTTS(oldSelected == false ?"已选中" :"取消选中");
					refreshModel();
				} else {
					FileEntry entry = (FileEntry)item;
					returnSingleFile(entry);
				}
			}

			@Override
			public String getPromptText() {
				return "文本文件列表界面";
			}

			@Override
			public void onRightFling() {
				if(multiSelectMode) {
					List<String> list = new java.util.ArrayList<String>();
					List<BaseItem2> items = getListModel();
					for(int i = 1; i < items.size(); i++) {
						BaseItem2 item = items.get(i);
						if(item.isSelected()) {
							FileEntry entry = (FileEntry)item;
							if(entry.file.isFile())
								list.add(entry.file.getAbsolutePath());
						}
					}

					if(list.size() > 0) {
						returnFileList(list);
						return;
					}

					Fusion.syncTTS("您还未选中文本文件");
				}
			}
		});
	}

	/**
	 * Keeps non-hidden directories, plus non-empty files whose lowercased name ends in .txt, .doc
	 * or .docx. For example "Notes.TXT" passes, while ".txt" fails because ".+" needs at least one
	 * character before the dot.
	 */
	private static boolean isTextFileCandidate(File file, final String name) {
		file = new File(file, name);
		if(file.isHidden())
			return false;
		if(file.isDirectory())
			return true;
		if(file.isFile() && file.length() > 0 && Pattern.matches("^.+\\.(txt|doc|docx)$", name.toLowerCase(Locale.ENGLISH)))
			return true;
		return false;
	}
	class FileEntry extends BaseItem2 {
		private final File file;
		// 1 for directories, 2 for files; directories sort first
		private final int kind;
		public FileEntry(File file) {
			this.file = file;
			this.kind = file.isDirectory() ?1 :2;
		}
		@Override
		public int compareTo(Object another) {
			FileEntry b = (FileEntry)another;
			if(this.kind != b.kind)
				return this.kind - b.kind;

			return collator.compare(file.getName(), b.file.getName());
		}
		@Override
		protected String getDescription() {
			if(file.isDirectory())
				return "目录";
			// The selection marker is only added for files while the list is in multi-select mode.
			if(isInMultiMode())
				return "文本文件 " +(isSelected() ?" [已选中]" :" [未选中]");
			return "文本文件";
		}
		@Override
		protected int getIconResourceId() {
			return file.isDirectory() ?R.drawable.ic_launcher_folder :R.drawable.icon_book;
		}
		@Override
		protected String getItem() {
			return file.getName();
		}
		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			if(file.isDirectory()) {
				sb.append("目录").append(file.getName());
			} else {
				// The spoken text is the name followed by the size, formatted by
				// DeviceInfo2.formatSize.
				sb.append(file.getName()).append(",大小").append(DeviceInfo2.formatSize(file.length()));
				if(isInMultiMode())
					sb.append(isSelected() ?" [已选中]" :" [未选中]"); 
			}
			return sb.toString();
		}
	}


	private void onListLongPress(MotionEvent event, MotionTracker.MotionSnapshot ms) {
		swicthSelectMode();
	}
	private void returnSingleFile(FileEntry entry) {
		Intent intent = new Intent();
		intent.putExtra("FilePathName", entry.file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * The list is serialized by fastjson into a JSON array string, e.g.
	 * ["/sdcard/a.txt","/sdcard/b.doc"].
	 */
	private void returnFileList(List<String> list) {
		Intent intent = new Intent();
		intent.putExtra("FilePathNames", JSON.toJSONString(list));
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * Runs the MediaStore query in AsyncTaskDialog's background step. Hits are collected in
	 * results, and onSuccess hands them to listFilePaths.
	 */
	private void searchTextFiles(final String keyword) {
		AsyncTaskDialog.open(this, null, "搜索", new DefaultAsyncTask() {
			private final ArrayList<String> results = new ArrayList<String>();
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				final String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };
				// The LIKE patterns match anywhere in the full path. With keyword "abc",
				// "%abc%.txt%" also matches "/abc/x.txt.bak" or a file inside a folder named abc,
				// so the loop below re-checks every row. Rows are ordered by display name using
				// localized collation.
				Cursor c = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
						MediaStore.Files.FileColumns.DATA +" like ?" 
						+" or " +MediaStore.Files.FileColumns.DATA +" like ?"
						+" or " +MediaStore.Files.FileColumns.DATA +" like ?"
						, new String[] { "%" + keyword + "%.txt%", "%" + keyword + "%.docx%", "%" + keyword + "%.doc%" },
						MediaStore.Files.FileColumns.DISPLAY_NAME + " collate localized");
				if (c != null) {
					while (c.moveToNext()) {
						// Column 1 is DATA, following the order of the projection.
						String filepath = c.getString(1);
						File file = new File(filepath);
						String name = file.getName();
						String ext, nameWithoutExt;
						// A name with no dot makes lastIndexOf return -1, so substring(0, -1)
						// throws and the row is skipped.
						try {
							ext = name.substring(name.lastIndexOf(".") + 1);
							nameWithoutExt = name.substring(0, name.lastIndexOf("."));
						} catch(Exception e) {
							continue;
						}
						// The strict check matches the keyword only against the base name and
						// requires an exact extension. For example "/abc/readme.txt" passes the
						// LIKE but is rejected here because "readme" does not contain "abc".
						if(file.isFile() && file.length() > 0 && nameWithoutExt.contains(keyword) && (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")))
							results.add(filepath);
					}
					c.close();
				}

				// The result is -1 when nothing was found and 200 otherwise; onFail speaks a
				// message and onSuccess lists the results.
				return results.isEmpty() ?-1 :200;
			}
			@Override
			public boolean onFail(int code) {
				Fusion.syncForceTTS("没有找到任何文本文件");
				return true;
			}
			@Override
			public boolean onSuccess() {
				listFilePaths(results);
				return true;
			}
		});
	}
	private void enterMainFragment() {
		final String[] storagePaths = ExtraModeChecker.getStoragePaths(this, false);

		enter(new CommonListFragment(this) {
			private void onSearchInput(String keyword) {
				searchTextFiles(keyword);
			}
			@Override
			public void fillListView(List<BaseItem2> list) {
				// sdId numbers the visible cards one after another, while the command id keeps the
				// index into storagePaths. For example, with paths [A, B, C] and B unusable, the
				// ids are 1 and 3 and the labels read 1 and 2.
				int sdId = 1;
				for(int i = 0; i < storagePaths.length; i++) {
					File file = new File(storagePaths[i]);
					if(file.exists() && file.getTotalSpace() > 0) {
						list.add(new CommandItem(i + 1, "存储卡" + sdId));
						sdId++;
					}
				}

				// The negative ids -1 and -2 cannot clash with storage ids, which start at 1.
				list.add(new CommandItem(-1, "文本搜索"));
				list.add(new CommandItem(-2, "所有文本"));
			}

			@Override
			public String getPromptText() {
				return "文本选择主界面";
			}

			@Override
			public void onCmdItemClicked(final CommandItem item) {
				switch(item.cmdStrId) {
				case -1:
					InputDialog.openInput(mActivity, "请输入文件名", null, null, 1, InputDialog.DefaultValidator,
							(input)-> {
								onSearchInput(input);
							});
					break;
				case -2:
					// With an empty keyword the patterns become "%%.txt%" and similar, and
					// contains("") is always true, so every matching text file is listed.
					searchTextFiles("");
					break;
				default:
					// Storage command ids are index + 1, so subtracting 1 recovers the
					// storagePaths index.
					listDirectory(new File(storagePaths[item.cmdStrId - 1]));
					break;
				}
			}

		});
	}

	/**
	 * Only a MultiSelectListFragment page is toggled; on the main page a long press has no effect.
	 */
	private void swicthSelectMode() {
		CommonListLevel level = getCurrentLevel();
		if(level != null && level.getCurrentPage() instanceof MultiSelectListFragment) {
			((MultiSelectListFragment)level.getCurrentPage()).toggleMultipleSelectEnable();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView.setLongClickable(true);
		mListView.setGestureListener(23, (ev, ms)-> { onListLongPress(ev, ms); });
		// The main page is entered last, after the long-press gesture is wired to onListLongPress.
		enterMainFragment();
	}

}

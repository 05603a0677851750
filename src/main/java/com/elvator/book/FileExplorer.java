/*
 * Lets a user browse storage volumes and directories, showing only the files that fit the mode
 * read from the intent's "InvokeType" extra. It then acts on the chosen file: it opens a book,
 * returns the path to the caller, or imports books into book sets in the book database. Each
 * screen is a level pushed with notifyNewLevelEnter, carrying an item-list preparer and a click
 * listener. The main listener handles command rows, entering directories and file actions. In mode
 * 5 a gesture, a long center/enter press or the delete key switches multi-select, which is tracked
 * by static state that FileItem reads. Import threads fill selectedItems into the database and
 * then post message 1 to finish the activity.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import app.ebook.EbookConverter;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import com.github.junrar.Archive;
import storage.ExtraModeChecker;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class FileExplorer extends ListTouchFormActivity
{
	// 1: music, 2: read books, 3: pick a file by suffix, 4: VCF import, 5: import books into sets
	int invokeType;
	
	/**
	 * Builds level 1. It adds one row per storage path that exists and reports nonzero total
	 * space, then adds search and all-books command rows in modes 2 and 5. The label number only
	 * grows for added volumes, so if paths A (missing), B and C come back, B and C get the numbers
	 * 1 and 2.
	 */
	ItemListPreparer mainListLoader = new ItemListPreparer()
	{
		@SuppressLint("NewApi")
        public void doSomethingWithItemList()
		{
			mItemList.clear();
			String[] usbDirs = ExtraModeChecker.getStoragePaths(FileExplorer.this, false);
			int usbIndex = 1;
			for(String path : usbDirs)
			{
				File file = new File(path);
				if(file.exists() && file.getTotalSpace() > 0)
				{
					mItemList.add(new FileItem(file, "存储卡" + usbIndex));
					usbIndex++;
				}
			}
			if(invokeType == 2 || invokeType == 5) {
				mItemList.add(new CommandItem(R.string.search_books, getString(R.string.search_books)));
				mItemList.add(new CommandItem(R.string.all_books, getString(R.string.all_books)));
			}
		}
	};

	/**
	 * Fills a deeper level with the filtered contents of one directory.
	 */
	private class FileListLoader implements ItemListPreparer
	{
		private File directory = null;
		
		private FileListLoader(File dir) {
			this.directory = dir;
		}
		
		/**
		 * Names compare by the Chinese locale's collation rather than by raw character codes.
		 */
		private Collator collator = Collator.getInstance(Locale.CHINA);

        private int compareNames(String s1, String s2) {
            return collator.compare(s1, s2);
	    }
		
		@SuppressLint("DefaultLocale")
		public void doSomethingWithItemList()
		{
			// The static selection state is reset because a fresh listing has no selected rows,
			// and FileItem texts read these statics.
			mItemList.clear();
			inMultiSelect = false;
			selectedCount = 0;
			// listFiles returns null on an I/O error or a non-directory, which the check below
			// treats the same as an empty folder.
			File[] files = directory.listFiles(new FileNameFilter());
			if (files != null && files.length > 0)
			{
				List<File> fileList = Arrays.asList(files);
				
				// Directories sort before files, and each group sorts by the collator. A directory
				// "b" comes before a file "a.txt".
				Collections.sort(fileList, new Comparator<File>()
				{
					@SuppressLint("DefaultLocale")
					public int compare(File o1, File o2)
					{
						if(o1.isDirectory() && o2.isFile())
							return -1;
						else if(o1.isFile() && o2.isDirectory())
							return 1;
						return compareNames(o1.getName(), o2.getName());
					}
				});
				
				for (File file : fileList) {
					mItemList.add(new FileItem(file));
				}
			}
		}
	}

    /**
     * Shared by every file-list level, including search and extraction results. Command rows are
     * handled first, and every other row is treated as a FileItem.
     */
    AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener()
	{
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // While a search is still running, clicks are refused with a spoken prompt, so the
            // list is not changed before the result level is pushed.
            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                SpeakManager.getInstance().speakDefault("正在搜索书籍,请稍后");
                return;
            }
            BaseItem2 baseItem = mItemList.get(position);
            if (baseItem instanceof CommandItem) {
                int cmdStrId = ((CommandItem) baseItem).cmdStrId;
                // Only regular files are marked, and the count only grows for rows not yet
                // selected, so pressing select-all twice does not double count. Row 0 is replaced
                // because swicthSelectMode puts the select-all command at index 0.
                if (cmdStrId == R.string.select_all) {
                    for (BaseItem2 baseItem2 : mItemList) {
                        if (baseItem2 instanceof FileItem) {
                            FileItem f = (FileItem) baseItem2;
                            if (f.file.isFile()) {
                                if (!f.selected) {
                                    selectedCount++;
                                }
                                f.selected = true;
                            }
                        }
                    }
                    mItemList.set(0, new CommandItem(R.string.quit_select_all, getString(R.string.quit_select_all)));
                    SpeakManager.getInstance().speakPriorityDefault("已全部选中");
                } else if (cmdStrId == R.string.quit_select_all) {
                    for (BaseItem2 baseItem2 : mItemList) {
                        if (baseItem2 instanceof FileItem) {
                            FileItem f = (FileItem) baseItem2;
                            f.selected = false;
                        }
                    }
                    selectedCount = 0;
                    mItemList.set(0, new CommandItem(R.string.select_all, getString(R.string.select_all)));
                    SpeakManager.getInstance().speakPriorityDefault("已取消全部选中");
                } else if (cmdStrId == R.string.search_books) {
                    // The dialog returns before the user types, so searchBooks runs later from the
                    // handler, and the adapter refresh below happens first.
                    InputDialog.openInput(FileExplorer.this, "请输入文件名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
                            new InputDialog.IInputHandler() {
                                @Override
                                public void onInput(String input) {
                                    searchBooks(input);
                                }
                            });
                } else if (cmdStrId == R.string.all_books) {
                    // A null keyword becomes an empty one in SearchTask, so the LIKE patterns
                    // match every txt, pdf or doc path. The return skips the refresh because the
                    // list only changes when the search posts its result.
                    searchBooks(null);
                    return;
                }
                mListAdapter.notifyDataSetChanged();
                return;
            }

            FileItem fileItem = (FileItem) mItemList.get(position);
            if (fileItem.file.isDirectory())
			{
				// The directory is listed with the same filter first, so a folder with nothing
				// visible is announced instead of entered.
				File[] files = fileItem.file.listFiles(new FileNameFilter());
				if (files != null && files.length > 0)
                {
					SpeakManager.getInstance().speakPriorityDefault("进入");
					// The same loader instance fills the new level, and the help text is chosen by
					// mode. Modes 3 and 5 keep the default strings.
					FileListLoader loader = new FileListLoader(fileItem.file);
					LevelInfo levelInfo = new LevelInfo(null, mainItemClickListener, loader, loader);
					if(invokeType == 2 || invokeType == 5)
						levelInfo.setStrings("", getString(R.string.bookfilelist_w) + "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
					else if(invokeType == 1)
						levelInfo.setStrings("", getString(R.string.musicfilelist_w) + "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
					else if(invokeType == 4)
						levelInfo.setStrings("VCF文件查找界面", "VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
					notifyNewLevelEnter(FileExplorer.this, levelInfo);
					postOnCreate();
				} else {
					SpeakManager.getInstance().speakPriorityDefault("此目录下没有文件");
				}
			}
			else
			{
				// In multi-select a click only toggles the row. Otherwise the clicked file becomes
				// the only entry in selectedItems, and the same two-option menu that
				// showImportMenu shows for one file is opened.
				if (invokeType == 5) {
					if(inMultiSelect) {
						fileItem.toggleSelected();
						mListAdapter.notifyDataSetChanged();
					} else {
						selectedItems.clear();	
						selectedItems.add(fileItem);
						int[] labels = { R.string.import_newbookset, R.string.import_existbookset };
						LevelInfo importMode = new LevelInfo(labels, importModeClickListener, null, null);
						importMode.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w)+ ", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
						notifyNewLevelEnter(FileExplorer.this, importMode);
					}
				}
				else if (invokeType == 2) {
                    // Archives go to extraction, azw3 and mobi files are converted to epub first,
                    // and all other books open directly. In both opening paths the parent folder
                    // is saved as the last search folder.
                    String path = fileItem.file.getAbsolutePath();
                    if (FileItem.isArchiveFile(path)) {
                        extractBooks(fileItem.file);
                    } else if (FileItem.isMobiFile(path)) {
                        AsyncTaskDialog.open(FileExplorer.this, null, "格式转换中", new IAsyncTask() {
                            private File convertedFile;

                            public Integer doInBackground(AsyncTaskDialog dialog) {
                                convertedFile = EbookConverter.toEpub(path);
                                // 200 marks success and -1 failure, the same codes extractBooks
                                // returns. A null result or a missing output file counts as
                                // failure.
                                return convertedFile != null && convertedFile.exists() ? 200 : -1;
                            }

                            public boolean onFail(int code) {
                                SpeakManager.getInstance().speakPriorityDefault("文件转换失败");
                                return false;
                            }

                            @Override
                            public boolean onSuccess() {
                                String convertedPath = convertedFile.getAbsolutePath();
                                String parent = new File(convertedPath).getParent();
                                if (parent != null) {
                                    AppSettings.getInstance().setLastSearchFolder(parent);
                                }
                                BookContentRead.openBook(FileExplorer.this, convertedPath);
                                return true;
                            }

                            @Override
                            public void onCanceled() {
                            }
                        });
                    } else {
                        String parent = new File(path).getParent();
                        if (parent != null) {
                            AppSettings.getInstance().setLastSearchFolder(parent);
                        }
                        BookContentRead.openBook(FileExplorer.this, path);
                    }
				} else {
					// Modes 1, 3 and 4 hand the absolute path back in the "FilePathName" extra
					// with RESULT_OK and close.
					String absulutePath = fileItem.file.getAbsolutePath();
					Intent newIntent = new Intent();
					newIntent.putExtra("FilePathName", absulutePath);
					setResult(RESULT_OK, newIntent);
					finish();
				}
			}
		}
	};

    /**
     * Copies every .txt entry of a zip or rar archive into the archive's own folder, keeping the
     * entry's relative path. Any name ending in .zip is read with zip4j, and anything else is read
     * as RAR. The task reports 200 if at least one file was written, so files written before an
     * exception still count as success.
     */
    private void extractBooks(File archiveFile) {
        AsyncTaskDialog.open(FileExplorer.this, null, "提取书籍", new IAsyncTask() {
            private final List<File> extracted = new ArrayList<File>();

            public Integer doInBackground(AsyncTaskDialog dialog) {
                boolean isZip = archiveFile.getAbsolutePath().toLowerCase().endsWith(".zip");
                if (isZip) {
                    ZipInputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        // Entry data is copied in 2048-byte chunks.
                        byte[] buffer = new byte[2048];
                        ZipFile zipFile = new ZipFile(archiveFile);
                        Iterator<net.lingala.zip4j.model.FileHeader> iterator = zipFile.getFileHeaders().iterator();
                        while (iterator.hasNext()) {
                            net.lingala.zip4j.model.FileHeader entry = iterator.next();
                            if (entry.isDirectory()) {
                                continue;
                            }
                            String fileName = entry.getFileName();
                            // Lowercasing with the English locale keeps the suffix check
                            // independent of the device locale.
                            if (fileName.toLowerCase(java.util.Locale.ENGLISH).endsWith(".txt")) {
                                File outFile = new File(archiveFile.getParent(), fileName);
                                // Entries whose canonical target falls outside the archive's
                                // folder are skipped. A name such as "../a.txt" resolves one level
                                // up and is not written.
                                if (!isInsideFolder(archiveFile.getAbsoluteFile().getParentFile(), outFile)) {
                                    continue;
                                }
                                // Creates folders for entries stored under subpaths, such as
                                // "sub/a.txt".
                                outFile.getParentFile().mkdirs();
                                inputStream = zipFile.getInputStream(entry);
                                outputStream = new FileOutputStream(outFile);
                                while (true) {
                                    int len = inputStream.read(buffer);
                                    // read returns -1 at the end of the entry, which ends the copy
                                    // loop.
                                    if (len <= 0) {
                                        break;
                                    }
                                    outputStream.write(buffer, 0, len);
                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();
                                // Clearing the reference stops the finally block from closing this
                                // entry's stream again.
                                inputStream = null;
                                extracted.add(outFile);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    FileOutputStream fos = null;
                    Archive rarFile = null;
                    try {
                        rarFile = new Archive(archiveFile);
                        Iterator<FileHeader> iterator = rarFile.getFileHeaders().iterator();
                        while (iterator.hasNext()) {
                            FileHeader entry = iterator.next();
                            // The wide-character name is kept only when
                            // OneShotAlarm.containsChinese accepts it. Otherwise the plain string
                            // name is used.
                            String fileName = entry.getFileNameW().trim();
                            if (!OneShotAlarm.containsChinese(fileName)) {
                                fileName = entry.getFileNameString().trim();
                            }
                            // Headers that are not file headers, and non-.txt names, are skipped.
                            if (!entry.isFileHeader() || !fileName.toLowerCase(java.util.Locale.ENGLISH).endsWith(".txt")) {
                                continue;
                            }
                            File outFile = new File(archiveFile.getParent(), fileName);
                            if (!isInsideFolder(archiveFile.getAbsoluteFile().getParentFile(), outFile)) {
                                continue;
                            }
                            outFile.getParentFile().mkdirs();
                            fos = new FileOutputStream(outFile);
                            // Each entry gets its own output stream, which is closed before the
                            // next entry is read.
                            rarFile.extractFile(entry, fos);
                            fos.flush();
                            fos.close();
                            extracted.add(outFile);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (rarFile != null) {
                            try {
                                rarFile.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                return extracted.isEmpty() ? -1 : 200;
            }

            public boolean onFail(int code) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                // A single extracted file opens at once. Several files are listed in a new level
                // that uses the main click listener, so clicking one opens it as a book.
                if (extracted.size() == 1) {
                    String path = extracted.get(0).getAbsolutePath();
                    BookContentRead.openBook(FileExplorer.this, path);
                } else {
                    ItemListPreparer preparer = new ItemListPreparer() {
                        @Override
                        public void doSomethingWithItemList() {
                            mItemList.clear();
                            inMultiSelect = false;
                            for (File file : extracted) {
                                mItemList.add(new FileItem(file));
                            }
                        }
                    };
                    LevelInfo levelInfo = new LevelInfo(null, mainItemClickListener, preparer, preparer);
                    levelInfo.setStrings(getString(R.string.all_books_w),
                            getString(R.string.all_books_w) + ", 该界面列出所有书籍，选中并点击，进行相应操作。");
                    notifyNewLevelEnter(FileExplorer.this, levelInfo);
                }
                return false;
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * added so "/sdcard/books" does not accept "/sdcard/booksX/a.txt". A null folder returns
     * false, and getCanonicalPath may throw an IOException, which the callers' catch blocks
     * handle.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        if (folder == null) {
            return false;
        }
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
	
	/**
	 * Set only in mode 3 from the "Suffix" extra. It is compared against the lowercased name, so
	 * it only matches when it is given in lower case.
	 */
	String suffix = null;
	/**
	 * Counts center/enter key-down events, including auto-repeats, until the long-press threshold
	 * in onKeyDown is reached.
	 */
	int keyPressCount = 0;
	/**
	 * True once a press has passed the threshold, so further repeats go back to normal handling
	 * and key-up knows to consume the release.
	 */
	boolean centerKeyHeld = false;
	/**
	 * Set when a long press announced a nonzero selection, so the key-up opens the import menu.
	 */
	boolean selectedHintPending = false;
	
	/**
	 * Static because FileItem is a static nested class and reads both values in its texts and in
	 * toggleSelected.
	 */
	private static boolean inMultiSelect = false;
	private static int selectedCount = 0;
	
	/**
	 * Hidden entries and LOST.DIR are always dropped, and every other directory is kept. Files are
	 * kept by mode, and any mode not listed keeps no files.
	 */
	class FileNameFilter implements FilenameFilter
	{
		@SuppressLint("DefaultLocale")
		public boolean accept(File dir, String name)
		{
			File file = new File(dir, name);
			
			if (file.isHidden())
				return false;
			
			if ("LOST.DIR".equals(name))
				return false;
			
			if(file.isDirectory())
				return true;
			
			switch (invokeType){
			case 3:
				// suffix is never null here, because onCreate finishes mode 3 when the extra is
				// missing.
				if (name.toLowerCase(java.util.Locale.ENGLISH).endsWith(suffix))
					return true;
				break;
			case 2:
				if (FileItem.isBookFile(name) || FileItem.isArchiveFile(name))
					return true;
				break;
			case 1:
				if (FileItem.isMusicFile(name))
					return true;
				break;
			case 4:
				if (FileItem.isVcfFile(name))
					return true;
				break;
			case 5:
				if (FileItem.isBookFile(name)) {
					// Mode 5 hides books whose exact absolute path is already in table_books. This
					// costs one query per candidate file.
					Cursor cursor = BookPreferences.getWritableDb(FileExplorer.this).rawQuery("select * from table_books where bookpath = ?", new String[]{file.getAbsolutePath()});
					if (cursor.getCount() > 0) {
						cursor.close();
						return false;
					}
					cursor.close();
					return true;
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * Rebuilds selectedItems from the rows' flags and returns how many there are. The local count
	 * leaves the static selectedCount unchanged.
	 */
	private int countSelectedItems() {
		selectedItems.clear();
		int selectedCount = 0;
		for (BaseItem2 baseItem : mItemList) {
			if (baseItem instanceof FileItem) {
				FileItem fileItem = (FileItem)baseItem;
				if (fileItem.selected) {
					selectedItems.add(fileItem);
					selectedCount += 1;
				}
			}
		}
		return selectedCount;
	}
	
	/**
	 * One row of a file listing. displayName replaces the file name for volume roots, and selected
	 * is only meaningful in multi-select.
	 */
	static class FileItem extends BaseItem2 {
		File file;
		boolean selected = false;
		String displayName;
		
		public FileItem(File file) {
			this.file = file;
			this.displayName = null;
		}
		
		public FileItem(File file, String displayName) {
			this.file = file;
			this.displayName = displayName;
		}
		
		public static boolean isBookFile(String fileName) {
			// At least one character must come before the dot, so "a.TXT" matches but ".txt" alone
			// does not.
			return Pattern.matches("^.+\\.(txt|pdf|doc|docx|dmzip|epub|azw3|mobi)$", fileName.toLowerCase(java.util.Locale.ENGLISH));
		}
		
		public static boolean isArchiveFile(String fileName) {
			return Pattern.matches("^.+\\.(zip|rar)$", fileName.toLowerCase(java.util.Locale.ENGLISH));
		}

        /**
         * Both of these formats go through EbookConverter.toEpub before they are opened or
         * imported.
         */
        public static boolean isMobiFile(String fileName) {
            String lower = fileName.toLowerCase(java.util.Locale.ENGLISH);
            return lower.endsWith(".azw3") || lower.endsWith(".mobi");
        }
		
		public static boolean isMusicFile(String fileName) {
			String lower = fileName.toLowerCase(java.util.Locale.ENGLISH);
			return lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".m4a") 
					|| lower.endsWith(".3gp") || lower.endsWith(".aac") || lower.endsWith(".ogg")
					|| lower.endsWith(".amr");
		}
		
		public static boolean isVcfFile(String fileName) {
			return fileName.toLowerCase(java.util.Locale.ENGLISH).endsWith(".vcf");
		}

		@Override
		protected int getIconResourceId() {
			if (file.isDirectory())
				return R.drawable.ic_launcher_folder;
			
			String label = getItem();
			if(isBookFile(label))
				return R.drawable.icon_book;
			if(isMusicFile(label))
				return R.drawable.ic_mp_song_playback;
			
			return 0;
		}

		@Override
		protected String getItem() {
			if (displayName != null) {
				return displayName;
			}
			return file.getName();
		}

		@Override
		protected String getDescription() {
			if(file.isDirectory())
			{
				if (displayName != null)
					return file.getAbsolutePath();
				else
					return "目录";
			}
			
			String label = getItem();
			if(isMusicFile(label))
				return "音乐文件";
			if(isBookFile(label))
			{
				StringBuilder sb = new StringBuilder("书目文件");
				if (inMultiSelect)
				{
					sb.append(selected? "  已选中" : "  未选中");
				}
				return sb.toString();
			}
			
			return "其它文件/" + DeviceInfo2.formatDateTime(file.lastModified());
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();

			if (file.isDirectory()) {
				if (displayName != null) {
					sb.append(displayName);
				} else {
					sb.append("目录").append(file.getName());
				}
			} else {
				sb.append(file.getName()).append(",大小").append(DeviceInfo2.formatFileSize(file.length()));
				if (inMultiSelect) {
					sb.append(selected ? "  已选中" : "  未选中");
				}
			}
			return sb.toString();
		}
		
		/**
		 * Does nothing for non-files or outside multi-select. Otherwise it flips the flag, adjusts
		 * the shared count and speaks the new total. With 2 selected, selecting a third row
		 * announces 3.
		 */
		public void toggleSelected() {
			if (!file.isFile())
			{
				return;
			}
			if(inMultiSelect)
			{
				selected = !selected;
				
				// 更新选中个数
				if (!selected) {
					--selectedCount;
				} else {
					++selectedCount;
				}
				
				SpeakManager.getInstance().speakDefault((selected? "  选中" : "  取消选中") + file.getName() + ",共" + selectedCount + "项已选中");
			}
		}
	}

	/**
	 * Runs off the main thread. It creates one set row with the given name and current time, then
	 * inserts a book row into that set for each selected item.
	 */
	protected void importIntoNewBookSet(final String bookSetName) {
		new Thread() {
			public void run() {
				SpeakManager.getInstance().speakPriorityDefault("正在导入");
				ContentValues cv = new ContentValues();
				cv.put("setname", bookSetName);
				cv.put("last_readed", System.currentTimeMillis());
				long setid = BookPreferences.getWritableDb(FileExplorer.this).insert("table_bookset", null, cv);

				for (FileItem fileItem : selectedItems) {
					// Items whose azw3 or mobi conversion returns null are skipped without a row.
					File target = resolveBookFile(fileItem.file);
					if (target == null) {
						continue;
					}
					cv.clear();
					cv.put("setid", setid);
					cv.put("bookname", target.getName());
					cv.put("bookpath", target.getAbsolutePath());
					long bookid = BookPreferences.getWritableDb(FileExplorer.this).insert("table_books", null, cv);

					cv.clear();
					cv.put("_id", bookid);
					// Writes the new row id into _id of every row in table_books with this path.
					BookPreferences.getWritableDb(FileExplorer.this).update("table_books", cv, "bookpath=?", new String[] {target.getAbsolutePath()});
				}

				SpeakManager.getInstance().speakPriorityDefault("导入成功");
				// Message 1 makes messageHandler finish the activity on the thread the handler was
				// created on.
				messageHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	/**
	 * Returns the converted epub for azw3 or mobi files, and the file itself otherwise. The
	 * converted result may be null.
	 */
	private static File resolveBookFile(File file) {
		if (FileItem.isMobiFile(file.getName())) {
			return EbookConverter.toEpub(file.getAbsolutePath());
		}
		return file;
	}
	
	/**
	 * Created with the activity, so it belongs to the main thread. It only reacts to message 1.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1){
				finish();
			}
		}
	};
	
	/**
	 * Rows at this level are command rows built from the label arrays, so each position maps to an
	 * import option.
	 */
	AdapterView.OnItemClickListener importModeClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommandItem item = (CommandItem) mItemList.get(position);
			final int cmdStrId = item.cmdStrId;
			if (cmdStrId == R.string.import_newbookset || cmdStrId == R.string.import_diffbookset) {
				// Once an import thread has been created, later clicks on these two options return
				// at once.
				if (importThread != null) {					
					return;
				}
				
				importThread = new Thread(){
						public void run() {
							SpeakManager.getInstance().speakPriorityDefault("正在导入");
							ContentValues cv = new ContentValues();
							
							for (FileItem fileItem : selectedItems) {
								File target = resolveBookFile(fileItem.file);
								if (target == null) {
									continue;
								}

								// Each book gets its own new set, named after the file name
								// without its extension.
								String setName = getBookSetName(target);
								cv.clear();
								cv.put("setname", setName);
								cv.put("last_readed", System.currentTimeMillis());
								long setid = BookPreferences.getWritableDb(FileExplorer.this).insert("table_bookset", null, cv);

								cv.clear();
								cv.put("setid", setid);
								cv.put("bookname", target.getName());
								cv.put("bookpath", target.getAbsolutePath());
								long bookid = BookPreferences.getWritableDb(FileExplorer.this).insert("table_books", null, cv);

								cv.clear();
								cv.put("_id", bookid);
								BookPreferences.getWritableDb(FileExplorer.this).update("table_books", cv, "bookpath=?", new String[] {target.getAbsolutePath()});
							}
							
							SpeakManager.getInstance().speakPriorityDefault("导入成功");
							messageHandler.sendEmptyMessage(1);
						}
					};
				importThread.start();
			} else if (cmdStrId == R.string.import_samebookset) {
				// Asks for one set name, and all selected books go into that single new set.
				InputDialog.openInput(FileExplorer.this, "请输入书集名称", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, 
						new InputDialog.IInputHandler() {
					@Override
					public void onInput(String text) {
						importIntoNewBookSet(text);
					}
				});
			} else if (cmdStrId == R.string.import_existbookset) {
		        // 书集选择。。。
		        String[] setProj = {"_id", "setname"};
		        final Cursor bookSets = BookPreferences.getWritableDb(FileExplorer.this).query("table_bookset", setProj, null, null, null, null, "last_readed DESC");	
		        // The do-while below reads the current row first, so it needs at least
		        // one row and the cursor moved to the first one.
		        if (bookSets.getCount() > 0) {
		        	bookSets.moveToFirst();
		        	final ArrayList<Integer> setIds = new ArrayList<Integer>();
		        	final ArrayList<String> setNames = new ArrayList<String>();
		        	do {
		        		// Set ids are stored in CommandItem.cmdStrId so bookSetClickListener can
		        		// read the chosen set back from the row.
		        		setIds.add(bookSets.getInt(bookSets.getColumnIndex("_id")));
		        		setNames.add(bookSets.getString(bookSets.getColumnIndex("setname")));
		        	} while (bookSets.moveToNext());
		        	ItemListPreparer listPreparer = new ItemListPreparer() {
						@Override
						public void doSomethingWithItemList() {
							mItemList.clear();
							for (int i = 0; i < setIds.size(); i++) {
								mItemList.add(new CommandItem(setIds.get(i), setNames.get(i)));
							}
						}
					};
		        	LevelInfo levelInfo = new LevelInfo(null, bookSetClickListener, listPreparer, listPreparer);
		        	levelInfo.setStrings(getString(R.string.booksetsel_w), getString(R.string.booksetsel_w) 
		        			+ ", 该界面是个列表界面, 列出了所有存在的书集，选中并点击，选择");
		        	notifyNewLevelEnter(FileExplorer.this, levelInfo);
                } else {
                	SpeakManager.getInstance().speakPriorityDefault("没有存在的书集");
                }
                // The cursor can be closed here because the preparer only captures the copied
                // lists.
                bookSets.close();
			}
		}
	};
	
	/**
	 * The row's cmdStrId holds the table_bookset _id chosen above. Every selected book is then
	 * inserted into that set on a background thread.
	 */
	AdapterView.OnItemClickListener bookSetClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			final int bookSetId = ((CommandItem)mItemList.get(position)).cmdStrId;
			new Thread(){
				public void run() {
					SpeakManager.getInstance().speakPriorityDefault("正在导入");
					ContentValues cv = new ContentValues();
					for (FileItem fileItem : selectedItems) {
						File target = resolveBookFile(fileItem.file);
						if (target == null) {
							continue;
						}
						cv.clear();
						cv.put("setid", bookSetId);
						cv.put("bookname", target.getName());
						cv.put("bookpath", target.getAbsolutePath());
						long bookid = BookPreferences.getWritableDb(FileExplorer.this).insert("table_books", null, cv);
						cv.clear();
						cv.put("_id", bookid);
						BookPreferences.getWritableDb(FileExplorer.this).update("table_books", cv, "bookpath=?", new String[] {target.getAbsolutePath()});
					}
					SpeakManager.getInstance().speakPriorityDefault("导入成功");
					messageHandler.sendEmptyMessage(1);
				}
			}.start();
		}
	};

	/**
	 * Returns the text before the last dot, so "My.Book.txt" gives "My.Book". A name with no dot,
	 * or one whose only dot is first, such as ".txt", gives an empty string.
	 */
	private String getBookSetName(File file) {
		String bookSetName = "";
		String setName = file.getName(); // 获取文件名
		int index = setName.lastIndexOf("."); // 找到扩展名分隔符的位置
		if (index != -1 && index > 0) { // 从后向前找到扩展名分隔符“.”的位置，并把它前面的字符段作为setname
			bookSetName = setName.substring(0, index);
		}
		return bookSetName;
	}
	
	private Thread importThread = null;
	/**
	 * Filled by countSelectedItems or by a single click in mode 5. All three import paths read it.
	 */
	private ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
	/**
	 * Kept so clicks can be refused while it runs, and so going back can cancel it.
	 */
	private SearchTask searchTask = null;
	/**
	 * Created on the first search and then cleared and reused. searchResultLoader reads it.
	 */
	private ArrayList<String> searchResults = null;
	
	/**
	 * Searches the MediaStore files table for txt, pdf and doc paths that contain a keyword.
	 */
	private class SearchTask extends AsyncTask<File, Integer, ArrayList<String>> {
		private String keyword;
		public SearchTask(String keyword){
			// Strips Unicode punctuation and symbol characters, so "a.b" becomes "ab". A null or
			// fully stripped keyword becomes empty, which matches every path.
			String regEx="[\\p{P}\\p{S}]";
			if(keyword!=null)
				keyword=keyword.replaceAll(regEx, "");
			if (TextUtils.isEmpty(keyword)) {
				this.keyword = "";
			} else {				
				this.keyword = keyword;
			}
		}
		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		protected ArrayList<String>  doInBackground(File... params) {
			ArrayList<String> results = new ArrayList<String>();
			String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };
			// The LIKE patterns are loose: '%.doc%' also matches .docx, and '%.txt%' matches
			// "/a/x.txt.bak". The loop below keeps only existing files whose real extension is
			// txt, doc or pdf.
			String selection = new StringBuilder()
					.append(MediaStore.Files.FileColumns.DATA)
					.append(" like '%")
					.append(keyword)
					.append("%.txt%'")
					.append(" or " + MediaStore.Files.FileColumns.DATA)
					.append(" like '%")
					.append(keyword)
					.append("%.pdf%'")
					.append(" or " + MediaStore.Files.FileColumns.DATA)
					.append(" like '%")
					.append(keyword)
					.append("%.doc%'").toString();
			// Sorted by display name with localized collation. A null cursor yields an empty
			// result.
			Cursor cursor = getContentResolver().query(
					MediaStore.Files.getContentUri("external"), 
					projection, 
					selection, 
					null,
					MediaStore.Files.FileColumns.DISPLAY_NAME + " collate localized");
	
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(1);
					File file = new File(path);
					String fileName = file.getName();
					// When there is no dot, lastIndexOf gives -1, so the whole name becomes the
					// extension and fails the check.
					String extension = (String) fileName.subSequence(
							fileName.lastIndexOf(".") + 1, fileName.length());
					if (file.isFile()
							&& (extension.equalsIgnoreCase("txt")
									|| extension.equalsIgnoreCase("doc") || extension
										.equalsIgnoreCase("pdf")))
						results.add(path);
				}
				cursor.close();
			}
	
			return results;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
	
			// This method is not called for a cancelled task, so cancelling on back pushes no
			// level.
			if (result == null || result.size() == 0) {
				SpeakManager.getInstance().speakDefault("没有找到任何书籍");
			} else {
				if (searchResults == null) {				
					searchResults = new ArrayList<String>();
				} else {
					searchResults.clear();
				}
				searchResults.addAll(result);
				LevelInfo levelInfo = new LevelInfo(null, mainItemClickListener, searchResultLoader, searchResultLoader);
				levelInfo.setStrings(getString(R.string.all_books_w), getString(R.string.all_books_w)+ ", 该界面列出所有书籍，选中并点击，进行相应操作。");
				notifyNewLevelEnter(FileExplorer.this, levelInfo);
			}
		}
	}
	
	/**
	 * The options depend on the selection size. One file gets a new set or an existing set.
	 * Several files get a shared new set, one set per book, or an existing set.
	 */
	private void showImportMenu() {
		int count = countSelectedItems();
		if (count == 0) {
			SpeakManager.getInstance().speakDefault("你未选中任何文件或文件夹,请选择！");
		} else if (count == 1) {
			int[] labels = { R.string.import_newbookset, R.string.import_existbookset };
			LevelInfo importMode = new LevelInfo(labels, importModeClickListener, null, null);
			importMode.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w)+ ", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
			notifyNewLevelEnter(this, importMode);
		} else {
			int[] labels = { R.string.import_samebookset, R.string.import_diffbookset, R.string.import_existbookset };
			LevelInfo importMode = new LevelInfo(labels, importModeClickListener, null, null);
			importMode.setStrings(getString(R.string.import_bookset_w), getString(R.string.import_bookset_w)+ ", 该界面是个列表界面, 列出了不同的导入图书方式，选中并点击，进行不同的导入操作");
			notifyNewLevelEnter(this, importMode);					
		}
	}
	
	/**
	 * Lists the stored search results with multi-select off.
	 */
	ItemListPreparer searchResultLoader = new ItemListPreparer()
	{
		public void doSomethingWithItemList() {
			mItemList.clear();
			inMultiSelect = false;
			for (String path : searchResults) {
				mItemList.add(new FileItem(new File(path)));
			}
		}
	};
	
    private void searchBooks(String keyword) {
        SpeakManager.getInstance().speakPriorityDefault("正在搜索！");
        searchTask = new SearchTask(keyword);
        // The task ignores its parameters, so it is started with none.
        searchTask.execute();
    }

    @Override
    public void onBackPressed(){
        SpeakManager.getInstance().speakPriorityDefault("返回");
        // At the top level, back cancels the activity. Deeper levels cancel any running search,
        // with interruption, before going back.
        if (mCurrentLevel == 1){
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            // Both branches return to the previous level. postOnCreate runs as well unless the
            // current list is a normal one that starts with a command row.
            if (mItemList.size() > 0 && !inMultiSelect && mItemList.get(0) instanceof CommandItem) {
                this.notifyBackToPreviousLevel(this);
            } else {
                this.notifyBackToPreviousLevel(this);
                postOnCreate();
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TtsManager.connectSpeakService(this);
		
		Intent intent = this.getIntent();
		// A missing extra gives 0, and both 0 and mode 3 without a suffix end the activity at once
		// with RESULT_CANCELED.
		invokeType = intent.getIntExtra("InvokeType", 0);
		if(invokeType == 3) {
			suffix = intent.getStringExtra("Suffix");
			if(suffix == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		if(invokeType == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		if (mListView != null) {
			mListView.setLongClickable(true);
			// Gesture action 23 toggles multi-select, and action 4 opens the import menu, but only
			// while multi-select is on.
			mListView.setGestureAction(23, new TouchGestureHandler.GestureAction() {
				@Override
				public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
					swicthSelectMode();
				}
			});
			mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
				@Override
				public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
					if (FileExplorer.inMultiSelect) {
						showImportMenu();					
					}
				}
			});
		}
		
		// The same preparer fills level 1, and the help text depends on the mode. Mode 3 keeps the
		// default strings.
		LevelInfo level1Info = new LevelInfo(null, mainItemClickListener, mainListLoader, mainListLoader);
		if(invokeType == 2)
			level1Info.setStrings("", getString(R.string.bookfilelist_w) + "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
		else if(invokeType == 1)
			level1Info.setStrings("", getString(R.string.musicfilelist_w) + "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
		else if(invokeType == 4)
			level1Info.setStrings("VCF文件查找界面", "VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
		else if(invokeType == 5)
			level1Info.setStrings("", getString(R.string.bookfilelist_w) + "，该界面是个列表界面，列出了目录下的所有书目，选中要导入的图书导入");
		notifyNewLevelEnter(this, level1Info);
	}
	
	private void swicthSelectMode() {
		// Only mode 5 file levels qualify. Directories sort before files, so the last row is a
		// regular file whenever the listing holds any file, and otherwise nothing changes.
		if ((invokeType == 5) && (mCurrentLevel >= 2)) {
			int size = mItemList.size();
			if (size > 0 
					&& mItemList.get(size - 1) instanceof FileItem) {
				if (!((FileItem)mItemList.get(size -1)).file.isFile()) {
					return;
				}
				inMultiSelect = !inMultiSelect;
				SpeakManager.getInstance().speakPriorityDefault(inMultiSelect ? "切换到多选模式" : "退出多选模式");
				if (inMultiSelect) {
					// Entering multi-select puts the select-all command at index 0, and leaving
					// removes it. The select-all handlers depend on that position.
					mItemList.add(0, new CommandItem(R.string.select_all, getString(R.string.select_all)));
				} else {
					mItemList.remove(0);
				}
				// Selections and the shared count are cleared on every switch, so a new session
				// starts with nothing selected.
				for (BaseItem2 baseItem : mItemList) {
					if (baseItem instanceof FileItem) {
						FileItem item = (FileItem)baseItem;					
						item.selected = false;					
					}
				}
				selectedCount = 0;
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == getCenterKeyCode() || keyCode ==getEnterKeyCode())) {
            // The first nine down events of a press pass to the default handling. The tenth marks
            // the press as held, and later repeats pass through again because centerKeyHeld is
            // set.
            if(++keyPressCount < 10 || centerKeyHeld){
                return super.onKeyDown(keyCode, event);
            }

            centerKeyHeld = true;
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);

            // A long press in multi-select announces the selection size and defers the menu to
            // key-up. Outside multi-select it enters multi-select.
            if (inMultiSelect) {
                int count = countSelectedItems();
                if (count == 0) {
                    SpeakManager.getInstance().speakDefault("你未选中任何文件或文件夹,请选择！");
                } else {
                    SpeakManager.getInstance().speakDefault("[n2]已选中" + count + "个书目文件");
                    selectedHintPending = true;
                }
            } else {
                swicthSelectMode();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            // A held press consumes its release, so no ordinary click follows. The import menu
            // opens only if the long press found a selection.
            if (centerKeyHeld) {
                if (selectedHintPending) {
                    showImportMenu();
                }
                keyPressCount = 0;
                centerKeyHeld = false;
                selectedHintPending = false;
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // The delete key switches multi-select on release.
            swicthSelectMode();
        }
        // Any other release clears the long-press state before normal handling.
        keyPressCount = 0;
        centerKeyHeld = false;
        selectedHintPending = false;
        return super.onKeyUp(keyCode, event);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any restore from saved state closes the activity instead of rebuilding its level stack.
        finish();
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume, which runs after it.
        if (ReadingSession.checkBookOpened(this)){
            ifPlayEnterStringOnResume = true;
        } else {
            ifPlayEnterStringOnResume = false;
        }
        super.onResume();
    }

    @Override
    protected void promptAtSituation(int focusedItemIndex, int itemCount, int itemCountPerPage) {
		// Level 1 counts its rows as directories, and deeper levels count them as books or music
		// by mode. Modes 3 and 4 get no report.
		if (mCurrentLevel == 1)	{
			if (invokeType == 2 || invokeType == 5)
				this.listReportTemplate(focusedItemIndex, itemCount,
						itemCountPerPage, "目录文件列表界面", "个目录");
			else if (invokeType == 1)
				this.listReportTemplate(focusedItemIndex, itemCount,
						itemCountPerPage, "目录文件列表界面", "个目录");
		} else {
			if (invokeType == 2 || invokeType == 5)
				this.listReportTemplate(focusedItemIndex, itemCount,
						itemCountPerPage, "目录文件列表界面", "本书目");
			else if (invokeType == 1)
				this.listReportTemplate(focusedItemIndex, itemCount,
						itemCountPerPage, "目录文件列表界面", "个音乐");
		}
    }
}

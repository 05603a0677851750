/*
 * Lets the user pick a document to open, either from a recent-file history or by browsing storage
 * cards. onCreate shows the history list when FileHistory has entries and otherwise the card list.
 * Both lead to enterDirectory, which lists a folder through fileFilter, sorts the FileItem rows
 * and recurses into subfolders. Opening a file is passed to FileHistory.openFile, after which the
 * activity finishes.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import storage.ExtraModeChecker;

public class MainActivity extends CommonListActivity {

	/**
	 * Chinese-locale collator used by FileItem.compareTo to order names of the same kind.
	 */
	final Comparator<Object> collator = Collator.getInstance(Locale.CHINA);
	private FileHistory history;

	private class FileItem extends BaseItem2 {

		final File file;
		final String name;
		final String description;

		public FileItem(File file) {
			this.file = file;
			this.name = file.getName();
			this.description = file.isDirectory() ? "目录" : "文档";
		}

		boolean isFolder() { return file.isDirectory(); }

		// 目录排在文档前面，同类按名称排序
		@Override
		public int compareTo(Object another) {
			final FileItem fileItem = (FileItem) another;
			// Folders weigh 1 and documents 2, so a folder compared with a document gives 1 - 2 =
			// -1 and sorts first; equal weights fall through to the collator.
			final int currentWeight = file.isDirectory() ? 1 : 2;
			final int anotherWeight = fileItem.file.isDirectory() ? 1 : 2;
			if (currentWeight != anotherWeight) {
				return currentWeight - anotherWeight;
			}
			return collator.compare(file.getName(), fileItem.file.getName());
		}

		@Override
		protected String getDescription() {
			return description;
		}

		@Override
		protected int getIconResourceId() {
			return isFolder() ? R.drawable.ic_launcher_folder : R.drawable.icon_book;
		}

		@Override
		protected String getItem() { return name; }


		@Override
		protected String getSpeakString() {
			final StringBuilder builder = new StringBuilder();
			if (isFolder()) {
				builder.append(name);
				builder.append(",");
				// Storage-card items built by the second constructor have a null description, so
				// they are spoken as the name plus a comma.
				if (description != null)
					builder.append(description);
			} else {
				builder.append(name);
				builder.append(",大小");
				builder.append(DeviceInfo2.formatSize(file.length()));
			}
			return builder.toString();
		}

		public FileItem(File file, String name) {
			this.file = file;
			this.name = name;
			this.description = null;
		}
	}

	final private FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			File file = new File(dir, name);
			if (file.isHidden()) {
				return false;
			}
			if ("LOST.DIR".equals(name)) {
				return false;
			}
			if (file.isDirectory()) {
				return true;
			}
			// Matches the lower-cased name, so Notes.TXT passes, while .txt alone fails because
			// the pattern needs at least one character before the dot.
			return Pattern.matches("^.+\\.(txt|pdf|doc|docx)$",
					name.toLowerCase(Locale.ENGLISH));
		}
	};

	private void enterDirectory(final File file) {
		// listFiles returns null when the path cannot be listed; that case and an empty result are
		// both announced without pushing a screen.
		final File[] files = file.listFiles(fileFilter);
		if (files == null || files.length == 0) {
			Fusion.syncForceTTS("此目录下没有文档");
			return;
		}
		final List<BaseItem2> items = new ArrayList<>();
		int fileCount = 0;
		for (File value : files) {
			if (value.isFile()) fileCount++;
			items.add(new FileItem(value));
		}
		Collections.sort(items);
		// Counts every listed entry, but only files count as documents, e.g. 3 folders and 2 files
		// give 共5项,2个文档.
		final String prompt = "目录文件列表界面,共" + files.length + "项," + fileCount + "个文档";
		enter(new CommonListFragment(this) {
			@Override
			public String getPromptText() {
				return prompt;
			}

			@Override
			public void fillListView(List<BaseItem2> list) {
				list.addAll(items);
			}

			@Override
			public void onDataItemClicked(BaseItem2 item) {
				final FileItem fileItem = (FileItem) item;
				final File file = fileItem.file;
				if (fileItem.isFolder()) {
					enterDirectory(file);
				} else {
					// The browser finishes only when openFile reports success; otherwise the list
					// stays.
					if (history.openFile(mActivity, file.getAbsolutePath())) {
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new FileHistory();
		if (history.isHistoryEmpty()) {
			enterStorageCards();
		} else {
			enterMainFragment();
		}
	}

	private void enterMainFragment() {
		enter(new CommonListFragment(this) {

			// The history is read once, when the fragment is created; row indexes point into this
			// snapshot, and -1 is kept for the open row.
			private List<String> paths = history.getOpenHistory();

			@Override
			public void fillListView(List<BaseItem2> list) {
				list.add(new CommandItem(-1, "打开"));
				for (int i = 0; i < paths.size(); i++) {
					String path = paths.get(i);
					File file = new File(path);
					list.add(new CommandItem(i, file.getName(), path));
				}
			}

			@Override
			public String getPromptText() {
				return "文档选择界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem ci) {
				final int cmdStrId = ci.cmdStrId;
				if (cmdStrId == -1) {
					enterStorageCards();
				} else {
					String path = paths.get(cmdStrId);
					// Existence is checked at click time because a listed path may have been
					// removed since it was recorded.
					if (new File(path).exists()) {
						history.openFile(mActivity, path);
						finish();
					} else {
						Fusion.syncTTS("文件已被删除!");
					}
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void enterStorageCards() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> list) {
				String[] paths = ExtraModeChecker.getStoragePaths(mActivity, false);
				// cardIndex advances only for accepted paths. With three paths where the first is
				// missing or reports zero total space, the other two become 存储卡1 and 存储卡2.
				for (int i = 0, cardIndex = 1; i < paths.length; i++) {
					File file = new File(paths[i]);
					if (file.exists() && file.getTotalSpace() > 0) {
						list.add(new FileItem(file, "存储卡" + cardIndex++));
					}
				}
			}

			@Override
			public String getPromptText() {
				return "储存卡界面";
			}

			@Override
			public void onDataItemClicked(BaseItem2 item) {
				final FileItem fileItem = (FileItem) item;
				enterDirectory(fileItem.file);
			}
		});
	}
}

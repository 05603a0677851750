package com.elvator.filemanager;

import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.elvator.common.BaseItem2;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 普通文件列表项（java.io.File）
 */
public class FileItem extends BaseItem2 implements Runnable {

	final static Comparator<Object> nameComparator = Collator.getInstance(Locale.CHINA);

	private File file;
	protected String displayName;

	private boolean selectable = false;
	private boolean selected = false;

	protected String sizeText;
	private FileType fileType;
	private String description = null;
	private Handler handler;

	public FileItem(File file) {
		super();
		// isDummy stays true until startLoading starts the loader thread.
		this.isDummy = true;
		setFile(file);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
		this.displayName = file.getName();
		this.fileType = null;
	}

	public String getFileName() {
		return displayName;
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public FileType getFileType() {
		if (fileType == null) {
			fileType = FileType.getFileType(file);
		}
		return fileType;
	}

	public String getModifiedTime() {
		return FileUtils.formatModifiedTime(file.lastModified(), false);
	}

	public String getMime() {
		return getMimeType(file);
	}

	/**
	 * Looks the lowercased extension up in MimeTypeMap; unknown extensions give "*\/*".
	 */
	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
		return mime == null ? "*/*" : mime;
	}

	/**
	 * Directories sort ahead of files.
	 */
	public int getSortGroup() {
		return file.isDirectory() ? 1 : 2;
	}

	/**
	 * A directory yields its visible item count, such as "3项". A file yields the size, a comma,
	 * then the modified time.
	 */
	protected String describe(boolean isSpeak) {
		StringBuilder info = new StringBuilder();
		if (sizeText != null) {
			info.append(sizeText);
		}
		if (file.isFile()) {
			info.append(',').append(FileUtils.formatModifiedTime(file.lastModified(), isSpeak));
		}
		return info.toString();
	}

	@Override
	public int compareTo(Object another) {
		FileItem item = (FileItem) another;
		int group = getSortGroup();
		int anotherGroup = item.getSortGroup();
		if (group != anotherGroup) {
			return group - anotherGroup;
		}
		if (FileSettings.getSortType() != 0) {
			long diff = item.getFile().lastModified() - file.lastModified();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
		return nameComparator.compare(getFileName(), item.getFileName());
	}

	@Override
	protected String getDescription() {
		return description;
	}

	@Override
	protected int getIconResourceId() {
		return getFileType().getIconResourceId();
	}

	@Override
	protected String getItem() {
		return getFileName() + getSelectionText();
	}

	@Override
	protected String getSpeakString() {
		if (sizeText == null) {
			run();
		}
		StringBuilder sb = new StringBuilder();
		boolean speakOrder = FileSettings.isSpeakOrder();
		if (speakOrder) {
			sb.append(getFileType().getName());
		}
		if (FileSettings.isEnglishNameTranslate()) {
			sb.append("[h1]");
		}
		sb.append(getItem());
		if (!speakOrder) {
			sb.append(getFileType().getName());
		}
		sb.append(",[n2]").append(describe(true));
		return sb.toString();
	}

	protected String getSelectionText() {
		if (selectable) {
			return selected ? "  已选中" : "  未选中";
		}
		return "";
	}

	@Override
	public boolean isLongClickable() {
		return true;
	}

	@Override
	public boolean isMultiSelectable() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return selectable;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean f) {
		selected = f;
	}

	/**
	 * Changing selectability also clears any earlier selection.
	 */
	public void setSelectable2(boolean selectable) {
		this.selectable = selectable;
		this.selected = false;
	}

	public boolean toggleSelected() {
		selected = !selected;
		return selected;
	}

	/**
	 * Only the first call starts a thread; message 0 on uiHandler reports the loaded description.
	 */
	public void startLoading(Handler uiHandler) {
		if (!isDummy) {
			return;
		}
		handler = uiHandler;
		isDummy = false;
		new Thread(this).start();
	}

	@Override
	public void run() {
		fileType = FileType.getFileType(file);
		if (file.isFile()) {
			sizeText = FileUtils.formatSize(file.length());
		} else if (file.isDirectory()) {
			File[] files = file.listFiles(FileUtils.fileFilter);
			sizeText = files == null ? "" : files.length + "项";
		} else {
			sizeText = "";
		}
		description = describe(false);
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
}

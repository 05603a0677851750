package com.elvator.filemanager;

import android.os.Handler;

import com.elvator.common.BaseItem2;
import androidx.documentfile.provider.DocumentFile;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 普通文件列表项
 * 
 */
public class FileListItem2 extends BaseItem2 implements Runnable {
	
	/**
	 * Names are compared with a Chinese-locale Collator rather than by raw char order.
	 */
	final static Comparator<Object> COLLATOR = Collator.getInstance(Locale.CHINA);
	
	private DocumentFile file;
	private String fileName;

	boolean selectable = false;

	private boolean selected = false;

	private int index = -1;

	protected String sizeText;

    private FileType fileType;
	private boolean showInfo = true;
	private final int sortRank;

	private String description = null;

    private Handler handler;
    
    /**
	 * 创建一个文件列表项
	 * 
	 * @param file 文件
	 */
	public FileListItem2(DocumentFile file) {
		super();
		// isDummy stays true until startLoading starts the loader thread, so each item loads at
		// most once.
		this.isDummy = true;
		this.file = file;
		// Directories rank 1 and files rank 2, so directories always sort ahead of files.
		this.sortRank = file.isDirectory() ? 1 : 2;
        this.fileName = file.getName();
	}

	/**
	 * A directory yields only its count, such as "3项". A file yields the size, a comma, then the
	 * modified time.
	 */
	protected String buildInfo(boolean isSpeak) {
		StringBuilder info = new StringBuilder();
		if (showInfo && sizeText != null) {
			info.append(sizeText);
			if (file.isFile()) {
				info.append(',');
			}
		}
		if (file.isFile()) {
			info.append(FileUtils.formatModifiedTime(file.lastModified(), isSpeak));
		}
		return info.toString();
	}

	public DocumentFile getFile() {
		return file;
	}

	protected int getRank() {
		return sortRank;
	}

	/**
	 * Rank decides first. Within a rank, a nonzero sort type orders newest first; otherwise names
	 * are compared.
	 */
	@Override
	public int compareTo(Object another) {
		FileListItem2 other = (FileListItem2) another;
		int thisRank = this.getRank();
		int otherRank = other.getRank();

		if (thisRank != otherRank) {
			return thisRank - otherRank;
		}
		if (FileSettings.getSortType() != 0) {
			// The long difference is reduced to a sign rather than cast, because an int cast could
			// overflow and flip the order.
			long diff = other.getFile().lastModified() - this.getFile().lastModified();
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else {
				return 0;
			}
		} else {
			// 名称排序
			return COLLATOR.compare(this.getFileName(), other.getFileName());
		}
	}

	public FileType getFileType() {
		return fileType;
	}

	protected String getTypeName() {
		return fileType.getName();
	}
    
    public String getPath(){
        return file.getUri().getPath();
    }

	@Override
	protected String getDescription() {
		return description;
	}

	public String getFileName() {
        return fileName;
	}

	@Override
	protected int getIconResourceId() {
        if (fileType == null) {
            return super.getIconResourceId();
        }
		return fileType.getIconResourceId();
	}

	@Override
	protected String getItem() {
		return getFileName() + getSelectionText();
	}

	@Override
	protected String getSpeakString() {
        // A null fileType means run() hasn't finished. It is run synchronously here so the type
        // name and info exist before speaking.
        if (fileType == null) {
            run();
        }
		StringBuilder sb = new StringBuilder();
		
		boolean speakOrder = FileSettings.isSpeakOrder();
		boolean englishNameTranslate = FileSettings.isEnglishNameTranslate();
		
		if (speakOrder) {
			sb.append(getTypeName());
		}
		if (englishNameTranslate) {
			sb.append("[h1]");
		}
		sb.append(getItem());
		if (!speakOrder) {
			sb.append(getTypeName());
		}
		sb.append(",[n2]").append(buildInfo(true));
		return sb.toString();
	}

	protected String getSelectionText() {
		if (selectable) {
			return selected ? "  已选中" : "  未选中";
		} else {
			return "";
		}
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

	public void setFile(DocumentFile file) {
		this.file = file;
		this.fileName = file.getName();
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}

	/**
	 * Only the first call starts a thread. Later calls return at once because isDummy is then
	 * false.
	 */
	public void startLoading(Handler uiHandler) {
        if (!isDummy) {
            return;
        }
        handler = uiHandler;
        new Thread(this).start();
        isDummy = false;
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

    @Override
    public void run() {
        fileType = FileType.getFileType(file);
        if (file.isFile()) {
            sizeText = FileUtils.formatSize(file.length());
        } else if (file.isDirectory()) {
            DocumentFile[] files = file.listFiles();
            // If the children can't be listed, no count is shown. Hidden children are left out of
            // the count.
            if (files == null) {
                sizeText = null;
            } else {
                int count = 0;
                for (DocumentFile f : files) {
                    if (FileVisibility.isVisible(f)) {
                        count++;
                    }
                }
                sizeText = count + "项";
            }
        } else {
            sizeText = null;
        }

        description = buildInfo(false);

        // Message 0 tells the UI the size text and description are ready.
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    @Override
    public void setSelected(boolean f) {
        selected = f;
    }
}

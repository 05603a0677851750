/*
 * Defines each file-browser command as an enum constant. Each constant holds a string resource for
 * its label and a flag that says whether it applies when several files are selected. A list screen
 * calls getCmdListItem on each constant for the current selection. The method returns null to hide
 * the command, or a CommandItem keyed by the constant's ordinal, so the ordinal identifies the
 * chosen command afterwards. For a single item, the choice rests on the item's FileType, its name
 * or extension, whether it is an ApkListItem, an installed package's version code, and
 * FileSettings quick-access state.
 */
package com.elvator.filemanager;

import android.content.Context;

import com.elvator.common.CommandItem;
import com.elvator.common.Util2;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public enum FileOperate {
	RUN(R.string.run),
	OPEN(R.string.open_file),	OPEN_WITH_DMBOOK(R.string.dianmingbook_open),
	OPEN_WITH_DMNOTE(R.string.dianmingnote_open),
	OPEN_WITH_DMEditor(R.string.dmeditor_open),//用文档编辑器打开，包括pdf、doc文档和txt笔记
	DECOMPRESS(R.string.decompression_file),
	DECOMPRESS_IN(R.string.decompression_file_incurrentdir),
	DECOMPRESS_TO(R.string.decompression_file_increatedir),
	MOVE(R.string.move_file, true),
	COYP(R.string.copy_file, true),
	PASTE(R.string.paste_file),
	RENAME(R.string.rename_file),
	DELETE(R.string.delete_file, true),
	COMPRESS(R.string.compression_file, true),
	ATTRIBUTE(R.string.attribute),
	SEND(R.string.send_file),
	BE_RINGTONE(R.string.tobe_ringone),
	BE_SMS_RINGTONE(R.string.tobe_smsnotification),
	SCAN(R.string.refresh),
	MKDIR(R.string.make_dir),
	OPENDIR(R.string.openfiledir),
	REMOVE_ALLAPP(R.string.remove_allapp),
	OPEN_WITH(R.string.open_with),
	BE_RINGTONE_SIM1(R.string.tobe_ringone_sim1),
	BE_RINGTONE_SIM2(R.string.tobe_ringone_sim2),
	OCR(R.string.ocr),
	ADD_QUICK_ACCESS(R.string.add_quick_access),
	RM_QUICK_ACCESS(R.string.rm_quick_access),
	EFFECT_THEME(R.string.effect_theme),
	AUDIO_TO_TEXT(R.string.audio_to_text),
	IMAGE_RECOGNITION(R.string.image_recognition),
	IMAGE_DESC(R.string.image_desc),
	;

	/**
	 * String resource used as the label; it is also compared near the end of getCmdListItem to
	 * pick the two constants whose labels get extra text.
	 */
	private final int strId;
	/**
	 * Only MOVE, COYP, DELETE and COMPRESS set this, so they are the only commands offered when
	 * several files are selected.
	 */
	private final boolean isMultipleFilesOperate;
	
	FileOperate(int strId) {
		this(strId, false);		
	}
	
	FileOperate(int strId, boolean isMultipleFilesOperate) {
		this.strId = strId;
		this.isMultipleFilesOperate = isMultipleFilesOperate;
	}
	
	/**
	 * True when the package checked here reports a version code above 5474. It switches text files
	 * between OPEN_WITH_DMNOTE and OPEN_WITH_DMEditor, so exactly one of the two appears for a
	 * name ending in lowercase .txt.
	 */
	public static boolean isDMEditorSupport(Context context) {
		return Util2.getVersionCode(context, "com.elvator.phoneapp") > 5474;
	}
	public CommandItem getCmdListItem(CommonListActivity activity, FileItem fileItem, boolean isMultipleFiles) {
		// With several files selected, the per-type checks are skipped: a multi-file constant goes
		// straight to building its label, and any other constant returns null.
		if (isMultipleFiles) {
		    if (!isMultipleFilesOperate) {
		        return null;
		    }
		} else {
			// Each case either returns null to hide the command or breaks to show it. Constants
			// with no case here, such as MOVE, DELETE, RENAME, SCAN, OPENDIR or OPEN_WITH, are
			// always shown for a single item.
			switch (this) {
			case RUN:
				if (fileItem instanceof ApkListItem) {
					return new CommandItem(this.ordinal(), ((ApkListItem)fileItem).getRunLabel());
				}
				return (null);
			case OPEN:
				// Plain open is hidden for installers and for books, archives, music, recordings
				// and videos; folders, photos and other files keep it.
				if (!(fileItem instanceof ApkListItem) &&
					   (fileItem.getFileType() != FileType.BOOK) &&
					   (fileItem.getFileType() != FileType.COMPRESSED) &&
					   (fileItem.getFileType() != FileType.AUDIO_MUSIC) &&
					   (fileItem.getFileType() != FileType.AUDIO_RECORD) &&
					   (fileItem.getFileType() != FileType.VIDEO)) {
					break;
				}
				return (null);
			case OPEN_WITH_DMBOOK:

					if (!(fileItem.getFileType() == FileType.BOOK))
						return (null);

				break;
			case OPEN_WITH_DMNOTE:
				if(isDMEditorSupport(activity))return null;
				// Unlike the editor check below, this suffix test is case-sensitive, so NOTE.TXT
				// does not match.
				if (!fileItem.getFileName().endsWith(".txt"))
					return (null);

				break;
				case OPEN_WITH_DMEditor:
					if(!isDMEditorSupport(activity))return null;
					// Lowercased so that a name like Report.PDF matches; .docx additionally needs
					// the higher version code checked below.
					String name = fileItem.getFileName().toLowerCase(Locale.ENGLISH);
					if (!Pattern.matches("^.+\\.(txt|pdf|doc|docx)$", name))
						return (null);
					if(Pattern.matches("^.+\\.docx$", name)){
						int version =Util2.getVersionCode(activity, "com.elvator.phoneapp") ;
						if(version<5642)return null;

					}
					break;
			case PASTE:
				if ((fileItem.getFileType() != FileType.FOLDER))
					return (null);
				break;
			case ATTRIBUTE:
			case MKDIR:
				if ((fileItem.getFileType() != FileType.FOLDER))
					return null;

				break;
			case SEND:
				// Sending needs a regular file, so folders are excluded even though the FileType
				// is not checked.
				if (!fileItem.getFile().isFile())
				    return null;
				break;
			case DECOMPRESS:
			case DECOMPRESS_IN:
			case DECOMPRESS_TO:
				if ((fileItem.getFileType() != FileType.COMPRESSED))
					return null;

				break;
			case BE_RINGTONE:
			case BE_RINGTONE_SIM1:
			case BE_RINGTONE_SIM2:
			case BE_SMS_RINGTONE:
				if ((fileItem.getFileType() != FileType.AUDIO_MUSIC))
					return null;

				break;
			case AUDIO_TO_TEXT:
				final File file = fileItem.getFile();
				String fileName = file.getName().toLowerCase(Locale.ENGLISH);

				// Accepts only non-empty regular files whose lowercased extension is in this list;
				// flac and wma count as AUDIO_MUSIC but are not listed here.
				if (file.isFile() && file.length() > 0 &&
						Pattern.matches("^.+\\.(mp3|wav|m4a|3gp|amr|aac|ogg)$", fileName.toLowerCase(Locale.ENGLISH))) {
					break;
				}
				return null;
			case COMPRESS:
				if ((fileItem.getFileType() == FileType.COMPRESSED))
					return null;

				break;
			case REMOVE_ALLAPP:
				if (!(fileItem instanceof ApkListItem))
					return null;
				break;
			case OCR:
			case IMAGE_DESC:
			case IMAGE_RECOGNITION:
				if (fileItem.getFileType() != FileType.PHOTO) {
					return null;
				}
				break;
			case ADD_QUICK_ACCESS:
				// Add and remove are mutually exclusive for a folder, decided by whether
				// FileSettings already lists it as quick access.
				if (fileItem.getFileType() != FileType.FOLDER || FileSettings.isQuickAccess(fileItem.getFile())) {
					return null;
				}
				break;
			case RM_QUICK_ACCESS:
				if (fileItem.getFileType() != FileType.FOLDER || !FileSettings.isQuickAccess(fileItem.getFile())) {
					return null;
				}
				break;
				case EFFECT_THEME:
					if ((fileItem.getFileType() != FileType.EFFECT_THEME))
						return null;

					break;
			}
		}

		// Labels are built here, after filtering. DECOMPRESS_TO appends the archive name with its
		// last extension removed, so backup.tar.zip gives backup.tar; a name without a dot is used
		// whole.
		if (this.strId == R.string.decompression_file_increatedir) {
			String fileName = fileItem.getFile().getName();
			int pos = fileName.lastIndexOf(".");
			if (pos != -1)
				fileName = fileName.substring(0, pos);
			return new CommandItem(this.ordinal(), activity.getString(this.strId) + " " + fileName);
		} else if (this.strId == R.string.openfiledir) {
			// OPENDIR shows the file's path as a second line. When a storage root is found, the
			// root's parent prefix is cut: for a root /mnt/sdcard and a file /mnt/sdcard/a/b.txt
			// the line reads /sdcard/a/b.txt. Otherwise the absolute path is kept.
			File file = fileItem.getFile();
			String path = file.getAbsolutePath();
			File rootDir = FileUtils.findRoot(file);
			if (rootDir != null) path = path.substring(rootDir.getParent().length());	// 有时候不能找到这个文件的 root storage root		
			return new CommandItem(this.ordinal(), activity.getString(this.strId), path);	
		}

		return new CommandItem(this.ordinal(), activity.getString(this.strId));
	}
	/**
	 * Same selection rule for FileListItem2 entries: several files need the multi-file flag, and
	 * for a single entry only OPEN is checked, which only folders keep.
	 */
	public CommandItem getCmdListItem(CommonListActivity activity, FileListItem2 fileItem, boolean isMultipleFiles) {
		if (isMultipleFiles) {
		    if (!isMultipleFilesOperate) {
		        return null;
		    }
		} else {
			switch (this) {
				case OPEN:
					if (fileItem.getFileType() != FileType.FOLDER)
						return (null);
					break;
			}
		}
		return new CommandItem(this.ordinal(), activity.getString(this.strId));
	}
}

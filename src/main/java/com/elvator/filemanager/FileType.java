/*
 * Classifies files for the browser by lowercased extension. Each category carries a display name,
 * an icon resource and, for types with extensions, a SQL selection on a _data column.
 */
package com.elvator.filemanager;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Locale;

public enum FileType {
	AUDIO_MUSIC("音乐", "mp3;wav;m4a;3gp;aac;ogg;amr;flac;wma;", R.drawable.ic_song),	
	AUDIO_RECORD("录音", "amr;", R.drawable.ic_song),	
	BOOK("书目", "txt;doc;pdf;docx;epub;", R.drawable.ic_book),	
	APK("安装包", "apk;", R.drawable.ic_apk),	
	COMPRESSED("压缩文件", "rar;zip;", R.drawable.ic_compressed),	
	PHOTO("图片", "jpg;gif;png;jpeg;", R.drawable.ic_photo),	
	VIDEO("视频", "mov;avi;dat;mpeg;wmv;mp4;flv;mkv;rmvb;rm;", R.drawable.ic_video),	
	FILE("文件"),
	FOLDER("目录", R.drawable.ic_folder),
	EFFECT_THEME("音效主题", "dmet;", R.drawable.ic_song),
	RECENTLY_FILE("最近使用文件");
	
	private String name;
	/**
	 * Semicolon-terminated extension list; it stays null for FILE, FOLDER and RECENTLY_FILE, which
	 * are never matched by extension.
	 */
	private String suffixes;
	private int iconResourceId;

	
	FileType(String name) {
		this.iconResourceId = R.drawable.ic_unknow;
		this.name = name;
	}	
	
	FileType(String name, int iconResourceId) {
		this.name = name;
		this.iconResourceId = iconResourceId;
	}

	FileType(String name, String fs) {
		this.iconResourceId = R.drawable.ic_unknow;
		this.name = name;
		this.suffixes = fs;
	}
	
	FileType(String name, String fs, int iconResourceId) {
		this.name = name;
		this.suffixes = fs;
		this.iconResourceId = iconResourceId;
	}
	
	public int getIconResourceId() {
		return iconResourceId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getQuerySelection() {
		// Empty pieces are skipped. PHOTO, for example, yields (_data like '%.jpg' or _data like
		// '%.gif' or _data like '%.png' or _data like '%.jpeg').
		String[] extensions = getSuffixes().split(";");
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		boolean isFirst = true;
		for (String extension : extensions) {
			if (TextUtils.isEmpty(extension)) continue;
			
			if (!isFirst) sb.append(" or ");
			else isFirst = false;
			
			sb.append("_data like '%.");
			sb.append(extension);
			sb.append("'");
		}
		
		sb.append(")");
		return sb.toString(); 
	}

	public String getSuffixes() {
		return suffixes;
	}
	
	
	public static FileType getFileType(File file) {
		// Folders are detected from the file system, not from the name.
		if (file.isDirectory()) return FOLDER;
		
		return getFileType(file.getName());
	}

	public static FileType getFileType(DocumentFile file) {
		if (file.isDirectory()) return FOLDER;

		return getFileType(file.getName());
	}

	public static FileType getFileType(String fileName) {
		fileName = fileName.toLowerCase(Locale.ENGLISH);
		int dotPosition = fileName.lastIndexOf(".");
		// With no dot, lastIndexOf gives -1 and the whole name becomes the suffix, so README is
		// looked up as readme and falls through to FILE.
		String fileSuffix = fileName.substring(Math.max(0, dotPosition + 1));
				
		// Categories are tried in declaration order and the first match wins, so amr, listed under
		// both AUDIO_MUSIC and AUDIO_RECORD, resolves to AUDIO_MUSIC. The wrapping semicolons make
		// mp3 match ;mp3; but stop a suffix such as p3 from matching inside it.
		for (FileType category : FileType.values()) {
			// 按完整后缀匹配，避免部分后缀误判
			if (category.suffixes != null && (";" + category.suffixes).contains(";" + fileSuffix + ";")) {
				return category;
			}				
		}
		
		return FILE;
	}
}

/*
 * Keeps a most-recent-first list of opened file paths, capped at 50, plus a per-file reading
 * position, and persists both as JSON strings through SpeechManager's string settings. The
 * constructor loads both collections and every mutating method ends with saveHistory, which
 * rewrites both keys together. openFile is the entry point: .txt files are recorded and opened in
 * ContentDetailEditor, other files are handed to an external notepad activity. PDF entries also
 * own a cache folder next to the file, which removal and clearing delete.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.AppInstallGuard;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileHistory {

	private final String openHistoryKey = "supperedit_open_history";

	private final String readRecordKey = "supperedit_read_record";

	private final List<String> openHistory;
	private final Map<String, String> readRecords;

	/**
	 * A missing or empty stored string starts an empty collection; otherwise the saved JSON array
	 * or map is parsed back.
	 */
	public FileHistory() {
		{
			final String history = SpeechManager.getInstance()
					.getStringRemote(openHistoryKey, null);
			if (TextUtils.isEmpty(history)) {
				openHistory = new ArrayList<String>();
			} else {
				openHistory = JSON.parseArray(history, String.class);
			}
		}

		{
			final String record = SpeechManager.getInstance()
					.getStringRemote(readRecordKey, null);
			if (TextUtils.isEmpty(record)) {
				readRecords = new HashMap<String, String>();
			} else {
				readRecords = JSON
						.parseObject(
								record,
								new TypeReference<HashMap<String, String>>() {
								});
			}
		}
	}

	/**
	 * For "/sdcard/a.pdf" the cache folder is "/sdcard/a"; only its direct children are deleted
	 * before the folder itself.
	 */
	private void deletePdfCache(String path) {
		if (path.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
			final File outputDir = new File(path.substring(0, path.length()
					- ".pdf".length()));
			if (outputDir.isDirectory()) {
				final File[] files = outputDir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
				outputDir.delete();
			}
		}
	}

	private void saveHistory() {
		SpeechManager.getInstance().setStringRemote(openHistoryKey,
				JSON.toJSONString(openHistory));
		SpeechManager.getInstance().setStringRemote(readRecordKey,
				JSON.toJSONString(readRecords));
	}

	/**
	 * Re-adding a path moves it to the front instead of duplicating it; with 51 entries the oldest
	 * is dropped along with its read record.
	 */
	public void addToHistory(String path) {
		openHistory.remove(path);
		openHistory.add(0, path);
		if (openHistory.size() > 50) {
			final String removed = openHistory.remove(openHistory.size() - 1);
			readRecords.remove(removed);
		}
		saveHistory();
	}

	public void clearHistory() {
		for (String path : openHistory) {
			deletePdfCache(path);
		}
		openHistory.clear();
		readRecords.clear();
		saveHistory();
	}

	/**
	 * Returns the live list, so changes made by callers are not saved until the next mutating call
	 * here.
	 */
	public List<String> getOpenHistory() {
		return openHistory;
	}

	/**
	 * Records are stored as "begin,total,percent", e.g. "120,5000,2" gives {120, 5000, 2}; a
	 * missing key (null value) or a malformed record lands in the catch and yields null.
	 */
	public int[] getReadRecord(File file) {
		String key = file.getAbsolutePath();
		final String value = readRecords.get(key);
		try {
			final String[] parts = value.split(",");
			return new int[] { Integer.valueOf(parts[0]),
					Integer.valueOf(parts[1]), Integer.valueOf(parts[2]) };
		} catch (Exception ignored) {
		}
		return null;
	}

	public boolean isHistoryEmpty() {
		return openHistory.isEmpty();
	}

	/**
	 * Returns false only when no usable notepad package is found; only the .txt branch adds to the
	 * history and remembers the parent folder.
	 */
	public boolean openFile(Activity activity, String path) {
		if (path.toLowerCase(Locale.ENGLISH)
				.endsWith(".txt")) {
			File file = new File(path);
			SpeechManager.getInstance()
					.setStringRemote(
							"super_editor_last_folder", file.getParent());
			addToHistory(path);
			ContentDetailEditor.openFile(activity, file);
		} else {
			final String pkg = AppInstallGuard.getAvailablePackage(activity,
					"com.elvator.notepad",
					4120,
					true);
			if (pkg != null) {
				final ComponentName mRecentComponent = new ComponentName(pkg,
						"com.elvator.notepad.Notepad");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("BookPathName", path);
				intent.setComponent(mRecentComponent);
				activity.startActivity(intent);
			} else {
				return false;
			}
		}
		return true;
	}

	public void removeFromHistory(String path) {
		deletePdfCache(path);
		openHistory.remove(path);
		readRecords.remove(path);
		saveHistory();
	}

	/**
	 * Keyed by absolute path; each call persists both the history and all records.
	 */
	public void saveReadRecord(File file, int begin, int total, int percent) {
		String key = file.getAbsolutePath();
		String value = begin + "," + total + "," + percent;
		readRecords.put(key, value);
		saveHistory();
	}
}

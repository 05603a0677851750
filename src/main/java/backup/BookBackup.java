/*
 * Packs the reader's preferences and databases into a zip for cloud sync and restores them from
 * one. syncBookToCloud builds the zip in a background task dialog and then uploads it, asking
 * first on mobile data. restoreBookFromCloud lets Sync fetch a file and hands it to restoreBackup
 * through restoreWithFailureToast. restoreBackup unzips into a sync folder, requires a marker key
 * in the preferences file, copies databases over the app's own and rewrites each preferences file
 * through SharedPreferences, then deletes the folder and reloads book state.
 */
package backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.elvator.book.ReadingSession;
import com.elvator.book.BookPreferences;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.text.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookBackup {
	/**
	 * Names without the .xml suffix; backupToZip zips only files named exactly one of these plus
	 * .xml.
	 */
	private static final String[] preferenceFiles = new String[]{
			"com.elvator.book_preferences",
	};
	/**
	 * Looked up through getDatabasePath; backup and restore handle only files with these exact
	 * names.
	 */
	private static final String[] databaseFiles = new String[] {
			"bookshelf.db",
			"smbookrecords.db",
	};

	public static void syncBookToCloud(Activity activity, String user) {
		final File tempFile = new File(activity.getCacheDir(), "book.zip");
		AsyncTaskDialog.open(activity, "示例阅读器", "准备同步到云端的数据", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					// 200 means a zip was written, -2 that there was nothing to back up and -1 an
					// IOException; onFail speaks a message for the failure codes.
					return BookBackup.backupToZip(activity, tempFile) ? 200 : -2;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onFail(int result) {
				if (result == -2) {
					Fusion.syncForceTTS("没有需要同步的数据");
				} else if (result == -3) {
					Fusion.syncForceTTS("当前没有可用的网络连接");
				} else {
					Fusion.syncForceTTS("备份失败,无法访问数据库");
				}
				return true;
			}

			@Override
			public boolean onSuccess() {
				// On mobile data the user confirms with the zip's size before uploading; on any
				// other network type the upload starts at once.
				if (Fusion.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
					ConfirmDialog.open(activity, "本次同步备份大概需要" + Formatter.formatSize(tempFile.length()) + "的流量,确定开始同步吗?",
							confirm -> {
								if (confirm) {
									Sync.upload(activity, user, SyncType.SYNC_BOOK, tempFile, true);
								}
							});
				} else {
					Sync.upload(activity, user, SyncType.SYNC_BOOK, tempFile, true);
				}
				return true;
			}
		});
	}

	/**
	 * Overwrites targetFile. Errors opening either file reach the caller; errors during the
	 * transfer are printed and then reach the caller.
	 */
	private static void copyFile(File resourceFile, File targetFile) throws IOException {
		// The input is opened before try, so if that fails nothing is left open; if opening the
		// output fails, finally still closes the input.
		FileChannel inputChannel = new FileInputStream(resourceFile).getChannel();
		FileChannel outputChannel = null;
		try {
			outputChannel = new FileOutputStream(targetFile).getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inputChannel != null) {
				inputChannel.close();
			}
			if (outputChannel != null) {
				outputChannel.close();
			}
		}
	}

	/**
	 * 备份数据到指定zip文件
	 *
	 * @param context 上下文环境
	 * @param zipFile 要备份到的zip文件
	 *
	 * @return true产生备份的数据，false没有需要备份的数据
	 */
	public static boolean backupToZip(Context context, File zipFile) throws IOException {
		File sharedPrefsFile = new File(context.getFilesDir().getParent(), "shared_prefs");
		// shared_prefs sits beside the files folder in the app's data folder; listFiles gives null
		// when the folder is missing, handled below.
		File[] preferencesFiles = sharedPrefsFile.listFiles(BookBackup::isPrefsFileName);

		File[] database_files = new File[databaseFiles.length];
		for (int i = 0; i < databaseFiles.length; i++) {
			database_files[i] = context.getDatabasePath(databaseFiles[i]);
		}

		List<File> list = new ArrayList<>();
		for (int i = 0; i < database_files.length; i++) {
			if (database_files[i].exists()) {
				list.add(database_files[i]);
			}
		}
		if (preferencesFiles != null) {
			for (int i = 0; i < preferencesFiles.length; i++) {
				list.add(preferencesFiles[i]);
			}
		}
		// False when no database exists and no matching preferences file was found; zipFile is
		// then not written.
		if (list.isEmpty()) {
			return false;
		}
		Zip.zipFiles(list, zipFile);
		return true;
	}

	/**
	 * Matches the exact file name, e.g. "com.elvator.book_preferences.xml".
	 */
	private static boolean isPrefsFileName(final File dir, final String s) {
		for (final String target : BookBackup.preferenceFiles) {
			if (TextUtils.equals(target + ".xml", s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 还原图书信息，与 {@link #restoreBackup(Activity, File)} 相同，但是若还原失败将提示
	 * @param activity 上下文环境
	 * @param restoredFile zip 文件
	 * @return true还原失败，false还原成功
	 */
	private static boolean restoreWithFailureToast(Activity activity, File restoredFile) {
		// noError is true on success, so the returned value is true only when the restore failed
		// and the failure message was spoken.
		boolean noError = restoreBackup(activity, restoredFile);
		if (!noError) {
			Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
		}
		return !noError;
	}

	private static boolean isDatabaseFileName(File dir, String s) {
		for (final String target : BookBackup.databaseFiles) {
			if (TextUtils.equals(s, target)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isXmlFileName(File dir, String s) {
		return s.endsWith(".xml");
	}

	/**
	 * 从云端恢复图书数据
	 *
	 * @param activity 上下文活动
	 * @param user     用户名
	 * @param syncItem 同步项
	 */
	public static void restoreBookFromCloud(Activity activity, String user, int syncItem) {
		Sync.restore(activity, user, SyncType.SYNC_BOOK, syncItem, file -> restoreWithFailureToast(activity, file));
	}

	/**
	 * 还原图书备份
	 *
	 * @param activity   上下文环境
	 * @param restoreZip 备份zip文件
	 * @return true成功，false失败
	 */
	public static boolean restoreBackup(Activity activity, File restoreZip) {
		// Extraction happens in a sync folder that finally deletes whatever the outcome.
		File dir = SyncUtil.syncDir(activity, "booksync");
		try {
			Zip.upZipFile(restoreZip, dir.getAbsolutePath());
			File prefsFile = new File(dir, "com.elvator.book_preferences.xml");
			// Becomes true only if some line of the restored preferences file contains
			// InVoice_Ordinal_New; a missing or unreadable file leaves it false.
			boolean flag = false;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(prefsFile));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains("InVoice_Ordinal_New")) {
						flag = true;
						break;
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without that key nothing is copied, yet the method reports success and finally still
			// cleans up and reloads.
			if (!flag) {
				return true;
			}
			// Each matching database overwrites the app database of the same name.
			File[] databaseFiles = dir.listFiles(BookBackup::isDatabaseFileName);
			if (databaseFiles != null) {
				for (int i = 0; i < databaseFiles.length; i++) {
					File file = activity.getDatabasePath(databaseFiles[i].getName());
					copyFile(databaseFiles[i], file);
				}
			}
			// Every extracted .xml file is handled as preferences, not only the names in
			// preferenceFiles.
			File[] preferencesFiles = dir.listFiles(BookBackup::isXmlFileName);
			if (preferencesFiles == null) {
				return true;
			}
			File sharedPrefsFolder = new File(activity.getFilesDir().getParent(), "shared_prefs");
			for (int i = 0; i < preferencesFiles.length; i++) {
				File file = preferencesFiles[i];
				String name = file.getName();
				// e.g. "com.elvator.book_preferences.xml" becomes
				// "com.elvator.book_preferences".
				name = name.substring(0, name.length() - 4);//去掉 .xml 扩展名
				// com.elvator.book_preferences.xml is copied into shared_prefs as
				// com.elvator.book_preferencestemp.xml, so it can be opened as the preferences
				// com.elvator.book_preferencestemp.
				File tempFile = new File(sharedPrefsFolder, name + "temp" + ".xml");
				//先复制到临时文件，再通过 SharedPreferences 读出并写入正式的配置
				copyFile(file, tempFile);
				SharedPreferences sp = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
				SharedPreferences sp2 = activity.getSharedPreferences(name + "temp", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				// Clearing first means keys absent from the backup are removed from the live
				// preferences rather than kept.
				editor.clear();
				Map<String, ?> value = sp2.getAll();
				for (Map.Entry<String, ?> entry : value.entrySet()) {
					String key = entry.getKey();
					Object v = entry.getValue();
					// Boolean, String, Integer, Float, Long and string-set values are copied.
					if (v instanceof Boolean) {
						editor.putBoolean(key, (boolean) v);
					} else if (v instanceof String) {
						editor.putString(key, (String) v);
					} else if (v instanceof Integer) {
						editor.putInt(key, (int) v);
					} else if (v instanceof Float) {
						editor.putFloat(key, (float) v);
					} else if (v instanceof Long) {
						editor.putLong(key, (long) v);
					} else if (v instanceof Set) {
						editor.putStringSet(key, (Set<String>) v);
					}
				}
				editor.commit();
				tempFile.delete();
				try {
					// deleteSharedPreferences is looked up by reflection; where it is unavailable
					// the exception is only printed and the next file is restored.
					Method method = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);
					method.invoke(activity, name + "temp");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// finally also runs after the early returns above, so the folder is deleted, the
			// database closed and the reading configuration reloaded whether the restore copied
			// data, was skipped or failed.
			DeviceInfo2.deleteDirectory(dir);
			BookPreferences.closeDatabase();
			ReadingSession.reloadConfig();
		}
		return true;
	}
}

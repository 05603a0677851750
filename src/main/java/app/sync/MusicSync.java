/*
 * Backs up and restores the music player's data: the listed SQLite databases and the pre_music
 * shared-preferences file. backup opens a progress dialog running BackupTask, which calls zipData
 * to pack the existing files into a cache zip. startRestore downloads through Sync and calls
 * restore, which unzips into a sync directory, copies the databases back into place and replays
 * preference entries through the SharedPreferences API. restore passes the temporary directory to
 * DeviceInfo2.deleteFile in a finally block.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicSync {
	/**
	 * Preference base names. zipData matches each one as name + ".xml" inside shared_prefs.
	 */
	private static final String[] PREFERENCE_FILES = new String[]{
			"pre_music"
	};

	private static final String[] DATABASE_FILES = new String[]{
			"music.db", "db_playhistory"
	};

	/**
	 * Accepts any .xml file, so restore replays every preference file in the archive, not only
	 * those named in PREFERENCE_FILES.
	 */
	private static boolean isPrefsFile(File dir, String filename) {
		return filename.endsWith(".xml");
	}

	/**
	 * Only exact names from DATABASE_FILES match, so any other file in the archive is left out of
	 * the database copy.
	 */
	private static boolean isDatabaseFile(File dir, String filename) {
		for (String key: DATABASE_FILES) {
			if (android.text.TextUtils.equals(filename, key)) {
				return true;
			}
		}
		return false;
	}
	public static void backup(final Activity activity, final String songName) {
		final File zipFile = new File(
				activity.getCacheDir(), "music.zip");

		AsyncTaskDialog.open(activity, "悦听播放器", "准备同步到云端的数据",
				new BackupTask(activity, zipFile, songName));
	}

	private static void copyFile(File from, File to) throws IOException {
		// Copies by channel transfer, overwriting the destination. A failure is printed and
		// rethrown so that restore stops and returns false.
		FileChannel srcChan = new FileInputStream(from).getChannel();
		FileChannel dstChan = null;
		try {
			dstChan =  new FileOutputStream(to).getChannel();
			srcChan.transferTo(0, srcChan.size(), dstChan);
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		finally {
			if(srcChan != null)
				srcChan.close();
			if(dstChan != null)
				dstChan.close();
		}
	}

	public static boolean zipData(Context context, File zipfile) throws IOException {
		// listFiles returns null when shared_prefs is missing or unreadable, and the null check
		// below handles that case.
		File [] prefsFiles = new File(context.getFilesDir().getParent(), "shared_prefs").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				String []keys = PREFERENCE_FILES;
				for (String key : keys) {
					if (android.text.TextUtils.equals(key+".xml", filename)) {
						return true;
					}
				}
				return false;
			}
		});

		File [] dbFiles = new File[DATABASE_FILES.length];
		for (int i = 0; i < DATABASE_FILES.length; i++) {
			dbFiles[i] = context.getDatabasePath(DATABASE_FILES[i]);
		}
		List<File> zipList = new ArrayList<File>();
		for (int i = 0; i < dbFiles.length; i++) {
			if (dbFiles[i].exists()) {
				zipList.add(dbFiles[i]);
			}
		}
		if (prefsFiles != null) {
			for (int i = 0; i < prefsFiles.length; i++) {
				zipList.add(prefsFiles[i]);
			}
		}
		// With no databases and no preference file there is nothing to back up, and BackupTask
		// turns this false into code -2.
		if (zipList.isEmpty()) {
			return false;
		}
		Zip.zipFiles(zipList, zipfile);
		return true;
	}
	public static void startRestore(final Activity activity, String resId, int version) {
        Sync.restore(activity, resId, SyncType.SYNC_MUSIC, version,
                file -> {
                    boolean retVal = restore(activity, file);
                    if (!retVal) {
                        Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
                    }
                    // The callback returns the negation of restore's result, so true means the
                    // restore failed.
                    return !retVal;
                });
	}

	public static boolean restore(Activity activity, File imFile) {
		File cacheDir = SyncUtil.syncDir(activity, "musicsync");

		try {
			Zip.upZipFile(imFile, cacheDir.getAbsolutePath());
			File []dbFiles = cacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return MusicSync.isDatabaseFile(dir, filename);
				}
			});

			if (dbFiles != null) {
				for (int i = 0; i < dbFiles.length; i++) {
					File file = dbFiles[i];
					copyFile(file, activity.getDatabasePath(file.getName()));
				}
			}

			File [] perfFiles = cacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return MusicSync.isPrefsFile(dir, filename);
				}
			});

			if (perfFiles != null) {
				for (int i = 0; i < perfFiles.length; i++) {
					File preFile = perfFiles[i];
					// Strips the 4-character ".xml" suffix, so "pre_music.xml" becomes
					// "pre_music".
					String fileName = preFile.getName().substring(0, preFile.getName().length()-4);
					// The archived file is copied in under a temporary name, such as
					// "pre_musictemp.xml", so Android can load it as a preferences file of its
					// own.
					File newDb = new File(activity.getFilesDir().getParent(), "shared_prefs/"+fileName +"temp.xml");
					copyFile(preFile, newDb);
					SharedPreferences srcd = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
					SharedPreferences nueSrcd = activity.getSharedPreferences(fileName +"temp", Context.MODE_PRIVATE);
					// Clearing the live preferences and then putting every typed entry through the
					// editor replaces the values in the cached SharedPreferences instance as well
					// as in the file.
					SharedPreferences.Editor editor = srcd.edit();
					editor.clear();

					Map<String, ?> entries = nueSrcd.getAll();
					for (Map.Entry<String, ?> entry : entries.entrySet()) {
						String key = entry.getKey();
						Object v = entry.getValue();
						if (v instanceof Boolean)
							editor.putBoolean(key, ((Boolean) v).booleanValue());
						else if(v instanceof String)
							editor.putString(key, ((String) v));
						else if(v instanceof Integer)
							editor.putInt(key, ((Integer) v).intValue());
						else if(v instanceof Float)
							editor.putFloat(key, ((Float) v).floatValue());
						else if(v instanceof Long)
							editor.putLong(key, ((Long) v).longValue());
						else if(v instanceof Set)
							editor.putStringSet(key, (Set<String>) v);
					}
					// commit writes synchronously, so the live file is updated before the
					// temporary copy is deleted.
					editor.commit();

					newDb.delete();
					String backupSrcName = fileName +"temp";
					// deleteSharedPreferences is looked up by reflection. If the lookup or the
					// call fails, the error is only printed and restore carries on.
					try {
						// 通过反射删除临时的SharedPreferences
						Method deleteSharedPreferences = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);
						deleteSharedPreferences.invoke(activity, backupSrcName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DeviceInfo2.deleteFile(cacheDir);
		}
		return true;
	}


}

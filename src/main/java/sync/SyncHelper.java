package sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.support.RCFusion;
import com.elvator.support.Zip;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;

import database.DaoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 遥控器数据的备份与恢复: the database, the air-conditioner scenes (files/sences) and the
 * preferences, as one zip.
 */
public class SyncHelper {
	private static final String PREF_NAME = "com.elvator.remotecontroller_preferences";
	private static final String SENCE_DIR = "sences";

	private static File prefFile(Context context, String name) {
		return new File(context.getFilesDir().getParent(), "shared_prefs/" + name + ".xml");
	}

	/**
	 * Writes nothing when there is no data, so the zip then does not exist.
	 */
	public static void exportToZip(Context context, File zipFile) throws IOException {
		List<File> files = new ArrayList<File>();
		File db = context.getDatabasePath(DaoManager.DB_NAME);
		if (db.exists()) {
			files.add(db);
		}
		if (prefFile(context, PREF_NAME).exists()) {
			files.add(prefFile(context, PREF_NAME));
		}
		File[] sences = new File(context.getFilesDir(), SENCE_DIR).listFiles();
		if (sences != null) {
			files.addAll(Arrays.asList(sences));
		}
		zipFile.delete();
		if (!files.isEmpty()) {
			Zip.zipFiles(files, zipFile);
		}
	}

	public static boolean restore(Context context, File zipFile) {
		File dir = SyncUtil.syncDir(context, "remotesync");
		try {
			Zip.upZipFile(zipFile, dir.getAbsolutePath());
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return false;
			}
			for (File file : files) {
				if (file.getName().equals(DaoManager.DB_NAME)) {
					DaoManager.close();
					copy(file, context.getDatabasePath(DaoManager.DB_NAME));
				} else if (file.getName().equals(PREF_NAME + ".xml")) {
					restorePreferences(context, file);
				} else {
					File sences = new File(context.getFilesDir(), SENCE_DIR);
					sences.mkdirs();
					copy(file, new File(sences, file.getName()));
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The open preferences are cached, so the restored values are read from a copy and put in.
	 */
	private static void restorePreferences(Context context, File file) throws IOException {
		String tempName = PREF_NAME + "_restore_" + System.nanoTime();
		copy(file, prefFile(context, tempName));
		SharedPreferences restored = context.getSharedPreferences(tempName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, ?> entry : restored.getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(entry.getKey(), (Float) value);
			} else if (value instanceof String) {
				editor.putString(entry.getKey(), (String) value);
			} else if (value instanceof Set) {
				editor.putStringSet(entry.getKey(), (Set<String>) value);
			}
		}
		editor.commit();
		restored.edit().clear().commit();
		prefFile(context, tempName).delete();
	}

	private static void copy(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	/**
	 * 从云端恢复
	 */
	public static void syncFileById(Activity activity, String token, int id) {
		Sync.restore(activity, token, SyncType.SYNC_REMOTE_CONTROLER, id, zip -> {
			boolean success = restore(activity, zip);
			if (!success) {
				RCFusion.syncForceTTS("恢复数据失败,请您稍后再试");
			}
			return !success;
		});
	}

	/**
	 * 备份到云端
	 */
	public static void syncByType(Activity activity, String token) {
		File zipFile = new File(activity.getCacheDir(), "remotecontroller.zip");
		try {
			exportToZip(activity, zipFile);
		} catch (IOException e) {
			e.printStackTrace();
			zipFile.delete();
			RCFusion.syncForceTTS("备份数据失败,请您稍后再试");
			return;
		}
		if (zipFile.length() > 0) {
			Sync.upload(activity, token, SyncType.SYNC_REMOTE_CONTROLER, zipFile, true);
		} else {
			RCFusion.syncForceTTS("没有需要同步的数据");
		}
	}
}

/*
 * Backs up the financial database and its preference file to the cloud as a zip, and restores them
 * from an archive. Backup zips the database file, its -shm and -wal companions and the matching
 * preference XML in a background dialog task, then hands the zip to Sync.upload. Restore closes
 * the database, unpacks the archive into a scratch directory and copies the database files over
 * the originals. It then merges each preference file into the live preferences while keeping the
 * local secure credentials, and finally deletes the scratch directory and recreates the main
 * fragments.
 */
package app.welnerio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvator.common.AppContextHolder;
import com.elvator.financial.MainActivity;
import com.elvator.financial.R;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WelneRioHelper {

    /**
     * Base names of the only preference files backed up; isPreferenceFile matches each one as the
     * name plus ".xml".
     */
    private static final String[] preferenceFiles = new String[] {
        "financial_preferences"
    };

    public static void backupToCloud( Activity activity, String account ) {
        final File zipFile = new File(activity.getFilesDir() + File.separator + "financial.zip");

        AsyncTaskDialog.open(activity, activity.getString(R.string.app_name_financial), "准备同步到云端的数据", new DefaultAsyncTask() {

            @Override
            public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
                try {
                    // 200 means a zip was written; -2 means no database or preference file
                    // existed, so nothing was zipped; an IOException yields -1.
                    return zipFinancialData(activity, zipFile) ? 200 : -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onFail(int ret) {
                // -2 and -3 get their own spoken messages; any other code, such as -1 from an
                // IOException, is reported as a database access failure.
                if (ret == -2) {
                    Fusion.syncForceTTS("没有需要同步的数据");
                } else if (ret == -3) {
                    Fusion.syncForceTTS("当前没有可用的网络连接");
                } else {
                    Fusion.syncForceTTS("备份失败,无法访问数据库");
                }
                return true;
            }

            @Override
            public boolean onSuccess() {
                // When getNetworkType returns 0, the user must first confirm, shown the zip's size
                // as formatted by Formatter; any other value starts the upload at once.
                if (Fusion.getNetworkType(activity) == 0) {
                    ConfirmDialog.open(activity, "本次同步备份大概需要"
                            + Formatter.formatSize(zipFile.length()) + "的流量,确定开始同步吗?", confirmed -> {
                        if (confirmed) {
                            Sync.upload(activity, account, SyncType.SYNC_FINANCIAL, zipFile, true);
                        }
                    });
                } else {
                    Sync.upload(activity, account, SyncType.SYNC_FINANCIAL, zipFile, true);
                }
                return true;
            }
        });
    }

    /**
     * Copies the whole source over dest. Errors during the transfer are printed and then thrown,
     * as are failures to open or close.
     */
    private static void copyFile( File source, File dest ) throws IOException {
        // If dest cannot be opened, the already opened source stream is closed before rethrowing
        // so it is not left open.
        FileInputStream in = new FileInputStream(source);
        FileOutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = in.getChannel();
            outChannel = out.getChannel();
            // The whole length is requested in one transferTo call starting at offset 0; closing
            // each channel in finally also closes the stream it came from.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Returns false without writing outputFile when none of the candidate files exist; otherwise
     * zips every present one into outputFile. listFiles returns null when shared_prefs is missing,
     * which is why prefFiles is null-checked.
     */
    public static boolean zipFinancialData( Context context, File outputFile ) throws IOException {
        File prefs = new File(context.getFilesDir().getParent(), "shared_prefs");
        File[] prefFiles = prefs.listFiles((dir, name) -> isPreferenceFile(dir, name));
        File rawDatabase = context.getDatabasePath("FinancialDatabase");
        File rawDatabase_shm = new File(rawDatabase.getParentFile(), "FinancialDatabase-shm");
        File rawDatabase_wal = new File(rawDatabase.getParentFile(), "FinancialDatabase-wal");
        List<File> zipFiles = new ArrayList<>();
        if (prefFiles != null) {
            for (int i = 0; i < prefFiles.length; i++) {
                zipFiles.add(prefFiles[i]);
            }
        }

        if (rawDatabase.exists()) {
            zipFiles.add(rawDatabase);
        }

        if (rawDatabase_shm.exists()) {
            zipFiles.add(rawDatabase_shm);
        }

        if (rawDatabase_wal.exists()) {
            zipFiles.add(rawDatabase_wal);
        }

        if (zipFiles.isEmpty()) {
            return false;
        } else {
            Zip.zipFiles(zipFiles, outputFile);
            return true;
        }
    }

    /**
     * Matches exact filenames only, so with the current list just financial_preferences.xml
     * passes.
     */
    private static boolean isPreferenceFile( File dir, String filename ) {
        for (String name : preferenceFiles) {
            if (TextUtils.equals(name + ".xml", filename)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Speaks a warning when the restore fails and returns the inverse of the restore result, so
     * the Sync.restore callback sees true for a failed restore and false for a successful one.
     */
    private static boolean restoreWithWarning( final Activity activity, File source ) {
        boolean ret = restoreFromZip(activity, source);
        if (!ret) {
            Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
        }
        return !ret;
    }

    private static boolean isXmlFile( File dir, String filename ) {
        // Unlike isPreferenceFile, this accepts any .xml name, so restore merges every XML file
        // found in the archive.
        return filename.endsWith(".xml");
    }

    public static void restoreFromCloud( final Activity activity, final String account, int taskId ) {
        // Sync.restore supplies a file to the callback, which runs restoreWithWarning on it.
        Sync.restore(activity, account, SyncType.SYNC_FINANCIAL, taskId, file -> {
            return restoreWithWarning(activity, file);
        });
    }

    public static boolean restoreFromZip( Activity activity, File zipFile ) {
        // The activity reference is taken before closeDatabase and is used in finally to recreate
        // fragments whether or not the restore succeeded.
        MainActivity mainActivity = DatabaseManager.getInstance().activity;
        DatabaseManager.getInstance().closeDatabase();

        File sync = SyncUtil.syncDir(activity, "welnerio");
        try {
            // The archive is unpacked into a scratch directory from SyncUtil.syncDir, which the
            // finally block deletes on every exit.
            Zip.upZipFile(zipFile, sync.getAbsolutePath());
            File orgDatabase = activity.getDatabasePath("FinancialDatabase");
            File orgDatabase_shm = new File(orgDatabase.getParentFile(), "FinancialDatabase-shm");
            File orgDatabase_wal = new File(orgDatabase.getParentFile(), "FinancialDatabase-wal");
            File targetDatabase = new File(sync, "FinancialDatabase");
            File targetDatabase_shm = new File(sync, "FinancialDatabase-shm");
            File targetDatabase_wal = new File(sync, "FinancialDatabase-wal");
            // Each database file is copied over its original only when the archive held it;
            // originals with no counterpart in the archive stay as they are.
            if (targetDatabase.isFile()) {
                copyFile(targetDatabase, orgDatabase);
            }

            if (targetDatabase_shm.isFile()) {
                copyFile(targetDatabase_shm, orgDatabase_shm);
            }

            if (targetDatabase_wal.isFile()) {
                copyFile(targetDatabase_wal, orgDatabase_wal);
            }

            File[] targetPrefFiles = sync.listFiles((dir, filename) -> isXmlFile(dir, filename));
            if (targetPrefFiles != null) {
                for (int i = 0; i < targetPrefFiles.length; i++) {
                    File target = targetPrefFiles[i];
                    String filename = target.getName();
                    // Strips the four-character ".xml" suffix, e.g. financial_preferences.xml
                    // becomes financial_preferences, and the copy lands in shared_prefs as
                    // financial_preferencestemp.xml so getSharedPreferences can load it under that
                    // name.
                    String name = filename.substring(0, filename.length() - 4);
                    File inputTmpFile =
                            new File(activity.getFilesDir().getParent(), "shared_prefs/" + name + "temp.xml");
                    copyFile(target, inputTmpFile);
                    SharedPreferences orgPrefs = activity.getSharedPreferences(name, Activity.MODE_PRIVATE);
                    SharedPreferences tempPrefs = activity.getSharedPreferences(name + "temp", Activity.MODE_PRIVATE);

                    // 保存当前用户信息
                    String locaSecurePwd = orgPrefs.getString("secure_pwd", null);
                    String secureAccount = orgPrefs.getString("secure_dmaccount", null);


                    SharedPreferences.Editor editor = orgPrefs.edit();
                    // 清空原来的设定
                    editor.clear();

                    // Only Boolean, String, Integer and Float values are copied; values of any
                    // other type in the archived file are dropped.
                    Map<String, ?> tempMap = tempPrefs.getAll();
                    for (Map.Entry<String, ?> entry : tempMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof String) {
                            editor.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(key, (Float) value);
                        }
                    }

                    // 添加之前的用户信息
                    if(locaSecurePwd != null) {
                        editor.putString("secure_pwd", locaSecurePwd);
                    }
                    if(secureAccount != null) {
                        editor.putString("secure_dmaccount", secureAccount);
                    }


                    editor.commit();
                    inputTmpFile.delete();

                    try {
                        // deleteSharedPreferences is looked up by reflection and invoked to drop
                        // the temporary preferences; any failure, such as the method being absent,
                        // is only printed.
                        Method deleteSharedPreferences = Context.class.getDeclaredMethod("deleteSharedPreferences",
                                String.class);
                        deleteSharedPreferences.invoke(activity, name + "temp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a copy error, makes the restore return false, though files
            // copied before it stay replaced.
            e.printStackTrace();
            return false;
        } finally {
            AppContextHolder.deleteDirectory(sync);
            mainActivity.recreateFragments();
        }

        return true;
    }
}

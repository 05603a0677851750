/*
 * Backs up and restores the stock app's local data through the cloud sync service. Backup runs on
 * a background task and zips a fixed set of shared-preference XML files and the database file into
 * stock.zip in the cache dir. It then uploads that archive, asking first when on a mobile network.
 * Restore downloads an archive and unzips it into a scratch sync dir. It copies database files
 * over the live ones, rewrites each preference file key by key, resets cached app state and
 * deletes the scratch dir.
 */
package com.elvator.stock.syncv1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.elvator.common.DeviceInfo2;
import com.elvator.stock.ARManager;
import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.bean.KLineListDisplayConfig;
import com.elvator.stock.bean.MyStockListDisplayConfig;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.text.Formatter;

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

public class StockSync
{
    //采用简单版的同步方案，直接将上述文件压缩备份即可
    private static final String[] PRE_NAMES = {
            "com.elvator.stock_preferences","DMstockDbinit","tech_indicator_config","kline_list_config","my_stock_list_config"
    };

    /**
     * Database file names, resolved with getDatabasePath on backup and matched exactly against
     * unzipped file names on restore.
     */
    private static final String[] DB_NAMES= new String[] {
            "DMStock.db"
    };
    /**
     * Builds the archive under a progress dialog and passes the token on to Sync.upload unchanged.
     * doInBackground reports 200 on success, -2 when there is nothing to back up and -1 on an I/O
     * failure.
     */
    public static void backup(Activity activity, final String token)
    {
        // Filled by the background step, then reused by onSuccess both for the size it quotes and
        // for the upload.
        final File zipFile = new File(activity.getCacheDir(), "stock.zip");
        AsyncTaskDialog.open(activity, "示例应用", "准备同步到云端的数据", new DefaultAsyncTask()
        {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog)
            {
                try
                {
                    return getBackupFile(activity, zipFile) ? 200 : -2;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onFail(int result)
            {
                // -2 and -1 come from doInBackground above; any other code gets the generic
                // database message.
                if(result==-2)
                    Fusion.syncForceTTS("没有需要同步的数据");
                else if(result==-3)
                    Fusion.syncForceTTS("当前没有可用的网络连接");
                else
                    Fusion.syncForceTTS("备份失败,无法访问数据库");
                return true;
            }

            @Override
            public boolean onSuccess()
            {
                // Only a mobile connection asks for confirmation, quoting the archive size as the
                // traffic cost; every other network type uploads at once.
                if (Fusion.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE)
                {
                    ConfirmDialog.open(activity, "本次同步备份大概需要" + Formatter.formatSize(zipFile.length()) + "的流量,确定开始同步吗?", new FullScreenDialog.onResultListener()
                    {
                        @Override
                        public void onResult(boolean confirm)
                        {
                            // Declining drops the upload and leaves the zip in the cache dir.
                            if (confirm)
                            {
                                Sync.upload(activity, token, SyncType.SYNC_STOCK, zipFile, true);
                            }
                        }
                    });
                }
                else
                {
                    Sync.upload(activity, token, SyncType.SYNC_STOCK, zipFile, true);
                }
                return true;
            }
        });
    }

    /**
     * Copies src over dst with a single channel transfer from offset 0 to src's size, and
     * FileOutputStream creates or truncates dst. Any copy error is printed and rethrown to the
     * caller.
     */
    private static void fileCopy_back(File src, File dst) throws IOException
    {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            // Opened inside the try, so if dst can't be opened the finally block still closes the
            // input channel.
            outChannel = new FileOutputStream(dst).getChannel();
            try
            {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }
        finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Collects the backup inputs and zips them into zipFile, returning false without zipping only
     * when the list is empty. Preference files are looked up in shared_prefs, the sibling of the
     * files dir, and must equal a PRE_NAMES entry plus .xml, e.g. kline_list_config.xml.
     */
    public static boolean getBackupFile(Context context, File zipFile) throws IOException
    {
        File[] prefFiles = new File(context.getFilesDir().getParent(), "shared_prefs").listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                for(String pre : PRE_NAMES)
                {
                    if(TextUtils.equals(pre + ".xml", name))
                        return true;
                }
                return false;
            }
        });

        // Database paths are added whether or not the file exists, since getDatabasePath only
        // resolves a location.
        File[] dbFiles = new File[DB_NAMES.length];
        for(int i=0;i<DB_NAMES.length;i++)
        {
            dbFiles[i] = context.getDatabasePath(DB_NAMES[i]);
        }

        List<File> files = new ArrayList<>();

        for(int i=0;i<dbFiles.length;i++)
            files.add(dbFiles[i]);

        // listFiles returns null when shared_prefs is absent or unreadable; in that case no
        // preference files are added.
        if(prefFiles!=null)
            for(int i=0;i<prefFiles.length;i++)
                files.add(prefFiles[i]);

        if(files.isEmpty())
            return false;

        //压缩
        Zip.zipFiles(files, zipFile);
        return true;
    }

    /**
     * Has the sync service fetch backup id for the stock type and hands the downloaded file to the
     * local restore below. On failure it speaks an error, and the callback returns true only when
     * the restore failed.
     */
    public static void restore(final Activity activity, String token, int id)
    {
        Sync.restore(activity, token, SyncType.SYNC_STOCK, id, syncFile ->
        {
            boolean success = StockSync.restore(activity, syncFile);
            if(!success)
            {
                Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
            }
            return !success;
        });
    }

    /**
     * Unpacks syncFile into a scratch dir, restores databases and then preferences, and resets
     * cached app state. Any exception returns false, and the scratch dir is deleted either way.
     */
    public static boolean restore(Activity activity, File syncFile)
    {
        File syncDir = SyncUtil.syncDir(activity, "stocksync");
        try
        {
            Zip.upZipFile(syncFile, syncDir.getAbsolutePath());
            // Only archive entries named exactly as in DB_NAMES are restored as databases.
            File[] dbFiles = syncDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    for(String db : DB_NAMES)
                    {
                        if(TextUtils.equals(name, db))
                            return true;
                    }
                    return false;
                }
            });
            if(dbFiles!=null)
            {
                // Closes the open database helper before its file is overwritten, so no live
                // connection keeps using the replaced file.
                DMStockDbHelper.closeAndReset();
                for(File file : dbFiles)
                {
                    fileCopy_back(file, activity.getDatabasePath(file.getName()));
                }
            }

            // Unlike backup, restore takes every .xml in the archive, not only the PRE_NAMES ones.
            File[] prefFiles = syncDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".xml");
                }
            });
            if(prefFiles!=null)
            {
                String fileName;
                for(int i=0;i<prefFiles.length;i++)
                {
                    File prefFile = prefFiles[i];
                    fileName = prefFile.getName();
                    // Strips the 4-character .xml suffix, so kline_list_config.xml gives
                    // kline_list_config.
                    String prefName = fileName.substring(0, fileName.length()-4);
                    // Copied next to the real prefs as <name>temp.xml so Android can load it as a
                    // separate preferences file named <name>temp.
                    File tempFile = new File(activity.getFilesDir().getParent(), "shared_prefs/"+ prefName + "temp.xml");
                    fileCopy_back(prefFile, tempFile);

                    SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    SharedPreferences prefs_temp = activity.getSharedPreferences(prefName+"temp", Context.MODE_PRIVATE);
                    // Rewriting through the live editor, rather than copying the XML over the real
                    // file, keeps the in-memory SharedPreferences for prefName in step with the
                    // restored values.
                    SharedPreferences.Editor edit = prefs.edit();
                    // clear drops keys missing from the backup, and on commit Android applies it
                    // before the puts below.
                    edit.clear();
                    Map<String, ?> all = prefs_temp.getAll();

                    for(Map.Entry<String, ?> e : all.entrySet())
                    {
                        String key = e.getKey();
                        Object value = e.getValue();
                        // Each value is put back with its own type. A Set in preferences can only
                        // be a string set, so the unchecked cast holds.
                        if(value instanceof Boolean)
                            edit.putBoolean(key, (Boolean)value);
                        else if(value instanceof String)
                            edit.putString(key, (String)value);
                        else if(value instanceof Integer)
                            edit.putInt(key, (Integer)value);
                        else if(value instanceof Float)
                            edit.putFloat(key, (Float)value);
                        else if(value instanceof Long)
                            edit.putLong(key, (Long)value);
                        else if(value instanceof Set)
                            edit.putStringSet(key, (Set<String>)value);
                    }
                    // commit writes synchronously, so the real file is updated before the temp
                    // file is removed.
                    edit.commit();
                    tempFile.delete();

                    try {
                        // deleteSharedPreferences is looked up by reflection; if it is missing or
                        // fails, the error is printed and the loop continues.
                        Method method = Context.class.getDeclaredMethod("deleteSharedPreferences", String.class);
                        method.invoke(activity, prefName + "temp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs only after every file is in place; an exception earlier skips these resets.
            ARManager.getInstance().init(activity);
            KLineListDisplayConfig.resetForRestore();
            MyStockListDisplayConfig.resetForRestore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on success and failure alike, removing the unzipped copies.
            DeviceInfo2.deleteDir(syncDir);
        }
        return true;
    }
}

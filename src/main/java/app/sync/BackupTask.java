/*
 * Background step of a music backup. It zips the app's music data into the given file, then
 * uploads it, first asking for confirmation with the archive size when the network is mobile.
 * doInBackground returns 200 when an archive was written and -2 when there was nothing to zip.
 * onFail turns these codes into spoken messages, and any code other than -2 or -3 is reported as a
 * database access failure.
 */
package app.sync;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.IOException;

class BackupTask extends DefaultAsyncTask {
    final Activity activity;
    final File file;
    final String name;

    BackupTask(Activity activity, File file, String name) {
        this.activity = activity;
        this.file = file;
        this.name = name;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            if (MusicSync.zipData(activity, file)) {
                return 200;
            } else {
                return -2;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean onFail(int code) {
        if (code == -2) {
            Fusion.syncForceTTS("没有需要同步的数据");
        } else if (code == -3) {
            Fusion.syncForceTTS("当前没有可用的网络连接");
        } else {
            Fusion.syncForceTTS("备份失败,无法访问数据库");
        }
        return true;
    }

    @Override
    public boolean onSuccess() {
        // On a mobile connection the user sees the archive size from file.length() and can decline
        // the data cost. Any other network type uploads straight away.
        if (Fusion.getNetworkType(activity) == ConnectivityManager.TYPE_MOBILE) {
            ConfirmDialog
                    .open(activity, "本次同步备份大概需要"
                                    + Formatter.formatSize(file.length())
                                    + "的流量,确定开始同步吗?",
                    new BackupConfirmListener(this));
        } else {
            Sync.upload(activity, name, SyncType.SYNC_MUSIC, file, true);
        }
        return true;
    }
}

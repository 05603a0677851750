/*
 * Uploads a BackupTask's zipped music data once the user accepts the mobile-data confirmation
 * dialog. A refusal does nothing, so no backup is sent.
 */
package app.sync;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;

class BackupConfirmListener implements FullScreenDialog.onResultListener {


    final BackupTask backupTask;

    BackupConfirmListener(BackupTask backupTask) {
        this.backupTask = backupTask;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            // 备份
            Sync.upload(backupTask.activity, backupTask.name, SyncType.SYNC_MUSIC, backupTask.file, true);
        }
    }
}

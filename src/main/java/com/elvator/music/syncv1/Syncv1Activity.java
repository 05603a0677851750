/*
 * Opens the music backup-and-restore screen once a cloud auth token is available, taking it from
 * the launching intent or else from the stored one. The chosen token is written back to NewDAuth,
 * and both sync handlers read it from there at the moment they run. With no token from either
 * source, a spoken notice is given and the activity closes.
 */
package com.elvator.music.syncv1;

import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.IOnBackupHandler;
import com.elvator.support.auth.syncv1.IOnRecoverHandler;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import app.sync.MusicSync;

public class Syncv1Activity extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getStringExtra("token");
        if (Fusion.isEmpty(token)) {
            token = NewDAuth.getInstance().getAuthToken();
        }
        if (!Fusion.isEmpty(token)) {
            NewDAuth.getInstance().setAuthToken(token);
            enter(new SyncFragment(this, SyncType.SYNC_MUSIC, new IOnRecoverHandler() {
                @Override
                public void run(SyncFile file) {
                    // The restore is keyed by the id of the backup file picked in the sync screen.
                    MusicSync.startRestore(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken(), file.getId());
                }
            }, new IOnBackupHandler() {
                @Override
                public void run(SyncType syncType) {
                    MusicSync.backup(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken());
                }
            }));
        } else {
            Fusion.syncForceTTS("您需要先登录云服务");
            this.finish();
        }
    }
}

/*
 * Opens the note sync screen once a cloud auth token is available. It takes the token from the
 * launching intent's "token" extra, falls back to the one DAuth already holds, and stores it back
 * into DAuth. It then shows a SyncFragment whose restore and backup callbacks pass the current
 * token to NoteSync. Without any token it speaks a login prompt and closes.
 */
package com.elvator.notepad;

import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.auth.DAuth;
import com.elvator.support.auth.syncv1.IOnBackupHandler;
import com.elvator.support.auth.syncv1.IOnRecoverHandler;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

public class SyncActivity extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getStringExtra("token");
        if(Fusion.isEmpty(token)){
            token = DAuth.getInstance().getAuthToken();
        }
        if(!Fusion.isEmpty(token)){
            DAuth.getInstance().setAuthToken(token);
            enter(new SyncFragment(this, SyncType.SYNC_NOTE, new IOnRecoverHandler() {
                @Override
                public void run(SyncFile syncFile) {
                    // The token is read when the callback runs rather than captured, so a token
                    // changed after onCreate is the one used.
                    final String authToken = DAuth.getInstance().getAuthToken();
                    NoteSync.restore(SyncActivity.this, authToken, syncFile.getId());
                }
            }, new IOnBackupHandler() {
                @Override
                public void run(SyncType syncType) {
                    final String authToken = DAuth.getInstance().getAuthToken();
                    NoteSync.backup(SyncActivity.this, authToken);
                }
            }));
        }else{
            Fusion.syncForceTTS("您需要先登录云服务");
            finish();
        }
    }
}

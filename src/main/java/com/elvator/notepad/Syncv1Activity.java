/*
 * Serves two roles, chosen by the intent action. With "action.transfer" it builds a note backup
 * zip in the cache directory on a background task and returns it to the caller as a content URI
 * with read permission granted. Any other action shows the sync screen with restore and backup
 * callbacks into NoteSync, taking the token from the "token" extra or from NewDAuth.
 */
package com.elvator.notepad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;

public class Syncv1Activity extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (TextUtils.equals("action.transfer",intent.getAction())) {
            AsyncTaskDialog.open(this, null, "准备数据", new IAsyncTask() {
                // The zip path is fixed and shared by the background step and onSuccess, which
                // hands out this same file.
                final File zipFile = new File(getCacheDir(), "note.zip");
                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    // The staging directory is deleted before the backup and again in finally, so
                    // each run starts empty and leaves only the zip behind.
                    File syncDir = new File(getCacheDir(),"notesync");
                    try {
                        DeviceInfo2.deleteDir(syncDir);
                        syncDir.mkdir();
                        NoteSync.getBackupFile(Syncv1Activity.this, syncDir, zipFile);
                        // A zip of length zero, or one never created, counts as nothing to sync
                        // and falls through to -1.
                        if (zipFile.length() > 0) {
                            return 200;
                        }
                        Fusion.syncForceTTS("没有需要同步的数据");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Fusion.syncForceTTS("同步数据出错！");
                    } finally {
                        DeviceInfo2.deleteDir(syncDir);
                    }
                    // Both the no-data and the I/O-error cases return -1. onFail then closes
                    // without setting a result, so the caller sees the default RESULT_CANCELED.
                    return -1;
                }

                @Override
                public void onCanceled() {

                }

                @Override
                public boolean onFail(int nRet) {
                    finish();
                    return true;
                }

                @Override
                public boolean onSuccess() {
                    Intent i = new Intent();
                    // The authority string has to match the FileProvider declared for this app, or
                    // getUriForFile throws.
                    Uri uriForFile = FileProvider.getUriForFile(Syncv1Activity.this, "com.elvator.notepad.fileprovider", zipFile);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setData(uriForFile);
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                }
            });
        } else {
            // Same token handling as the sync screen, but through NewDAuth, and it is stored back
            // before the fragment reads it in its callbacks.
            String token = intent.getStringExtra("token");
            if (Fusion.isEmpty(token)) {
                token = NewDAuth.getInstance().getAuthToken();
            }
            if (!Fusion.isEmpty(token)) {
                NewDAuth.getInstance().setAuthToken(token);
                enter(new SyncFragment(this, SyncType.SYNC_NOTE, syncFile -> {
                    final String authToken = NewDAuth.getInstance().getAuthToken();
                    NoteSync.restore(Syncv1Activity.this, authToken, syncFile.getId());
                }, syncType -> {
                    final String authToken = NewDAuth.getInstance().getAuthToken();
                    NoteSync.backup(Syncv1Activity.this, authToken);
                }));
            } else {
                Fusion.syncForceTTS("您需要先登录云服务");
                finish();
            }
        }
    }
}

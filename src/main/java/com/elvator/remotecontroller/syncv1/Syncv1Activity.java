/*
 * Exports the app's sync data to a zip in the cache directory on a background task under a
 * progress dialog when started with the "action.transfer" action. On success the caller gets a
 * FileProvider content URI with read permission as the activity result. On failure the activity
 * finishes without setting a result. Without that action, it takes an auth token from the "token"
 * extra or from the stored auth state and stores it. It then shows a SyncFragment whose callbacks
 * sync one file by id or everything for the type. If no token is found, it speaks a login prompt
 * and finishes.
 */
package com.elvator.remotecontroller.syncv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.elvator.support.RCFusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import sync.SyncHelper;

import java.io.File;
import java.io.IOException;

public class Syncv1Activity extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (TextUtils.equals("action.transfer", i.getAction())) {
            // 传输功能
            AsyncTaskDialog.open(this, null, "准备数据", new IAsyncTask() {
                // Fixed name in the cache directory, so each export overwrites the last one;
                // doInBackground writes it and onSuccess shares the same file.
                final File cacheFile = new File(Syncv1Activity.this.getCacheDir(), "remotecontroller.zip");

                @Override
                public Integer doInBackground(AsyncTaskDialog dlg) {
                    try {
                        SyncHelper.exportToZip(Syncv1Activity.this, cacheFile);
                        // An export that leaves an empty file counts as nothing to sync, the same
                        // as no export at all, so only a non-empty zip yields 200.
                        if (cacheFile.length() > 0) {
                            return 200;
                        }
                        RCFusion.syncForceTTS("没有需要同步的数据");
                    } catch (IOException e) {
                        e.printStackTrace();
                        RCFusion.syncForceTTS("同步数据出错！");
                    }
                    // Both the empty case and the IOException case have already spoken their own
                    // message before falling through to -1.
                    return -1;
                }

                @Override
                public boolean onSuccess() {
                    Intent intent = new Intent();
                    // The authority string must match the provider declared for this app, or
                    // getUriForFile throws instead of returning a URI.
                    Uri uri = FileProvider.getUriForFile(Syncv1Activity.this, "com.elvator.remotecontroller.fileprovider", cacheFile);
                    // Without the read grant, the receiving app could not open the content URI of
                    // this private cache file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                    Syncv1Activity.this.finish();
                    return true;
                }

                @Override
                public boolean onFail(int act) {
                    Syncv1Activity.this.finish();
                    return true;
                }

                @Override
                public void onCanceled() {
                }
            });
            // Return here so the transfer mode never reaches the token check and sync UI below.
            return;
        }

        // A token passed in the intent takes precedence over the stored one and is saved back, so
        // later reads of getAuthToken return it.
        String token = i.getStringExtra("token");
        if (RCFusion.isEmpty(token)) {
            token = NewDAuth.getInstance().getAuthToken();
        }
        if (!RCFusion.isEmpty(token)) {
            NewDAuth.getInstance().setAuthToken(token);
            // Both lambdas call getAuthToken when they run rather than capturing the token here,
            // so a token stored later is the one used.
            enter(new SyncFragment(this, SyncType.SYNC_REMOTE_CONTROLER, (SyncFile file) -> SyncHelper.syncFileById(this, NewDAuth.getInstance().getAuthToken(), file.getId()), (SyncType type) -> SyncHelper.syncByType(this, NewDAuth.getInstance().getAuthToken())));
        } else {
            RCFusion.syncForceTTS("您需要先登录云服务");
            finish();
        }
    }
}

/*
 * Hosts the stock data sync screen and also serves as a data-export entry point. Launched with
 * action.transfer, it builds the backup zip in the background, returns it to the caller as a
 * readable content URI and closes. Otherwise it needs a sync token, taken from the token extra or
 * from stored auth. With a token it shows the sync fragment, whose restore and backup handlers
 * call into StockSync; without one it speaks a login prompt and closes.
 */
package com.elvator.stock.syncv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.elvator.stock.common.DelMenuCommonListActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.IOnBackupHandler;
import com.elvator.support.auth.syncv1.IOnRecoverHandler;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;

import java.io.File;
import java.io.IOException;

public class Syncv1Activity extends DelMenuCommonListActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(TextUtils.equals("action.transfer", intent.getAction()))
        {
            AsyncTaskDialog.open(this, null, "准备数据",
                new IAsyncTask()
                {
                    // Same cache path that StockSync.backup uses.
                    final File zipFile = new File(getCacheDir(), "stock.zip");

                    @Override
                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        try
                        {
                            StockSync.getBackupFile(Syncv1Activity.this, zipFile);
                            // The return of getBackupFile is ignored; a zero length, which
                            // File.length also reports for a missing file, counts as no data.
                            if(zipFile.length()>0)
                                return 200;
                            else
                                Fusion.syncForceTTS("没有需要同步的数据");
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Fusion.syncForceTTS("同步数据出错！");
                        }
                        return -1;
                    }

                    @Override
                    public boolean onFail(int result)
                    {
                        // Closes without calling setResult, so the caller gets the default
                        // canceled result.
                        finish();
                        return true;
                    }

                    @Override
                    public boolean onSuccess()
                    {
                        Intent intent = new Intent();
                        // The authority must match a FileProvider declared for the app, and the
                        // read-grant flag lets the receiving app open the returned URI.
                        Uri fileUri = FileProvider.getUriForFile(Syncv1Activity.this, "com.elvator.stock.fileprovider", zipFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setData(fileUri);

                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }

                    @Override
                    public void onCanceled() {}
                }
            );
            // Export mode never builds the sync screen.
            return;
        }
        String token = intent.getStringExtra("token");
        if(Fusion.isEmpty(token)) token = NewDAuth.getInstance().getAuthToken();
        if (!Fusion.isEmpty(token))
        {
            // Stores whichever token was found so later calls through NewDAuth use it.
            NewDAuth.getInstance().setAuthToken(token);
            enter(new SyncFragment(this, SyncType.SYNC_STOCK, new IOnRecoverHandler()
            {
                @Override
                public void run(SyncFile syncFile)
                {
                    // Both handlers read the token from NewDAuth when they run, not the value
                    // current at creation.
                    StockSync.restore(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken(), syncFile.getId());
                }
            }, new IOnBackupHandler()
            {
                @Override
                public void run(SyncType syncType) {
                    StockSync.backup(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken());
                }
            }));
        }
        else
        {
            Fusion.syncForceTTS("您需要先登录云服务");
            finish();
        }
    }

}

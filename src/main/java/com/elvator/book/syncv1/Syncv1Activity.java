/*
 * Opens the cloud book sync screen once an auth token is available, taking it from the launching
 * intent's "token" extra or else from the shared auth singleton. With a token it shows a sync
 * fragment whose two callbacks restore one book from the cloud or push local books up. Without
 * one, it speaks a login prompt and closes.
 */
package com.elvator.book.syncv1;

import android.os.Bundle;

import backup.BookBackup;
import com.elvator.support.Fusion;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

public class Syncv1Activity extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tempToken = getIntent().getStringExtra("token");
        if (Fusion.isEmpty(tempToken)) {
            tempToken = NewDAuth.getInstance().getAuthToken();
        }

        if (!Fusion.isEmpty(tempToken)) {
            // The token is written back so that both callbacks, which read it from the singleton
            // when they run, use it.
            NewDAuth.getInstance().setAuthToken(tempToken);
            enter(new SyncFragment(this, SyncType.SYNC_BOOK,
                    book -> BookBackup.restoreBookFromCloud(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken(), book.getId()),
                    bVoid -> BookBackup.syncBookToCloud(Syncv1Activity.this, NewDAuth.getInstance().getAuthToken())));
        } else {
            Fusion.syncForceTTS("您需要先登录云服务");
            finish();
        }
    }
}

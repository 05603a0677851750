/*
 * Opens the financial cloud sync screen: it takes an auth token from the launching intent or else
 * from the stored login, and hands a SyncFragment two callbacks that restore a chosen cloud file
 * or back up to the cloud through WelneRioHelper.
 */
package com.elvator.financial.syncv1;

import android.os.Bundle;

import app.welnerio.WelneRioHelper;

import com.elvator.support.Fusion;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

public class Syncv1Activity extends CommonListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String token = getIntent().getStringExtra("token");
		if(Fusion.isEmpty(token))
		{
			token = NewDAuth.getInstance().getAuthToken();
		}
		if(Fusion.isEmpty(token))
		{
			Fusion.syncForceTTS("您需要先登录云服务");
			finish();
		}
		else
		{
			// The token is saved first because both callbacks read it from NewDAuth when they run.
			NewDAuth.getInstance().setAuthToken(token);
			enter(new SyncFragment(this, SyncType.SYNC_FINANCIAL,
					(file) -> WelneRioHelper.restoreFromCloud(this, NewDAuth.getInstance().getAuthToken(), file.getId())
				, (type) -> WelneRioHelper.backupToCloud(this, NewDAuth.getInstance().getAuthToken())));
		}
	}
}

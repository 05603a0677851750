/*
 * Lets the user pick an app and returns it to the calling activity, along with the is_dm, func_id
 * and shortcut key extras it was started with. is_dm chooses the loader's list: com.elvator apps
 * or all others. The screen first shows the loader's cached copy, then rebuilds when the callback
 * delivers the fresh scan.
 */
package com.elvator.settings.appsmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;

import java.util.List;

public class DMAliasEditActivity extends ADMListActivity implements AppListLoader.AppListCallback
{
	private List<AppInfo> apps = null;
	private String shortcutKey = null;
	private int funcId;
	private boolean fromDm = false;

	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// position indexes apps directly, which holds because refreshItemList builds one item
			// per app in the same order.
			AppInfo appInfo = apps.get(position);
			
			Intent intent = new Intent();
			intent.putExtra("is_dm", fromDm);
			intent.putExtra("func_id", funcId);
			intent.putExtra("key_short_cut_save", shortcutKey);
			intent.putExtra("val_app_info", appInfo);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private ListTouchFormActivity.LevelInfo touchHandler = new ListTouchFormActivity.LevelInfo(null, itemClickListener, null, null);

	private void refreshItemList()
	{
		// apps is null only before onCreate assigns it.
		if(apps == null) return;
		
		mItemList.clear();

		int size = apps.size();
		for (int i = 0; i < size; i++) 
		{
			AppInfo appInfo = apps.get(i);
			CommandItem item = new CommandItem(i, appInfo.mAppName, "");
			mItemList.add(item);
		}

		// Re-entering the level shows the rebuilt items with the click handler attached.
		notifyNewLevelEnter(this, touchHandler);
	}

	@Override
	protected void onCancel() 
	{
		setResult(RESULT_CANCELED);
		this.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mEnterString = "应用程序选择界面";
		Intent intent = this.getIntent();
		fromDm = intent.getBooleanExtra("is_dm", false);
		funcId = intent.getIntExtra("func_id", 0);
		shortcutKey = intent.getStringExtra("key_short_cut_save");

		apps = AppListLoader.getInstance(this).getAppList(fromDm, this);
		refreshItemList();
	}
	
	@Override
	public void onAppListLoaded(final List<AppInfo> appInfos) {
		// The loader calls this on its worker thread, so the swap and rebuild are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DMAliasEditActivity.this.apps = appInfos;
				refreshItemList();
			}
		});
	}
}

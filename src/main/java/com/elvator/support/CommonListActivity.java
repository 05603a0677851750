/*
 * A list activity that shows CommonList screens as stacked levels on top of ListTouchFormActivity.
 * enter pushes a new CommonListLevel and back or the Back key pops one. The activity binds the
 * speech service on create and unbinds it on destroy, skipping both when RCFusion forbids TTS. It
 * also passes each activity result to the levels.
 */
package com.elvator.support;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.view.CommonGestureListView;

import ipc.callback.SpeakService;

import java.util.List;

public class CommonListActivity extends ListTouchFormActivity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every CommonListLevel on the stack receives the result, not only the current one, so
        // each handler must check requestCode itself.
        for (LevelInfo info : mLevelList) {
            if (info instanceof CommonListLevel) {
                ((CommonListLevel) info).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // At the first level Back leaves the activity; deeper levels return one level instead.
        if (mCurrentLevel == 1)
            super.onBackPressed();
        else
            notifyBackToPreviousLevel(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DeviceInfo2.initialize(this);
		DeviceInfo2.configureActivity(this);
		SpeakManager.getInstance().initAccessibility(this);
		if (!RCFusion.forbiddenTTS()) {
			SpeakManager.getInstance().bindSpeakService(this, mConnection);
		} else {
			// With TTS forbidden no service is bound and the entry prompt is cleared.
			mEnterString = null;
		}
	}


    @Override
	protected void onDestroy() {
		if (!RCFusion.forbiddenTTS()) {
			// Uses the same condition as the bind in onCreate, because unbindService throws
			// IllegalArgumentException for a connection that was never bound.
			unbindService(mConnection);
		}
		super.onDestroy();
	}

    /**
     * Static, so it is shared by every instance. It is null until connected and again after a
     * disconnect.
     */
    public static SpeakService mService;
    
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService = SpeakService.Stub.asInterface(service);
			SpeakManager.getInstance().initialize(mService, CommonListActivity.this, mConnection);
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			mService = null;
			// SpeakManager is reset with the now-null service so it stops using the lost binder.
			SpeakManager.getInstance().initialize(mService, CommonListActivity.this, mConnection);
    	}
	};
	
	public void enter(CommonList itemListPreparer)
	{
		super.notifyNewLevelEnter(this, new CommonListLevel(itemListPreparer));
	}
	
	public void back()
	{
		super.notifyBackToPreviousLevel(this);
	}
	
	public void refreshListView(AdapterView.OnItemClickListener listener)
	{
		// CommonList passes itself here, which makes it the click listener for the rebuilt list.
		super.setData(this, null, listener);
	}
	
	public void setPrompt(String prompt)
	{
		mEnterString = prompt;
	}

	public BaseAdapter getListAdapter()
	{
		return mListAdapter;
	}
	
	public CommonGestureListView getListView()
	{
		return mListView;
	}
	
	public List<BaseItem2> getListItems()
	{
		return mItemList;
	}
}

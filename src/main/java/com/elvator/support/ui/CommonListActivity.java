package com.elvator.support.ui;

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
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;

import ipc.callback.SpeakService;

import java.util.List;

/**
 * List screen made of a stack of CommonListFragment levels.
 */
public class CommonListActivity extends ListTouchFormActivity
{
    /**
     * Every result goes to each level in the stack, so each handler checks requestCode itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (LevelInfo info : mLevelList) {
            if (info instanceof CommonListLevel) {
                ((CommonListLevel) info).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The current fragment is asked first; when it holds the level, leaving is confirmed by the user.
     */
    @Override
    public void onBackPressed() {
        CommonListFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.isBackConfirm()) {
            ConfirmDialog.open(this, "修改尚未保存，确定要放弃修改并返回吗？", ok -> {
                if (ok) leaveLevel();
            });
            return;
        }
        leaveLevel();
    }

    private void leaveLevel() {
        // At the first level, back leaves the activity. Deeper levels pop one level.
        if (mCurrentLevel <= 1)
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
		// With TTS forbidden, the speak service is never bound and the entry prompt is cleared.
		if (!Fusion.forbiddenTTS()) {
			SpeakManager.getInstance().bindSpeakService(this, mConnection);
		} else {
			mEnterString = null;
		}
		// A right fling goes to the current fragment.
		if (mListView != null) {
			mListView.setGestureAction(4, (event, motion) -> {
				CommonListFragment fragment = getCurrentFragment();
				if (fragment != null) fragment.onRightFling();
			});
		}
	}

    @Override
	protected void onDestroy() {
		if (!Fusion.forbiddenTTS()) {
			unbindService(mConnection);
		}
		super.onDestroy();
	}

    /**
     * Static, so it is shared by all instances. It is set on connect and nulled on disconnect.
     */
    public static SpeakService mService;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService = SpeakService.Stub.asInterface(service);
			SpeakManager.getInstance().initialize(mService, CommonListActivity.this, mConnection);
			onServiceConneted();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mService = null;
			SpeakManager.getInstance().initialize(mService, CommonListActivity.this, mConnection);
    	}
	};

	public void onServiceConneted()
	{
	}

	public void enter(CommonListFragment fragment)
	{
		super.notifyNewLevelEnter(this, new CommonListLevel(fragment));
	}

	public void back()
	{
		super.notifyBackToPreviousLevel(this);
	}

	/**
	 * The level on top of the stack, or null before the first enter.
	 */
	public CommonListLevel getCurrentLevel()
	{
		if (mCurrentLevel < 1 || mCurrentLevel > mLevelList.size()) return null;
		LevelInfo level = mLevelList.get(mCurrentLevel - 1);
		return level instanceof CommonListLevel ? (CommonListLevel) level : null;
	}

	public CommonListFragment getCurrentFragment()
	{
		CommonListLevel level = getCurrentLevel();
		return level == null ? null : level.getCurrentPage();
	}

	public void refreshListView(AdapterView.OnItemClickListener listener)
	{
		// null data rebinds the current item list with the given click listener.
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

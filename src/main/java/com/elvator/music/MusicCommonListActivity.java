/*
 * Base list activity that routes a right-fling gesture, or a short press of the delete key, either
 * to the current list page or to the play screen. triggerRightFling looks up the current level.
 * Pages of type MusicCommonListFragment always handle the fling themselves, while other pages get
 * it only when no music is playing. openPlayUiIfPlaying starts MusicPlayUI when the shared player
 * reports playback.
 */
package com.elvator.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

/**
 * Base list activity: a right fling opens the play screen while music is playing.
 */
public class MusicCommonListActivity extends CommonListActivity {

	public static abstract class MusicCommonListFragment extends CommonListFragment {

		public MusicCommonListFragment(CommonListActivity activity,
				RefreshRequestHandler onDataRequest) {
			super(activity, onDataRequest);
		}
		
		public MusicCommonListFragment(CommonListActivity activity) {
			super(activity);
		}

	}
	
	private void triggerRightFling() {
		// Level n is read from index n - 1 of mLevelList.
		ListTouchFormActivity.LevelInfo levelInfo = mLevelList.get(mCurrentLevel - 1);
		if (levelInfo != null && levelInfo instanceof CommonListLevel) {
			CommonListLevel commonListLevel = (CommonListLevel) levelInfo;
			CommonListFragment currentPage = commonListLevel.getCurrentPage();
			if (currentPage instanceof MusicCommonListFragment) {
				currentPage.onRightFling();
			} else {
				// Opening the play screen consumes the fling; the page gets it only when nothing
				// is playing.
				if (openPlayUiIfPlaying()) {
					return;
				}
				currentPage.onRightFling();
			}
		} else {
			openPlayUiIfPlaying();
		}
	}
	
    public boolean openPlayUiIfPlaying() {
        if (MusicSessionManager.getInstance().getPlayerControl() != null && MusicSessionManager.getInstance().getPlayerControl().isPlaying()) {
        	startActivityForResult(new Intent(this, MusicPlayUI.class), 431234);
        	return true;
        }
        return false;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.mListView != null) {
        	this.mListView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
				@Override
				public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
					triggerRightFling();
				}
			});
        }
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Counts as a delete tap only when released less than 1000 ms after the press. The event
		// still goes to super either way.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getEventTime()-event.getDownTime()<1000) {
			triggerRightFling();
		}
		
		return super.onKeyUp(keyCode, event);
	}
}

/*
 * Sends the Delete key to the visible list fragment's right-fling action, and pauses or resumes
 * the watchlist fragment's auto refresh as the user leaves or returns to the activity.
 */
package com.elvator.stock.common;

import android.view.KeyEvent;

import com.elvator.stock.fragment.my.MyStockFragment;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

/**
 * 列表界面，按删除键触发当前列表的右滑操作
 */
public class DelMenuCommonListActivity extends CommonListActivity {
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // The key is read from the event, not from the keycode parameter; with no current fragment
        // the key falls through to default handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            CommonListFragment fragment = getCurrentFragment();
            if(fragment != null) {
                fragment.onRightFling();
                return false;
            }
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d("onUserLeaveHint");
        CommonListFragment fragment = getCurrentFragment();
        // Only a MyStockFragment is stopped or started here; other fragments are left alone.
        if (fragment instanceof MyStockFragment) {
            ((MyStockFragment) fragment).stopAutoRefresh();
        }
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        Log.d("onResume");
        CommonListFragment fragment = getCurrentFragment();
        if (fragment instanceof MyStockFragment) {
            ((MyStockFragment) fragment).startAutoRefresh();
        }
        super.onResume();
    }
    
}

/*
 * Resumes the fragment currently on screen whenever this list activity resumes, but only when that
 * fragment implements Resumable.
 */
package com.elvator.book.common;

import app.menu.Resumable;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class BookCommonListActivity extends CommonListActivity {
    @Override
    protected void onResume() {
        super.onResume();
        CommonListFragment fragment = getCurrentFragment();
        if (fragment instanceof Resumable) {
            ((Resumable) fragment).onResume();
        }
    }
}

/*
 * Opens a NewsTypeListFragment for the integer "cmdId" extra, and finishes at once when the extra
 * is missing or zero.
 */
package com.elvator.news;

import android.os.Bundle;

import com.elvator.support.ui.CommonListActivity;

public class NewsMainActivity extends CommonListActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int cmdStrId = getIntent().getIntExtra("cmdId", 0);
		if (cmdStrId == 0) {
			this.finish();
			return;
		}
		enter(new NewsTypeListFragment(this, cmdStrId));
	}
}

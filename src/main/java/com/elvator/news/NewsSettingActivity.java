/*
 * Hosts NewsSettingsFragment as the only level of this list activity.
 */
package com.elvator.news;

import android.os.Bundle;

import com.elvator.support.ui.CommonListActivity;

public class NewsSettingActivity extends CommonListActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enter(new NewsSettingsFragment(this));
	}
}

package com.elvator.common;

import android.app.Activity;

/**
 * SelectableAdapter under the name the notepad uses.
 */
public class CrawlEngine extends SelectableAdapter {
	public CrawlEngine(String appName, String appKey, Activity activity) {
		super(appName, appKey, activity);
	}
}

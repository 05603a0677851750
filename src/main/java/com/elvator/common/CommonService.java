/*
 * Abstract service base whose onCreate finishes the platform's own setup first and then passes the
 * service to AppInitializer.initialize.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.app.Service;
import app.crash.AppInitializer;

@SuppressLint("NewApi")
public abstract class CommonService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.initialize(this);
	}
}

package com.elvator.settings.appsmanager;

import java.io.Serializable;

/** An app that a shortcut or alias can start: its label and launch component. */
public class AppInfo implements Serializable {
	public String mAppName;
	public String mPackageName;
	public String mClassName;

	public AppInfo(String appName, String packageName, String className) {
		this.mAppName = appName;
		this.mPackageName = packageName;
		this.mClassName = className;
	}
}

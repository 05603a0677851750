package com.elvator.music;

/**
 * One song to enqueue: its url, title, path under the download folder and the owning package.
 * flag marks a download whose id is kept as the ringtone to set.
 */
public class DownloadTask {
	private String url;
	private String title;
	private String subPath;
	private String packageName;
	private boolean flag;

	public DownloadTask(String url, String title, String subPath, String packageName, boolean flag) {
		this.url = url;
		this.title = title;
		this.subPath = subPath;
		this.packageName = packageName;
		this.flag = flag;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getSubPath() {
		return subPath;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isFlag() {
		return flag;
	}
}

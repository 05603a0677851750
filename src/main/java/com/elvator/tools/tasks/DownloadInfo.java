package com.elvator.tools.tasks;

import android.app.Activity;

/** What a download-and-install loop fetches, and what the downloaded file must match. */
public class DownloadInfo {
	public Activity mActivity;
	public int mLoopId;
	public String mUrl;
	public String mPkgName;
	public String mDownloadFileName;
	public long mFileSize;
	public String mFileMD5;
}

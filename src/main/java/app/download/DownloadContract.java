/*
 * Holds the provider's two content URIs, one for every download and one for the caller's own, plus
 * range checks on raw status codes.
 */
package app.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Download相关常量
 *
 */
public final class DownloadContract implements BaseColumns {
	/**
	 * 所有下载任务的Uri
	 */
	public static final Uri allDownloadsUri = Uri.parse("content://com.elvator.toolbox.music/all_downloads");
	/**
	 * 用户下载任务的Uri
	 */
	public static final Uri myDownloadsUri = Uri.parse("content://com.elvator.toolbox.music/my_downloads");
	public static boolean isSuccessStatus(int status) {
		return  (200 <= status && status < 300) || (400 <= status && status < 600);
	}
	/**
	 * Codes 400 through 599 count as errors, so 404 does and 600 does not.
	 */
	public static boolean isErrorStatus(int status) {
		return  (400 <= status && status < 600);
	}
}

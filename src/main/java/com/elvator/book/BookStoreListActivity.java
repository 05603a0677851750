/*
 * Hosts the online bookstore, a book source list, inside the common list screen.
 * showFirstTimeNotice gates the first launch behind a confirmation dialog, and addToDownloadList
 * queues a book file through the download provider. onCreate wires the Legado bridge to this
 * activity and the shared OkHttp client before entering the source list fragment.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.book.common.BookCommonListActivity;
import com.elvator.book.post.HttpMethods;
import com.elvator.common.SpeechManager;
import com.elvator.newcrawler.BookSourceListFragment;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.evlelix.legado.booksource.LegadoBridge;

import app.download.DownloadContract;
import app.download.DownloadClient;

public class BookStoreListActivity extends BookCommonListActivity {

	public static void addToDownloadList(Context context, String uri, String fileName, String filePath, String basePath) {
		String packageName = context.getPackageName();
		ContentResolver contentResolver = context.getContentResolver();
		// The destination is filePath inside the download directory, or basePath/filePath when a
		// base path is given.
		DownloadClient downloadQueue = new DownloadClient(contentResolver, packageName);
		DownloadClient.DownloadRequest downloadItem = new DownloadClient.DownloadRequest(Uri.parse(uri));
		downloadItem.setTitle(fileName);
		if (TextUtils.isEmpty(basePath)) {
			downloadItem.setDestinationInDownloadDir(context, filePath, packageName);
		} else {
			downloadItem.setDestinationInDownloadDir(context, basePath + "/" + filePath, packageName);
		}
		// Only enqueue when the uri is not already in the download list
		Cursor cursor = contentResolver.query(DownloadContract.allDownloadsUri, null, "uri=?", new String[] { uri }, null);
		if (cursor.getCount() == 0) {
			downloadQueue.enqueue(downloadItem);
		}
		cursor.close();
		// The spoken confirmation plays even when the uri was already queued and nothing new was
		// enqueued.
		SpeechManager.getInstance().speakPriorityDefault("书籍已加入下载列表");
	}

	public static void showFirstTimeNotice(final Activity context) {
		final SharedPreferences sp = context.getSharedPreferences("com.elvator.book_preferences", Context.MODE_PRIVATE);
		// The flag defaults to true, so the notice shows until the user accepts it once.
		if (sp.getBoolean("BookStoreListActivity_firsttime", true)) {
			String noticeString = "网络书城阅读提醒\n\n1、网络书城所提供的小说站点和书籍都是网络抓取的免费资源，目的是免费给视障残疾用户提供一个书籍阅读平台，丰富视障朋友的业余生活。\n2、任何第三方如果发现我们提供的免费书籍涉及版权或所有权问题，请及时联系我们，我们会立刻下架相关书籍，联系电话400-555-0100，感谢大家对视障残疾朋友的支持！\n3、我们无法保障所提供小说站点和书籍的稳定性和持续性，如果某些书籍出现阅读或下载问题，我们会尽快调整，同时有权随时关闭相关站点和书籍。";
			FullScreenDialog.onResultListener listener = new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					// Declining leaves the flag set and does not open the store, so the notice
					// appears again on the next attempt. Accepting clears the flag with a
					// synchronous commit before starting the store.
					if (result) {
						sp.edit().putBoolean("BookStoreListActivity_firsttime", false).commit();
						Intent intent = new Intent(context, BookStoreListActivity.class);
						context.startActivity(intent);
					}
				}
			};
			ConfirmDialog.open(context, noticeString, listener);
		} else {
			context.startActivity(new Intent(context, BookStoreListActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bridge is given the context and HTTP client before the fragment is entered.
		LegadoBridge.installLegadoAppContext(BookStoreListActivity.this);
		LegadoBridge.installLegadoOkHttp(HttpMethods.getOkHttpClient());
		enter(new BookSourceListFragment(BookStoreListActivity.this));
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume() so it is already in place when the base class
		// resumes; it is true only while ReadingSession reports an opened book.
		if (ReadingSession.checkBookOpened(this)) {
			ifPlayEnterStringOnResume = true;
		} else {
			ifPlayEnterStringOnResume = false;
		}
		super.onResume();
	}
}

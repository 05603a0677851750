/*
 * Presents this package's download records as a spoken, multi-level list: a top menu of completed,
 * in-progress and failed downloads plus settings, then the matching downloads, then the operations
 * allowed for the selected one. Each top-menu choice builds a DownloadQuery filtered by package
 * and status, stores it in the query field and replaces the shared cursor, which the list preparer
 * walks into DownloadItem rows. Destructive operations first open a confirmation dialog;
 * onActivityResult applies them on RESULT_OK, and refreshDownloadList re-runs the stored query to
 * pick the level to return to. A content observer re-runs the same query so the shown list follows
 * changes made elsewhere.
 */
package com.elvator.music.downloadmanager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Toast;

import app.download.DownloadClient;
import app.download.DownloadContract;
import remote.RemoteDownloadService;
import com.elvator.book.downloads.DownloadService;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicSettings;
import com.elvator.music.R;
import com.elvator.music.LocalMusicRepository;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DownloadMainActivity extends MusicCommonListActivity {
	
	/**
	 * Holds the binder of the optional remote service. While it is connected, file deletions in
	 * onActivityResult go through it instead of File.delete. A disconnect resets the field to
	 * null, so deletions fall back to the local path.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = RemoteDownloadService.Stub.asInterface(service);			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};
	
	private RemoteDownloadService downloadService;
	
	private String packageName = null;
	/**
	 * Shared by the top-menu handler, the list preparer, refreshDownloadList and the observer.
	 * Every replacement goes through closeCursor first, so only one open cursor is held at a time.
	 */
	private Cursor cursor = null;
	/**
	 * The last query chosen from the top menu, which refreshDownloadList and the observer re-run.
	 * It is always assigned before any download list level is entered, so those re-runs never see
	 * it unset.
	 */
	private DownloadClient.DownloadQuery query = null;
	private DownloadClient downloadManager;
	private DownloadObserver contentObserver = new DownloadObserver();
	
	private DateFormat dateFormat;  
    private DateFormat timeFormat;  
    
    /**
     * Column positions resolved once in onCreate and reused for every later cursor. This relies on
     * later queries returning the same column layout.
     */
    private int idColumn;
    private int titleColumn;
    private int statusColumn;
    private int reasonColumn;
    private int totalSizeColumn;
    private int bytesSoFarColumn;
    private int mediaTypeColumn;
    private int lastModifiedColumn;
    private int localUriColumn;
    private int uriColumn;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The option service is bound only when DownloadService reports it present; otherwise
		// downloadService stays null.
		if (DownloadService.hasOptionService(this)) {
			Intent intent = new Intent("com.elvator.SystemOptionService");
			intent.setPackage("com.elvator.dmoption"); 
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        packageName = getPackageName();
        downloadManager = new DownloadClient(getContentResolver(), getPackageName());
        downloadManager.setShowAll(true);
		DownloadClient.DownloadQuery query = new DownloadClient.DownloadQuery().setIncludeHidden(true);
        // This first query only serves to look up the column indexes below. Its rows are never
        // read, and it is closed right after.
        cursor = downloadManager.query(query.orderBy("last_modified_timestamp", DownloadManager.Query.ORDER_DESCENDING));
        
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);  
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        
        if (cursor != null) {
			idColumn = cursor.getColumnIndexOrThrow("_id");
			titleColumn = cursor.getColumnIndexOrThrow("title");
			statusColumn = cursor.getColumnIndexOrThrow("status");
			reasonColumn = cursor.getColumnIndexOrThrow("reason");
			totalSizeColumn = cursor.getColumnIndexOrThrow("total_size");
			bytesSoFarColumn = cursor.getColumnIndexOrThrow("bytes_so_far");
			mediaTypeColumn = cursor.getColumnIndexOrThrow("media_type");
			lastModifiedColumn = cursor.getColumnIndexOrThrow("last_modified_timestamp");
			localUriColumn = cursor.getColumnIndexOrThrow("local_uri");
			uriColumn = cursor.getColumnIndexOrThrow("uri");
			
			cursor.close();
		} 
        
        // With notifyForDescendants set to true, changes to any URI below this base also reach the
        // observer. onDestroy unregisters it.
        getContentResolver().registerContentObserver(DownloadContract.myDownloadsUri, true, contentObserver);
        
		// 预先处理菜单
		ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(
				new int[] { R.string.downloadcompletes, R.string.downloadings,
					R.string.downloadfails, R.string.download_setting},
				topItemClickListener, null, null);
		levelInfo.setStrings(getString(R.string.main_activity), 
				getString(R.string.main_activity) + ",包括已下载任务、正在下载任务、下载失败任务、下载设置4个选项,选中并点击,察看下载任务或设置下载管理");
		notifyNewLevelEnter(this, levelInfo);
	}
	
	@Override
	protected void onDestroy() {
		// unbindService throws IllegalArgumentException for a connection that was never bound,
		// which happens when the option service is absent, so the failure is swallowed.
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		closeCursor();
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On returning from another activity at a nested level with nothing left to show, for
		// example after every item was deleted, the screen steps back one level instead of showing
		// an empty list.
		if (mCurrentLevel > 1 && mItemList.size() == 0) {
			notifyBackToPreviousLevel(this);
		}
	}
	
	private void closeCursor() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * Maps each top-menu command to a status filter. Pending, running and paused are combined with
	 * bit-or because the DownloadManager status constants are distinct bits. An empty result keeps
	 * the menu and speaks that there are no such tasks; a null cursor does nothing.
	 */
	private AdapterView.OnItemClickListener topItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			int cmdId = ((CommandItem) mItemList.get(pos)).cmdStrId;
			if (cmdId == R.string.downloadcompletes) {
				closeCursor();
				query = new DownloadClient.DownloadQuery();
				query.filterByPackage(packageName);
				query.filterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				cursor = downloadManager.query(query.orderBy("last_modified_timestamp", DownloadManager.Query.ORDER_DESCENDING));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
								downloadItemClickListener, downloadListBuilder, downloadListBuilder);
						levelInfo.setStrings(getString(R.string.download_list_level), 
								getString(R.string.download_list_level) + ",包含所有相关的下载项，选中并点击，对该任务进行操作");
						notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
					} else {
						SpeakManager.getInstance().speakPriorityDefault("没有已下载任务");
					}
				}
			} else if (cmdId == R.string.downloadings) {
				closeCursor();
				query = new DownloadClient.DownloadQuery();
				query.filterByPackage(packageName);
				query.filterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
						| DownloadManager.STATUS_PAUSED);
				cursor = downloadManager.query(query.orderBy("last_modified_timestamp", DownloadManager.Query.ORDER_DESCENDING));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
								downloadItemClickListener, downloadListBuilder, downloadListBuilder);
						levelInfo.setStrings(getString(R.string.download_list_level), 
								getString(R.string.download_list_level) + ",包含所有相关的下载项，选中并点击，对该任务进行操作");
						notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
					} else {
						SpeakManager.getInstance().speakPriorityDefault("没有正在下载任务");
					}
				}
			} else if (cmdId == R.string.downloadfails) {
				closeCursor();
				query = new DownloadClient.DownloadQuery();
				query.filterByPackage(packageName);
				query.filterByStatus(DownloadManager.STATUS_FAILED);
				cursor = downloadManager.query(query.orderBy("last_modified_timestamp", DownloadManager.Query.ORDER_DESCENDING));
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
								downloadItemClickListener, downloadListBuilder, downloadListBuilder);
						levelInfo.setStrings(getString(R.string.download_list_level), 
								getString(R.string.download_list_level) + ",包含所有相关的下载项，选中并点击，对该任务进行操作");
						notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
					} else {
						SpeakManager.getInstance().speakPriorityDefault("没有下载失败任务");
					}
				}
			} else if (cmdId == R.string.download_setting) {
				ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
						settingsClickListener, settingsListBuilder, settingsListBuilder);
				levelInfo.setStrings(getString(R.string.download_setting_level), 
						getString(R.string.download_setting_level) + ",请选择您要设置的项目");
				notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
			}
		}
	};
	
	/**
	 * Copies every row of the current cursor into DownloadItem rows, so it must run after a
	 * top-menu query or a refresh has set cursor. The same instance is passed as both preparers of
	 * the download list level.
	 */
	private ItemListPreparer downloadListBuilder = new ItemListPreparer(){

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop adds
			// nothing.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mItemList.add(new DownloadItem(cursor.getInt(idColumn), cursor.getString(titleColumn), 
						cursor.getInt(statusColumn), cursor.getInt(reasonColumn), 
						cursor.getLong(totalSizeColumn), cursor.getLong(bytesSoFarColumn), 
						cursor.getLong(lastModifiedColumn), cursor.getString(localUriColumn),
						cursor.getString(mediaTypeColumn), cursor.getString(uriColumn)));
				cursor.moveToNext();
			}			
		}
	};
	
	/**
	 * Integer percent done. For example, 500,000 of 2,000,000 bytes gives 50,000,000 / 2,000,000 =
	 * 25. A zero or negative total yields 0 instead of dividing by zero.
	 */
	public int getProgressPercent(long total, long downloaded) {
		if (total <= 0) {
			return 0;
		} else {
			return (int) ((downloaded * 100) / total);
		}
	}
	
	/**
	 * Set when a download row is picked. It is read by the operation list and by every confirmed
	 * operation in onActivityResult.
	 */
	private DownloadItem selectedItem = null;
	
	private AdapterView.OnItemClickListener downloadItemClickListener = new  AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			selectedItem = (DownloadItem)mItemList.get(pos);
			ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
					downloadOperationClickListener, downloadOperationsBuilder, downloadOperationsBuilder);
			levelInfo.setStrings(getString(R.string.operateview), 
					getString(R.string.operateview) + ", 该界面列出所有对下载任务的操作，选中并点击，对下载任务进行相应的操作");
			notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
		}
	};
	
	/**
	 * Offers operations according to the selected item's status: pause for pending or running,
	 * resume for paused, open and deletions for successful, retry and deletions for failed. Any
	 * other status leaves the list empty.
	 */
	private ItemListPreparer downloadOperationsBuilder = new ItemListPreparer(){

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			switch (selectedItem.status) {
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				mItemList.add(new CommandItem(R.string.pause_my_download, 
						getString(R.string.pause_my_download)));
				mItemList.add(new CommandItem(R.string.delete_my_download, 
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandItem(R.string.delete_all_running, 
						getString(R.string.delete_all_running)));
				break;
			case DownloadManager.STATUS_PAUSED:
				mItemList.add(new CommandItem(R.string.resume_my_download, 
						getString(R.string.resume_my_download)));
				mItemList.add(new CommandItem(R.string.delete_my_download, 
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandItem(R.string.delete_all_running, 
						getString(R.string.delete_all_running)));
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				mItemList.add(new CommandItem(R.string.open, "打开"));
				// Retry is not offered when the host package is com.elvator.music.
				if (!"com.elvator.music".equals(packageName)) {
					mItemList.add(new CommandItem(R.string.retry_my_download2, 
							getString(R.string.retry_my_download2)));
				}
				mItemList.add(new CommandItem(R.string.delete_my_download, 
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandItem(R.string.delete_my_download_and_file, 
						getString(R.string.delete_my_download_and_file)));
				mItemList.add(new CommandItem(R.string.delete_all_successful, 
						getString(R.string.delete_all_successful)));
				mItemList.add(new CommandItem(R.string.delete_all_successful_and_file, 
						getString(R.string.delete_all_successful_and_file)));
				break;
			case DownloadManager.STATUS_FAILED:
				if (!"com.elvator.music".equals(packageName)) {
					mItemList.add(new CommandItem(R.string.retry_my_download, 
							getString(R.string.retry_my_download)));
				}
				mItemList.add(new CommandItem(R.string.delete_my_download, 
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandItem(R.string.delete_all_fail, 
						getString(R.string.delete_all_fail)));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Open and resume act at once. Every other command opens DialogActivity with a prompt and its
	 * own request code: 2 pause, 3 delete the record, 4 delete the record and file, 5 retry, 6
	 * delete all running, 7 delete all failed, 8 delete all successful, 9 delete all successful
	 * with their files. onActivityResult carries each out only after confirmation.
	 */
	private AdapterView.OnItemClickListener downloadOperationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cmdId = ((CommandItem) mItemList.get(position)).cmdStrId;
			if (cmdId == R.string.open) {
				// localUri holds a file URI string; URI.create followed by the File(URI)
				// constructor turns it into a filesystem path.
				File file = new File(URI.create(selectedItem.localUri));
				if (file.exists()) {
					openDownloadedFile(file);
				} else {
					SpeakManager.getInstance().speakDefault("文件不存在或已经被删除");
				}
			} else if (cmdId == R.string.pause_my_download) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要暂停下载任务吗？");
				startActivityForResult(intent, 2);
			} else if (cmdId == R.string.delete_my_download_and_file) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除下载任务和文件吗？");
				startActivityForResult(intent, 4);				
			} else if (cmdId == R.string.delete_my_download) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除下载任务吗？");
				startActivityForResult(intent, 3);
			} else if (cmdId == R.string.retry_my_download || cmdId == R.string.retry_my_download2) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要重新下载吗？");
				startActivityForResult(intent, 5);
			} else if (cmdId == R.string.resume_my_download) {
				downloadManager.resume(selectedItem.id);
				refreshDownloadList();
			} else if (cmdId == R.string.delete_all_running) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除所有正在下载任务吗？");
				startActivityForResult(intent, 6);
			} else if (cmdId == R.string.delete_all_fail) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除所有下载失败任务吗？");
				startActivityForResult(intent, 7);
			} else if (cmdId == R.string.delete_all_successful) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除下载成功任务吗？");
				startActivityForResult(intent, 8);
			} else if (cmdId == R.string.delete_all_successful_and_file) {
				Intent intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", "您确定要删除下载成功任务和文件吗？");
				startActivityForResult(intent, 9);
			} 
		}
	};
	
	/**
	 * Classifies the file by the text after its last dot, compared in lower case. For example,
	 * Song.MP3 gives MP3, lowered to mp3, and goes to the music player. A name with no dot gives
	 * lastIndexOf of -1, so the suffix starts at 0 and is the whole name.
	 */
	private void openDownloadedFile(File file) {
		String apath = file.getName();
		String suffix = apath.subSequence(apath.lastIndexOf(".") + 1, apath.length()).toString();
		String fileType;
		if (suffix.toLowerCase(Locale.CHINA).equals("mp3")
				|| suffix.toLowerCase(Locale.CHINA).equals("m4a")
				|| suffix.toLowerCase(Locale.CHINA).equals("3gp")
				|| suffix.toLowerCase(Locale.CHINA).equals("wav")
				|| suffix.toLowerCase(Locale.CHINA).equals("amr")
				|| suffix.toLowerCase(Locale.CHINA).equals("aac")
				|| suffix.toLowerCase(Locale.CHINA).equals("wma")) {
			fileType = "audio";
		} else if (suffix.toLowerCase(Locale.CHINA).equals("txt")
				|| suffix.toLowerCase(Locale.CHINA).equals("dmzip")) {
			fileType = "book";
		} else if (suffix.toLowerCase(Locale.CHINA).equals("apk")) {
			fileType = "apk";
		} else if (suffix.toLowerCase(Locale.CHINA).equals("rar")) {
			fileType = "rar";
		} else if (suffix.toLowerCase(Locale.CHINA).equals("zip")) {
			fileType = "zip";
		} else {
			fileType = "unknow";
		}
		if (fileType.equals("audio")) {
			openAudioFile(this, file);
		} else if (fileType.equals("apk")) {
			DeviceInfo2.installApk(this, file);
		} else if (fileType.equals("unknow")) {
			// For an unrecognized suffix, the MIME type is looked up through MimeTypeMap and a
			// VIEW intent is started. When no activity handles it, startActivity throws, and the
			// exception is reported by speech and a toast.
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				startActivity(intent);
			} catch (Exception e) {
				SpeakManager.getInstance().speakDefault("尚未找到打开此类文件的应用程序,您可以尝试在星河市场上查找并下载安装所需的应用程序。");
				Toast.makeText(this, "尚未找到打开此类文件的应用程序,您可以尝试在星河市场上查找并下载安装所需的应用程序。", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static so other activities can reuse it. It launches the player activity of the caller's own
	 * package with the absolute path in the MusicPathName extra. NEW_TASK allows launching from
	 * any activity context, and SINGLE_TOP lets a player already on top receive the intent instead
	 * of stacking a new one.
	 */
	public static void openAudioFile(Activity activity, File file) {
		if (file == null || !file.exists()) {
			SpeakManager.getInstance().speakDefault("文件不存在或已经被删除");
			return;
		}
		ComponentName componentName = new ComponentName(activity.getPackageName(), "com.elvator.music.MusicPlayUI");
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.putExtra("MusicPathName", file.getAbsolutePath());
		intent.setComponent(componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
	
	/**
	 * Request code for the directory chooser. The confirmation dialogs use 2 to 9, so this value
	 * must stay distinct from them.
	 */
	private static final int CHANGE_DEFAULT_PATH_CODE = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data with request code 1 falls through to the switch, which has no case for 1, so
		// nothing happens.
		if (data != null && requestCode == CHANGE_DEFAULT_PATH_CODE) {
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("changePath");
				boolean pass = DownloadService.hasOptionService(this);
				// Without the option service, the chosen directory is probed by opening a test
				// file for writing. An exception aborts the change and keeps the old path. The
				// finally block still closes the stream and deletes the probe file before that
				// early return completes.
				if (!pass) {
					// Probe whether the chosen directory is writable
					File test = new File(path + "/test.txt");
					OutputStream os = null;
					try {
						os = NovelmakeService.openOutputStream(this, test);
					} catch (Exception e) {
						SpeakManager.getInstance().speakPriorityDefault("设置失败,您的手机不允许星河音乐写外置存储卡,请使用内置存储卡下载!");
						return;
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (final IOException e1) {

							} 
						} 
						test.delete();
					}
				} 
				// Once the path is stored, the settings list is rebuilt so its description shows
				// the new directory, and the adapter is told to redraw.
				DownloadClient.setDownloadPath(path);
				SpeakManager.getInstance().speakPriorityDefault("设置成功");
				settingsListBuilder.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
		} else {
			switch (requestCode) {
			case 2:// PAUSE
				if (resultCode == RESULT_OK) {
					downloadManager.pause(selectedItem.id);
					refreshDownloadList();
				}
				break;
			case 3:// DELETE
				if (resultCode == RESULT_OK) {
					downloadManager.remove(selectedItem.id);
					refreshDownloadList();
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				}
				break;
			case 4:// DELETE and FILE 
				if (resultCode == RESULT_OK) {
					downloadManager.remove(selectedItem.id);
					refreshDownloadList();
					// The record is removed first, then the file is deleted through the remote
					// service when bound, otherwise directly. A RemoteException leaves ret false.
					// Only a successful deletion removes the MediaStore audio row with the same
					// path, so the media library stops listing the file.
					File temfile = new File(URI.create(selectedItem.localUri));
					if (temfile.exists()) {
						boolean ret = false;
						if (downloadService != null) {
							try {
								ret = downloadService.delete(temfile.getAbsolutePath());
							} catch (RemoteException e) {
							} 
						} else {
							ret = temfile.delete();
						}
						if (ret) {
							String pathStr = temfile.getAbsolutePath();
							ContentResolver cr = getContentResolver();
							cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[] { pathStr });
						}
					}
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				}
				break;
			case 5:// RESTART
				if (resultCode == RESULT_OK) {
					downloadManager.restart(selectedItem.id);
					refreshDownloadList();
				}
				break;
			case 6:// DELETE_RUNNING
				if (resultCode == RESULT_OK) {
					downloadManager.removeFinishedForPackage(packageName);
					refreshDownloadList();
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				}
				break;
			case 7:// DELETE_FAIL
				if (resultCode == RESULT_OK) {
					downloadManager.removeFailedForPackage(packageName);
					refreshDownloadList();
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				}
				break;
			case 8:// DELETE_SUCCESSFUL
				if (resultCode == RESULT_OK) {
					downloadManager.removeSuccessfulForPackage(packageName);
					refreshDownloadList();
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				}
				break;
			case 9:// DELETE_SUCCESSFUL and FILE
				if (resultCode == RESULT_OK) {
					// The file paths are read from a fresh, unsorted query of successful downloads
					// before the records are removed, because afterwards no local_uri values would
					// remain to read. Each file goes through the same service-or-direct deletion
					// and MediaStore cleanup as request code 4.
					DownloadClient.DownloadQuery successfulQuery = new DownloadClient.DownloadQuery();
					successfulQuery.filterByPackage(packageName);
					successfulQuery.filterByStatus(DownloadManager.STATUS_SUCCESSFUL);
					Cursor successfulCursor = downloadManager.query(successfulQuery);
					if (successfulCursor != null) {
						if (successfulCursor.getCount() > 0) {
							int columnIndex = successfulCursor.getColumnIndexOrThrow("local_uri");
							successfulCursor.moveToFirst();
							while (!successfulCursor.isAfterLast()) {
								String localUritemp = successfulCursor.getString(columnIndex);
								File temfile = new File(URI.create(localUritemp));
								boolean ret = false;
								if (downloadService != null) {
									try {
										ret = downloadService.delete(temfile.getAbsolutePath());
									} catch (RemoteException e) {
									} 
								} else {
									ret = temfile.delete();
								}
								if (ret) {
									String pathStr = temfile.getAbsolutePath();
									ContentResolver cr = getContentResolver();
									cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[] { pathStr });
								}
								successfulCursor.moveToNext();
							}
						}
						successfulCursor.close();
					}
					downloadManager.removeSuccessfulForPackage(packageName);
					refreshDownloadList();
					SpeakManager.getInstance().speakPriorityDefault("删除成功");
				} 
				break;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Re-runs the stored query after an operation. If rows remain, it steps back one level. If
	 * none remain, it steps back to level 2 when deeper than that; otherwise it speaks that no
	 * downloads are left and finishes the activity.
	 */
	private void refreshDownloadList() {
		closeCursor();
		cursor = downloadManager.query(query);
		if (cursor.getCount() > 0) {
			notifyBackToPreviousLevel(this);
		} else {
			if (mCurrentLevel > 2) {
				notifyBackToPreviousLevel(this, 2);
			} else {
				SpeakManager.getInstance().speakDefault("没有下载任务了");
				finish();
			}
		}
	}
	
	/**
	 * A single setting whose description is the current download directory, passed through
	 * SpeakManager.getStringRemote with this package name.
	 */
	private ItemListPreparer settingsListBuilder = new ItemListPreparer(){

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(R.string.set_default_path, getString(R.string.set_default_path), 
					SpeakManager.getInstance().getStringRemote(packageName, DownloadClient.getDownloadDir(DownloadMainActivity.this))));
		}
		
	};
	
	private AdapterView.OnItemClickListener settingsClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cmdId = ((CommandItem) mItemList.get(position)).cmdStrId;
			// The chooser's result comes back with request code 1 and is handled at the top of
			// onActivityResult.
			if (cmdId == R.string.set_default_path) {
				Intent intent = new Intent(mContext, FileExplorer.class);
				startActivityForResult(intent, CHANGE_DEFAULT_PATH_CODE);
			} else if (cmdId == R.string.set_just_wifi) {
				ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null,
						wifiClickListener, wifiListBuilder, wifiListBuilder);
				levelInfo.setStrings("", "");
				notifyNewLevelEnter(DownloadMainActivity.this, levelInfo);
			} 
		}
		
	};
	
	private ItemListPreparer wifiListBuilder = new ItemListPreparer(){

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(R.string.open_wifi, getString(R.string.open_wifi)));
			mItemList.add(new CommandItem(R.string.close_wifi, getString(R.string.close_wifi)));
		}
		
	};
	
	private AdapterView.OnItemClickListener wifiClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cmdId = ((CommandItem) mItemList.get(position)).cmdStrId;
			if (cmdId == R.string.open_wifi) {
				MusicSettings.getInstance().setWifiSetting(true);
				notifyBackToPreviousLevel(DownloadMainActivity.this);
			} else if (cmdId == R.string.close_wifi) {
				MusicSettings.getInstance().setWifiSetting(false);
				notifyBackToPreviousLevel(DownloadMainActivity.this);
			} 
		}
	};
	
	/**
	 * One download row. downloadListBuilder fills its fields from the cursor, and the overrides
	 * render them for display and speech. As an inner class it uses the activity's date formats
	 * and string resources.
	 */
	class DownloadItem extends CommandItem {
        public int id;
        public String title;
        public int status;
        public int reason;
        public long totalSize;
        public long bytesSoFar;
        public String mediaType;
        public long lastModified;
        public String localUri;
        public String uri;

        public DownloadItem(int id, String title, int status, int reason, 
        		long totalSize, long bytesSoFar, long lastModified, String localUri,
        		String mediaType, String uri) {
            this.id = id;
            this.title = title;
            this.status = status;
            this.reason = reason;
            this.totalSize = totalSize;
            this.bytesSoFar = bytesSoFar;
            this.lastModified = lastModified;
            this.localUri = localUri;
            this.mediaType = mediaType;    
            this.uri = uri;
        }

		@Override
		protected String getDescription() {
			// Example: a running download with 1,048,576 of 4,194,304 bytes, modified today, shows
			// the downloading text, 25%, and a short time.
			return getStatus() + "   " + getProgressPercent(totalSize, bytesSoFar) +
					"%   " + formatDownloadTime(lastModified);
		}

		@Override
		protected String getItem() {
			// A null or empty title falls back to a fixed unknown-file label instead of showing a
			// size.
			if (title!= null && title.length() > 0) {
				return title + "--" + LocalMusicRepository.formatSize(DownloadMainActivity.this, totalSize);
			} else {
				return "<未知文件>";
			}
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			sb.append(",[n2]文件大小:");
			sb.append(LocalMusicRepository.formatSize(DownloadMainActivity.this, totalSize));
			sb.append(",");
			sb.append(getStatus());
			// Progress is spoken only for tasks that are not successful; a completed task speaks
			// just its status.
			if (status != DownloadManager.STATUS_SUCCESSFUL) {
				sb.append(",已下载");
				sb.append(getProgressPercent(totalSize, bytesSoFar));				
				sb.append("%");
			}
			sb.append(",下载时间:");
			sb.append(formatDownloadTime(lastModified));
			return sb.toString();
		}
		
		/**
		 * Pending and running share one text. A status outside the four handled cases returns
		 * null.
		 */
		public String getStatus() {
            String statusText = null;
            switch (status) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            	statusText = getString(R.string.download_downloading_status);
            	break;
            case DownloadManager.STATUS_PAUSED:
            	statusText = getString(R.string.download_pause_status);
            	break;
            case DownloadManager.STATUS_SUCCESSFUL:
            	statusText = getString(R.string.download_finish_status);
                break;
            case DownloadManager.STATUS_FAILED:
            	statusText = getString(R.string.download_failed_status);
            	break;
            }
            return statusText;
        }
		
	}
	
	/**
	 * Downloads modified before midnight today show the long date; later ones show only the short
	 * time. For example, a timestamp from 09:30 today shows the time, while one from yesterday
	 * evening shows the date.
	 */
	private String formatDownloadTime(long time) {
		Date date = new Date(time);
		Date now = getTodayStart();
		if (date.before(now)) {
			return dateFormat.format(date);
		} else {
			return timeFormat.format(date);
		}
	}
	
	// 获得当天0点时间
    private Date getTodayStart() {
		// A new GregorianCalendar starts at the current time in the default time zone. Zeroing
		// hour, minute, second and millisecond gives the start of today.
		Calendar todayStart = new GregorianCalendar();
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		todayStart.set(Calendar.SECOND, 0);
		todayStart.set(Calendar.MILLISECOND, 0);
		return todayStart.getTime();
	}
    
    @Override
	public void onBackPressed() {
		// At the top level, the default back behaviour finishes the activity; deeper levels step
		// up one level instead.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}
    
    /**
     * The Handler is created on the thread that builds the activity, so onChange runs there and
     * may touch the item list and adapter.
     */
    private class DownloadObserver extends ContentObserver{   
        public DownloadObserver() {  
                super(new Handler());
        }  
        @Override
        public void onChange( boolean selfChange ) {   
        	// Reload the shown download list when the downloads change
        	if (mItemList.size() > 0 && mItemList.get(0) instanceof DownloadItem) {
        		closeCursor();
        		cursor = downloadManager.query(query);
        		// If the re-run query has no rows left, the screen steps back one level instead of
        		// showing an empty list.
        		if (cursor.getCount() == 0) {
        			notifyBackToPreviousLevel(DownloadMainActivity.this);
        		} else {
                	int type = ((DownloadItem)mItemList.get(0)).status;
                	// Pending, running and paused lists are rebuilt on every change so their
                	// progress stays current. Completed and failed lists are rebuilt only when the
                	// row count differs; for example, five completed rows with one removed
                	// elsewhere gives a count of four and triggers a rebuild.
                	if ((type != DownloadManager.STATUS_SUCCESSFUL && type != DownloadManager.STATUS_FAILED)
                			|| mItemList.size() != cursor.getCount()) {
                		downloadListBuilder.doSomethingWithItemList();
                		mListAdapter.notifyDataSetChanged();
                	}
        		}
        	}
        }  
    }

}

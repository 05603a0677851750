package com.elvator.book.novelmake;

import remote.RemoteDownloadService;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.elvator.book.R;
import com.elvator.book.AppSettings;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.TtsManager;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import remote.RemoteFileWriter;
import app.download.DownloadClient;
import storage.ExtraModeChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class NovelmakeService extends Service implements ChapterHandler {
	public static final Intent downloadServiceIntent = new Intent("com.elvator.download.SystemOptionService");
	public static final Intent forDownloadServiceIntent = new Intent("com.elvator.SystemOptionService.fordownload");
	private static final ServiceConnection optionServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			optionServiceProxy = RemoteDownloadService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			optionServiceProxy = null;
		}
	};
	private static final ServiceConnection downloadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadServiceProxy = RemoteFileWriter.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			downloadServiceProxy = null;
		}
	};
	@SuppressLint("NewApi")
	public static OutputStream openOutputStream(final Context context, final File file) throws IOException {
		if (file.exists() && file.isDirectory())
			throw new IOException("File exists and is a directory.");
		try {
			if (!file.exists())
				ensureDirectory(context, file.getParentFile());
			return new FileOutputStream(file, true);
		} catch (Exception e) {
			// fall back to creating the file through the media store
			Uri uri = MediaStore.Files.getContentUri("external");
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(uri, cv);
			if (null == uri)
				throw new IOException("Internal error.");
			return resolver.openOutputStream(uri, "wa");
		}
	}
	private static final Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static RemoteFileWriter downloadServiceProxy;
	private static RemoteDownloadService optionServiceProxy;
	private static NetNovelRead pendingBook;
	private NetNovelRead currentBook;
	private PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;

	private int currentId = -1;
	private String bookTitle;
	private String filePath;
	private int outputHandle = -1;
	private Thread writer;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (currentBook.hasNext(NovelmakeService.this)) {
				currentBook.next(NovelmakeService.this, NovelmakeService.this);
			} else {
				startNextDownload();
			}
		}
	};
	
	private void updateRecord(boolean performCancel, boolean deleteFile) {
		updateNotification();
		ContentValues cv = new ContentValues();
		cv.put("bookitem", JSON.toJSONString(currentBook));
		cv.put("destination", filePath);
		if (performCancel)
			cv.put("status", 200);
		String where = "_id=?";
		String[] selectionArgs = new String[] {String.valueOf(currentId)};
		getContentResolver().update(RecordProvider.novelMakesUri, cv, where, selectionArgs);
		if (performCancel)
			currentId = -1;
		else if (deleteFile)
			currentId = -1;
	}
	
	private void scheduleWakeup(long interval) {
		Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, "status in(?,?)",
				new String[] { String.valueOf(192), String.valueOf(190)},
				"_id ASC");
		int count = cursor.getCount();
		cursor.close();
		if (0 == count)
			return;
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.elvator.book.DOWNLOAD_WAKEUP");
		intent.setClassName(getPackageName(), NovelmakeBroadcastReceiver.class.getName());
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval,
				PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
	}

	private void startNextDownload() {
		notificationManager.cancelAll();
		if (!DeviceInfo2.isStorageMounted(this)) {
			scheduleWakeup(1000);
			return;
		}
		Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null, "status in(?,?)",
				new String[] { String.valueOf(192), String.valueOf(190) },
				"_id ASC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			currentId = cursor.getInt(0);
			String bookItem = cursor.getString(1);
			String bookItemClass = cursor.getString(2);
			try {
				currentBook = (NetNovelRead)JSON.parseObject(bookItem, Class.forName(bookItemClass));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			bookTitle = cursor.getString(3);
			filePath = cursor.getString(5);
			cursor.close();
			currentBook.next(this, this);
			currentBook.setForContentRead(false);
			updateNotification();
		} else {
			cursor.close();
			stopSelf();
		}
	}
	
	public static void enqueueBook(Context context, NetNovelRead book) {
		pendingBook = book; 
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 1);
		context.startService(intent);
	}
	

	public static void resumeDownload(Context context, int id) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 3);
		intent.putExtra("_id", id);
		context.startService(intent);
	}

	public static void clearDownloads(Context context, boolean forSuccess, boolean fileIncluded) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 6);
		intent.putExtra("isCompleted", forSuccess);
		intent.putExtra("includefile", fileIncluded);
		context.startService(intent);
	}

	public static void deleteDownload(Context context, int id, String includeFile) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 4);
		intent.putExtra("_id", id);
		if (null != includeFile)
			intent.putExtra("includefile", includeFile);
		context.startService(intent);
	}

	public static void pauseDownload(Context context, int id) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 2);
		intent.putExtra("_id", id);
		context.startService(intent);
	}

	public static void wakeUpDownloads(Context context) {
		Intent intent = new Intent(context, NovelmakeService.class);
		intent.putExtra("command", 5);
		context.startService(intent);
	}

	private void updateNotification() {
		if (-1 != currentId) {
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
			expandedView.setTextViewText(R.id.title, bookTitle);
			expandedView.setViewVisibility(R.id.paused_text, View.GONE);
			expandedView.setProgressBar(R.id.progress_bar, currentBook.getChapterTotalCount(),
					currentBook.getCurChapterIndex(), currentBook.getChapterTotalCount() == 0);
			expandedView.setTextViewText(R.id.progress_text, getProgressText(currentBook.getChapterTotalCount(), currentBook.getCurChapterIndex()));
			expandedView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
			notification.contentView = expandedView;
			notificationManager.notify(currentId, notification);
		}
	}

	private void deleteBookFile(String file) {
		File f = new File(file);
		boolean deleted = false;
		if (null != optionServiceProxy) {
			try {
				deleted = optionServiceProxy.delete(file);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			deleted = f.delete();
		}
		if (deleted) {
			getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[] {file});
		}
	}

	@SuppressLint("NewApi")
	public static long getFreeSpace(File fsroot) {
		return fsroot.getFreeSpace();
	}

	private String buildFilePath() {
		File dir;
		String webSite = currentBook.getWebSite();
		if (null != webSite)
			webSite = stripPathSeparators(webSite);
		if (TextUtils.isEmpty(webSite) || ".".equals(webSite) || "..".equals(webSite)) {
			dir = new File(DownloadClient.getDownloadDir(this));
		} else
			dir = new File(DownloadClient.getDownloadDir(this), webSite);
		if (!dir.exists() || !dir.isDirectory())
			dir.mkdirs();
		StringBuilder sb;
		String firstTitle = stripPathSeparators(bookTitle);
		String _bookTitle = stripPathSeparators(bookTitle).replaceAll("[\\:*?<>| ]", "");
		int i = 0;
		// find the first file name that is not taken yet
		do {
			sb = new StringBuilder();
			sb.append(dir.getPath());
			sb.append(File.separator);
			if (i == 0) {
				sb.append(firstTitle);
				sb.append(".txt");
			} else {
				sb.append(_bookTitle);
				sb.append("_");
				sb.append(i);
				sb.append(".txt");
			}
			i++;
		} while(new File(sb.toString()).exists());
		return sb.toString();
	}

	private static String stripPathSeparators(String name) {
		return name.replaceAll("[/\\\\\\u0000]", "");
	}

	private String getProgressText(int count, int pos) {
		if (count <= 0)
			return "";
		
		int percent = pos * 100 / count;
		return "" + percent + "%";
	}

	public static File findStorageRoot(Context context, String file) {
		String[] storages = ExtraModeChecker.getStoragePaths(context, false);
		if (null == storages)
			return null;
		File storage;
		for (String st : storages) {
			storage = new File(st);
			if (storage.exists() && file.startsWith(st))
				return storage;
		}
		return null;
	}

	public static boolean isServiceBound() {
		return null != optionServiceProxy || null != downloadServiceProxy;
	}

	public static boolean isOptionServiceInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> rs = pm.queryIntentServices(downloadServiceIntent, PackageManager.GET_ACTIVITIES);
		List<ResolveInfo> fors = pm.queryIntentServices(forDownloadServiceIntent, PackageManager.GET_ACTIVITIES);
		return !rs.isEmpty() || !fors.isEmpty();
	}
	@SuppressLint("NewApi")
	private static boolean ensureDirectory(Context context, File directory) {
		if (directory.exists())
			return directory.isDirectory();
		if (directory.mkdirs())
			return true;
		// create the directory through the media store by inserting and removing a placeholder image
	    Uri uri = MediaStore.Files.getContentUri("external");
		ContentResolver resolver = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Files.FileColumns.DATA, directory.getAbsolutePath());
		resolver.insert(uri, cv);
		ContentValues cv2 = new ContentValues();
		cv2.put(MediaStore.Images.ImageColumns.DATA, directory.getAbsolutePath() + "/temp.jpg");
		resolver.delete(resolver.insert(imageContentUri, cv2), null, null);
		return directory.exists();
	}
	private void pauseAllDownloads() {
		ContentValues cv = new ContentValues();
		cv.put("status", 193);
		getContentResolver().update(RecordProvider.novelMakesUri, cv, "status in(?,?)", 
				new String[] {String.valueOf(192), String.valueOf(190)});
	}

	@Override
	public void onFileReady(String filePath) {
		Log.d("on next with path :" + filePath);
	}

	@Override
	public void onContentReady(String title, String content) {
		Log.d("on success with title :" + title);
		Log.d("on success with content :" + content);
		writer = new Thread() {
			@Override
			public void run() {
				if (null == filePath)
					filePath = buildFilePath();
				File file = new File(filePath);
				try {
					if (isServiceBound()) {
						try {
							if (null != downloadServiceProxy) {
								outputHandle = downloadServiceProxy.openFile(filePath, true);
							} else if (null != optionServiceProxy) {
								outputHandle = optionServiceProxy.openFile(filePath, true);
							}
							StringBuilder sb = new StringBuilder();
							sb.append("\n\n\n");
							if (null != title) {
								sb.append(title);
								sb.append("\n\n");
							}
							sb.append(content);
							byte[] strData = sb.toString().getBytes();
							int nBytes = -1;
							int writeTotal = strData.length;
							if (null != downloadServiceProxy) {
								nBytes = downloadServiceProxy.write(outputHandle, strData, 0, writeTotal);
								downloadServiceProxy.close(outputHandle);
							} else if (null != optionServiceProxy) {
								nBytes = optionServiceProxy.write(outputHandle, strData, 0, writeTotal);
								optionServiceProxy.close(outputHandle);
							}
							if (nBytes != writeTotal)
								throw new IOException();
						} catch (RemoteException e) {
							throw new IOException(e.getMessage());
						} finally {
							outputHandle = -1;
						}
					} else {
						OutputStream output = openOutputStream(NovelmakeService.this, file);
						Writer writer = new OutputStreamWriter(output);
						try {
							writer.append("\n\n\n");
							if (null != title) {
								writer.append(title);
								writer.append("\n\n");
							}
							writer.append(content);
							writer.flush();
						} finally {
							writer.close();
						}
					}
				} catch (SecurityException e) {
					Fusion.syncForceTTS("您的手机不允许示例阅读写外置存储卡,请使用内置存储卡下载!");
					filePath = null;
					updateRecord(false, true);
					pauseAllDownloads();
					return;
				} catch (IOException e) {
					File root = findStorageRoot(NovelmakeService.this, filePath);
					if (!DeviceInfo2.isStorageMounted(NovelmakeService.this) || null == root) {
						// external media not mounted
						currentId = -1;
						scheduleWakeup(1000);
						DeviceInfo2.log("Util_", "external media not mounted while writing destination file");
						return;
					} else {
						// insufficient space
						long totalSize = (null != title ? title.getBytes().length : 0) + content.getBytes().length + "\n\n".getBytes().length;
						if (getFreeSpace(root) < totalSize) {
							Fusion.syncForceTTS("内存空间不足");
							Log.d("insufficient space while writing destination file");
						}
					}
					DeviceInfo2.log("Util_", "eeeeeeeeeeeeee:" + e.getMessage());
					updateRecord(false, true);
					pauseAllDownloads();
					return;
				}
				if (currentBook.hasNext(NovelmakeService.this)) {
					updateRecord(false, false);
				} else {
					AppSettings.playCompleteSound();
					Fusion.syncForceTTS(bookTitle + "下载完成！");
					updateRecord(true, true);
				}
				handler.sendEmptyMessage(1);
			}
		};
		writer.start();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookDownload");
		wakeLock.acquire();
		TtsManager.connectSpeakService(this);
		if (isOptionServiceInstalled(this)) {
			forDownloadServiceIntent.setPackage("com.elvator.dmoption");
			downloadServiceIntent.setPackage("com.elvator.dmoption");
			bindService(forDownloadServiceIntent, downloadServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(downloadServiceIntent, optionServiceConnection, Context.BIND_AUTO_CREATE);
		}
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		scheduleWakeup(1000);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.release();
		notificationManager.cancelAll();
		try {
			unbindService(TtsManager.serviceConnection);
			unbindService(optionServiceConnection);
			unbindService(downloadServiceConnection);
		} catch (Exception e) {
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		int command = null != intent ? intent.getIntExtra("command", -1) : -1;
		// let a chapter still being written finish with its own download first
		try {
			if (null != writer)
				writer.join();
		} catch (InterruptedException e) {
		}
		switch (command) {
		case 1:{
				ContentValues cv = new ContentValues();
				cv.put("bookitem", JSON.toJSONString(pendingBook));
				cv.put("bookitemclass", pendingBook.getClass().getName());
				cv.put("title", pendingBook.getBookName());
				Cursor cursor = getContentResolver().query(RecordProvider.novelMakesUri, null,
						"title=?", new String[] { pendingBook.getBookName() }, null);
				int count = cursor.getCount();
				cursor.close();
				if (0 == count) {
					getContentResolver().insert(RecordProvider.novelMakesUri, cv);
				}
				Fusion.syncForceTTS("小说已加入下载列表");
			}
			break;
		case 2:{
				long id = intent.getIntExtra("_id", -1);
				ContentValues cv = new ContentValues();
				cv.put("status", 193);
				String where = "_id=?";
				String[] selectionArgs = new String[] {String.valueOf(id)};
				getContentResolver().update(RecordProvider.novelMakesUri, cv, where, selectionArgs);
				if (-1 != currentId && currentId == id) {
					if (null != currentBook)
						currentBook.cancel();
					handler.removeMessages(1);
					currentId = -1;
				}
			}
			break;
		case 3: {
				long id = intent.getIntExtra("_id", -1);
				ContentValues cv = new ContentValues();
				cv.put("status", 190);
				String where = "_id=?";
				String[] selectionArgs = new String[] {String.valueOf(id)};
				getContentResolver().update(RecordProvider.novelMakesUri, cv, where, selectionArgs);
			}
			break;
		case 4: {
				long id = intent.getIntExtra("_id", -1);
				if (-1 != currentId && currentId == id) {
					if (null != currentBook)
						currentBook.cancel();
					handler.removeMessages(1);
					currentId = -1;
				}
				String where = "_id=?";
				String[] selectionArgs = new String[] {String.valueOf(id)};
				getContentResolver().delete(RecordProvider.novelMakesUri, where, selectionArgs);
				String includeFile = intent.getStringExtra("includefile");
				if (null != includeFile) {
					deleteBookFile(includeFile);
				}
			}
			break;
		case 5:
			scheduleWakeup(1000);
			break;
		case 6: {
				boolean isCompleted = intent.getBooleanExtra("isCompleted", false);
				boolean includefile = intent.getBooleanExtra("includefile", false);
				if (!isCompleted) {
					if (null != currentBook)
						currentBook.cancel();
					handler.removeMessages(1);
					currentId = -1;
				}
				String selection = "status" + (isCompleted ? "=?" : "<>?");
				if (!isCompleted || includefile) {
					Cursor cursor  = getContentResolver().query(RecordProvider.novelMakesUri, null, selection,
						  new String[] {String.valueOf(200)}, "_id ASC");
					while (cursor.moveToNext()) {
						String destFile = cursor.getString(5);
						if (null != destFile) {
							deleteBookFile(destFile);
						}
					}
					cursor.close();
				}
				getContentResolver().delete(RecordProvider.novelMakesUri, selection,
						  new String[] {String.valueOf(200)});
			}
			break;
		}
		if (-1 == currentId) {
			startNextDownload();
		}
		return ret;
	}
}

/*
 * Brings the system media index in line with files that were created, changed or removed. Callers
 * queue paths through scanFileList or scanFiles, which serialise them to JSON in an intent. The
 * IntentService worker waits for the MediaScannerConnection, scans each existing path and
 * everything under it, and deletes index rows for missing paths. It then blocks until every
 * requested scan has reported back through onScanCompleted. Forced scans are counted, so
 * isScanning stays true until the last queued one finishes and is announced.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.elvator.common.SpeakManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaFileScanner extends IntentService implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Set when a forced scan is queued; cleared when all queued forced scans finish or the
	 * service is destroyed.
	 */
	private static boolean scanning;

	/**
	 * Number of forced requests not yet handled. With two queued it reads 2: the first completion
	 * leaves scanning true and the second clears it.
	 */
	private static final AtomicInteger forcedScans = new AtomicInteger();

	private MediaScannerConnection connection;

	private final Object scanLock = new Object();

	/**
	 * Scans requested but not yet completed; guarded by scanLock because onScanCompleted updates
	 * it while the worker thread waits on it.
	 */
	private int pendingScans;

	public static boolean isScanning() {
		return scanning;
	}

	private void scanPath(File file) {
		if (!file.exists()) return;

		synchronized (scanLock) {
			// Counted before the request is sent, so the wait loop cannot finish before this scan
			// reports back.
			pendingScans++;
		}
		connection.scanFile(file.getAbsolutePath(), null);		
		if (file.isDirectory()) {
			File[] subfiles = file.listFiles();
			if (subfiles != null) {
				for (File subfile : subfiles)
					scanPath(subfile);
			}
		}
	}

	public MediaFileScanner() {
		super("MediaFileScanner");       
	}

	public static final void scanFileList(Context context, List<File> files) {
		if (files == null || files.size() == 0) return;

		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		Intent intent = new Intent(context, MediaFileScanner.class);
		intent.putExtra("paths", JSON.toJSONString(paths));
		context.startService(intent);
	}

	public static final void scanFiles(Context context, boolean force, File... files) {
		if (files == null || files.length == 0) return;

		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		Intent intent = new Intent(context, MediaFileScanner.class);
		intent.putExtra("paths", JSON.toJSONString(paths));
		if (force) {
			forcedScans.incrementAndGet();
			scanning = true;
			intent.putExtra("manual", true);
		}
		context.startService(intent);
	}

	public static final void scanFilesNormal(Context context, File... files) {
		scanFiles(context, false, files);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		connection = new MediaScannerConnection(this, this);
		connection.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connection.disconnect();
		// Once the service is destroyed no forced scan remains queued here, so the counter and
		// flag are reset.
		forcedScans.set(0);
		scanning = false;
	}

	@Override
	public void onMediaScannerConnected() {

	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		String pathsStr = intent.getStringExtra("paths");
		boolean announce = intent.getBooleanExtra("manual", false);

		List<String> paths = JSON.parseArray(pathsStr, String.class);

		// onMediaScannerConnected does nothing, so readiness is polled every 20 ms; an interrupt
		// just retries.
		while(!connection.isConnected()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				continue;
			}
		}

		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				scanPath(file);
			} else {
				// A missing path may have been a folder, so rows under it are removed first, then
				// the row for the path itself.
				getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						"_data like ?", new String[] { path + "/%" });
				getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						"_data=?", new String[] { path });
			}
		}

		synchronized (scanLock) {
			// Waits until every scan has completed before the intent finishes, so the service does
			// not stop while requests are still outstanding.
			while (pendingScans > 0) {
				try {
					scanLock.wait();
				} catch (InterruptedException e) {
					continue;
				}
			}
		}

		if (announce) {
			scanning = forcedScans.decrementAndGet() > 0;
			SpeakManager.getInstance().speakPriorityDefault("扫描成功！");
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		synchronized (scanLock) {
			pendingScans--;
			scanLock.notifyAll();
		}
	}
}

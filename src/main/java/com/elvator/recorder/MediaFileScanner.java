/*
 * Service that hands files to the platform media scanner so they get indexed. Each start command
 * carries a path in the "path" extra. While the scanner connection made in onCreate is not yet up,
 * paths are queued in pendingPaths, and onMediaScannerConnected scans them and clears the queue.
 * Directories are walked recursively on a new thread, single files go straight to scanFile, and
 * the connection is closed in onDestroy.
 */
package com.elvator.recorder;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于给MediaStore做索引
 */

public class MediaFileScanner extends Service implements MediaScannerConnection.MediaScannerConnectionClient{
	private MediaScannerConnection connection = null;
	private final List<String> pendingPaths = new ArrayList<>();

	/**
	 * Each directory request gets its own thread, so the recursive walk stays off the caller's
	 * thread.
	 */
	private void scanInBackground(final String scanPath) {
		new Thread() {
			@Override
			public void run() {
				scanDirectory(scanPath);
			}
		}.start();
	}

	private void scanDirectory(final String path) {
		// connect() completes asynchronously. A request that arrives before the connection is up
		// is queued in onStartCommand and run once connected.
		if (connection == null || !connection.isConnected())
			return;

		File file = new File(path);
		if (!file.isDirectory())
			return;

		File[] fileList = file.listFiles();
		if (fileList == null)
			return;

		// Depth-first: subdirectories recurse, and files are sent with a null MIME type, which
		// leaves the type to the scanner.
		for (File subFile : fileList) {
			if (subFile.isDirectory())
				scanDirectory(subFile.getAbsolutePath());
			else
				connection.scanFile(subFile.getAbsolutePath(), null);
		}
	}

	private void scanFile(String path) {
	    if (connection == null || !connection.isConnected())
            return;
        if (new File(path).isFile())
            connection.scanFile(path, null);
    }

	/**
	 * A path that is neither a directory nor a file, such as one that does not exist, is ignored.
	 */
	private void scan(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			scanInBackground(path);
		} else if (file.isFile()) {
			scanFile(path);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String scanPath = intent.getStringExtra("path");
			if (scanPath != null && (connection == null || !connection.isConnected())) {
				pendingPaths.add(scanPath);
			} else if (scanPath != null) {
				scan(scanPath);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service is used only through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connection = new MediaScannerConnection(this, this);
		connection.connect();
	}

	@Override
	public void onDestroy() {
		if (connection != null && connection.isConnected())
			connection.disconnect();

		super.onDestroy();
	}

	@Override
	public void onMediaScannerConnected() {
		for (String scanPath : pendingPaths) {
			scan(scanPath);
		}
		pendingPaths.clear();
	}

	/**
	 * Nothing is done when each file finishes scanning.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
	}
}

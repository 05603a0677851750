package com.elvator.support.app;

import android.content.Context;

import com.elvator.support.Md5;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a URL into a file with a progress dialog, then hands the file to an
 * IAsyncDownloadTask.
 */
public class AsyncDownloadDialog extends AsyncTaskDialog {

	/**
	 * handleDownload runs on the worker and returns 200 when the file is good. onSuccess and onFail
	 * return true when they have told the user themselves.
	 */
	public interface IAsyncDownloadTask {
		int handleDownload(File file) throws Exception;

		boolean onSuccess(File file);

		boolean onFail();
	}

	public AsyncDownloadDialog(Context context, String title, String content) {
		super(context, title, content);
	}

	/**
	 * When dest is a directory, the file in it is named from the URL with the extension ext.
	 * showProgress tells the percentage in the dialog.
	 */
	public void download(final String url, String ext, File dest, final IAsyncDownloadTask callback, final boolean showProgress) {
		final File file = dest.isDirectory() ? new File(dest, Md5.md5(url) + ext) : dest;
		open(content, new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					HttpRequest request = HttpRequest.get(url);
					if (!request.ok()) {
						return request.code();
					}
					long total = request.contentLength();
					try (InputStream in = request.stream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long received = 0;
						int n;
						while ((n = in.read(buffer)) != -1 && !isCanceled()) {
							out.write(buffer, 0, n);
							received += n;
							if (showProgress && total > 0) {
								setPercent((int) (100 * received / total));
							}
						}
					}
					if (isCanceled()) {
						file.delete();
						return -1;
					}
					return callback.handleDownload(file);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				return callback.onSuccess(file);
			}

			@Override
			public boolean onFail(int code) {
				return callback.onFail();
			}

			@Override
			public void onCanceled() {
			}
		});
	}
}

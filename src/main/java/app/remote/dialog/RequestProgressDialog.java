/*
 * Shows a non-cancelable progress dialog while a form POST or a multipart file upload runs on an
 * AsyncTask, speaking a running message at the start and a success or failure message at the end.
 * Callers add fields with addParam, then call startPost or startUpload, which stores the callback
 * the task consults. For a POST, callback.prepare runs first; then a non-JSON body is saved to a
 * temporary file, and a JSON body goes to the string hook and then the parsed-object hook. Either
 * task ends by dismissing the dialog and passing the result to handleResult.
 */
package app.remote.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.SpeechManager;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestProgressDialog extends ProgressDialog {

	public final String responseCodeKey = "code";
	private final String runningMessage;
	private final String successMessage;
	private final String failureMessage;
	/**
	 * Shared by both tasks and not cleared after a request, so fields added for one request are
	 * sent with the next; a repeated name replaces the earlier value.
	 */
	private Map<String, String> params =  new HashMap<String, String>();
	private RequestCallback callback = null;

	public RequestProgressDialog(Context context, String message,
			String successMessage, String failureMessage) {
		super(context);
		setTitle("请稍候");
		setMessage(message);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		this.runningMessage = message;
		this.successMessage = successMessage;
		this.failureMessage = failureMessage;
	}

    public void finishWithResult(boolean result) {
		if (result) {
			// A null message skips the speech, but the dialog is still dismissed.
			if (successMessage != null) {
				SpeechManager.getInstance().speakDefault(successMessage);
			}
		} else if (failureMessage != null) {
			SpeechManager.getInstance().speakDefault(failureMessage);
		}
		super.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The check is on successMessage, while the text repeated is the running message.
		if (successMessage != null) {
			SpeechManager.getInstance().speakDefault(
					runningMessage);
		}
		return super.dispatchTouchEvent(event);
	}

	public boolean delegateDownload(File downloadedFile) {
		if (callback != null) {
			return callback.handleDownload(downloadedFile);
		}
		return true;
	}

	public boolean delegateResponse(JSONObject response) {
		if (callback != null) {
			return callback.handleResponse(response);
		}
		return true;
	}

	/**
	 * Without a callback this returns false, so the body goes on to JSON parsing.
	 */
	public boolean delegateStringResponse(String response) {
		if (callback != null) {
			return callback.handleStringResponse(response);
		}
		return false;
	}

	public class PostRequestTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() { 
			SpeechManager.getInstance().speakDefault(runningMessage);
		}

		private boolean hasJsonContentType(Map<String, List<String>> heads) {
			boolean result = false;
			// Looks up the exact key Content-Type; when it is missing the response is treated as a
			// file. Example: application/json; charset=utf-8 contains json and matches.
			List<String> list = heads.get("Content-Type");
			if (list != null) {
				for (String s : list) {
					if (s.contains("json")) {
						result = true;
						break;
					}
				}
			}
			return result;
		}

		private void logRequestHeaders(Map<String, String> heads) {
			for (Map.Entry<String, String> e : heads.entrySet()) {
				Log.d("[网络]HEAD " + " " + e.getKey() + ":" + e.getValue());
			}
		}

		private void logResponseHeaders(Map<String, List<String>> heads) {
			for (Map.Entry<String, List<String>> e : heads.entrySet()) {
				String key = e.getKey();
				List<String> value = e.getValue();
				for (String s : value) {
					Log.d("[网络]HEAD " + " " + key + ":" + s);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (callback != null) {
				// A false from prepare fails the task before any network call.
				if (!callback.prepare(RequestProgressDialog.this)) {
					return false;
				}
			}
			String url = params[0];
			try {
				HttpRequest request = HttpRequest.post(url);
				request.connectTimeout(8000);
				request.readTimeout(10000);
				request.form(RequestProgressDialog.this.params);
				logRequestHeaders(RequestProgressDialog.this.params);
				// ok() is true only for status 200; any other status is logged and the task fails.
				if (request.ok()) {
					Map<String, List<String>> responseHeaders = request.headers();
					logResponseHeaders(responseHeaders);
					// Non-JSON responses are saved to a file
					if (!hasJsonContentType(responseHeaders)) {
						File file;
						try {
							// The file goes to the app's files directory with a download prefix
							// and a .bkf suffix; what happens to it, and the result, come from
							// delegateDownload.
							file = File.createTempFile("download", ".bkf",
									getContext().getFilesDir());
							request.receive(file);
							return delegateDownload(file);
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					} else {
						String body = request.body();
						if (body != null) {
							Log.d("[网络]POST BODY " + body.length()
									+ "[]" + body);
							// A true from the string hook ends with success and skips parsing;
							// otherwise only a parsed code of 200 reaches delegateResponse, and
							// any other code fails.
							if (!delegateStringResponse(body)) {
								JSONObject response = JSON.parseObject(body);
								if (response.getIntValue(responseCodeKey) == 200) {
									return delegateResponse(response);
								}
							} else {
								return true;
							}
						}
					}
				} else {
					Log.d("[网络]  " + request + "  "
							+ request.code());
				}
			} catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("[网络]请求返回 " + result);
			// The dialog is dismissed before handleResult runs.
			finishWithResult(result);
			if (callback != null) {
				callback.handleResult(result);
			}
		}
	}

	public void startPost(String url, RequestCallback callback) {
		this.callback = callback;
		// The task starts before show(); its onPreExecute speaks the running message.
		new PostRequestTask().execute(new String[] { url });
		show();
	}

	public void addParam(String name, String content) {
		this.params.put(name, content);
	}

	public class UploadRequestTask extends AsyncTask<String, Integer, Boolean>
			implements HttpRequest.UploadProgress {

		private final File file;

		public UploadRequestTask(File file) {
			this.file = file;
		}

		@Override
		protected void onPreExecute() {
			SpeechManager.getInstance().speakDefault(runningMessage);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("[网络]请求返回 " + result);
			finishWithResult(result);
			if (callback != null) {
				callback.handleResult(result);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpRequest request = HttpRequest.post(params[0]);
				request.connectTimeout(8000);
				for (Map.Entry<String, String> p : RequestProgressDialog.this.params
						.entrySet()) {
					request.part(p.getKey(), p.getValue());
				}

				// Extra fields are sent first as parts, then the file length as SIZE, then the
				// file itself; no read timeout is set here, unlike the POST.
				request.part("SIZE", Long.valueOf(file.length()));
				request.part("file", file.getName(), file);
				Log.d("CONTROLLER 上传中............");
				request.progress(this);
				Log.d("CONTROLLER 上传 结果" + request.code());
				return request.ok();
			} catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void onUpload(long uploaded, long total) {
			// Example: 512 of 2048 bytes uploaded gives 25, which is spoken as a percentage.
			int progress = (int) (uploaded * 100 / total);
			SpeechManager.getInstance().speakDefault("遥控器上传进度 ：百分之" + progress);
		}
	};

	public void startUpload(String url, File file, RequestCallback callback) {
		this.callback = callback;
		new UploadRequestTask(file).execute(new String[] { url });
		show();
	}

	/**
	 * Builds all three messages from one string resource by adding a running prefix and success
	 * and failure suffixes.
	 */
	public RequestProgressDialog(Context context, int message) {
		this(context, "正在" + context.getString(message), context.getString(message)
				+ "成功", context.getString(message) + "失败");
	}
}

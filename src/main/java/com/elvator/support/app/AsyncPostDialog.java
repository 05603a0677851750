package com.elvator.support.app;

import android.content.Context;

import com.elvator.support.Fusion;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts the fields set by setHeader as a form to a URL and hands the body to an IAsyncPostTask.
 */
public class AsyncPostDialog extends AsyncTaskDialog {

	/**
	 * handleResponse returns 200 for success or an error code. onSuccess and onFail return true
	 * when they have told the user themselves.
	 */
	public interface IAsyncPostTask {
		int handleResponse(String body) throws Exception;

		boolean onSuccess();

		boolean onFail();
	}

	private final Map<String, String> headers = new LinkedHashMap<>();
	protected int requestTimeOut = 10000;

	public AsyncPostDialog(Context context, String title, String content) {
		super(context, title, content);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void request(final String url, final IAsyncPostTask callback) {
		open(content, new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				String body;
				try {
					body = HttpRequest.post(url).connectTimeout(requestTimeOut).readTimeout(requestTimeOut)
							.form(headers).body();
				} catch (Exception e) {
					e.printStackTrace();
					return 1001;
				}
				if (Fusion.isEmpty(body)) {
					return 1002;
				}
				try {
					return callback.handleResponse(body);
				} catch (Exception e) {
					e.printStackTrace();
					return 1002;
				}
			}

			@Override
			public boolean onSuccess() {
				return callback.onSuccess();
			}

			@Override
			public boolean onFail(int result) {
				if (!callback.onFail()) {
					Fusion.syncForceTTS(content + "失败," + getPostError(result));
				}
				return true;
			}

			@Override
			public void onCanceled() {
			}
		});
	}

	/**
	 * The words for a failure code; 1001 cannot connect, 1002 the answer is empty or malformed.
	 */
	public String getPostError(int code) {
		switch (code) {
			case 1000:
				return "和服务器通讯时发生异常";
			case 1001:
				return "无法连接服务器,或者服务器返回超时";
			case 1002:
				return "服务器返回数据格式错误";
			case 1004:
				return "用户取消";
		}
		return "网络请求失败";
	}
}

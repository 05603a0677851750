package com.elvator.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.elvator.support.Fusion;

/**
 * Progress dialog that runs an IAsyncTask on a worker thread and tells the outcome. Back cancels
 * the task: its result is then dropped and onCanceled is called.
 */
public class AsyncTaskDialog extends Dialog implements DialogInterface.OnCancelListener {
	protected final String title;
	protected String content;
	private final TextView textView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IAsyncTask task;
	private volatile boolean canceled = false;

	public AsyncTaskDialog(Context context, String title, String content) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.title = title;
		this.content = content;
		textView = new TextView(context);
		textView.setTextSize(32);
		textView.setGravity(Gravity.CENTER);
		textView.setText(Fusion.isEmpty(title) ? content : title + "\n" + content);
		setContentView(textView);
		setCancelable(true);
		setOnCancelListener(this);
	}

	public static AsyncTaskDialog open(Context context, String title, String content, IAsyncTask task) {
		AsyncTaskDialog dialog = new AsyncTaskDialog(context, title, content);
		dialog.open(content, task);
		return dialog;
	}

	/**
	 * Shows the dialog, speaks what is being done and starts the task.
	 */
	public void open(String content, final IAsyncTask task) {
		this.content = content;
		this.task = task;
		show();
		if (!Fusion.isEmpty(content)) {
			Fusion.syncTTS("正在" + content);
		}
		new Thread(() -> {
			Integer result;
			try {
				result = task.doInBackground(AsyncTaskDialog.this);
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			final int code = result == null ? -1 : result;
			handler.post(() -> onDone(code));
		}).start();
	}

	private void onDone(int code) {
		if (canceled) {
			return;
		}
		safeDismiss();
		if (code == 200) {
			if (!task.onSuccess() && !Fusion.isEmpty(content)) {
				Fusion.syncForceTTS(content + "成功");
			}
		} else if (!task.onFail(code) && !Fusion.isEmpty(content)) {
			Fusion.syncForceTTS(content + "失败");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		canceled = true;
		if (task != null) {
			task.onCanceled();
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Shows a progress text; may be called from the worker thread.
	 */
	public void setContent(final String text) {
		handler.post(() -> textView.setText(text));
	}

	public void setPercent(int percent) {
		setContent(content + " " + percent + "%");
	}

	/**
	 * Dismisses without failing when the window is already gone.
	 */
	public void safeDismiss() {
		try {
			if (isShowing()) {
				dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

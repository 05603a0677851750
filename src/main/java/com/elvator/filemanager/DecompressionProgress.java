package com.elvator.filemanager;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.WeakHandler;
import com.elvator.support.app.InputDialog;

import java.io.File;
import java.util.Collection;

/**
 * Shows the progress of a FileOperateThread job set up by prepare(): extract rar (0) or zip (1),
 * compress to zip (2) or delete (3). It asks for the password when the archive needs one and
 * finishes with RESULT_OK once the job is done.
 */
public class DecompressionProgress extends TouchFormActivity {
	private static final String[] OPERATION_NAMES = {"解压", "解压", "压缩", "删除"};

	private static Collection<File> preparedFiles;
	private static File preparedSource;
	private static File preparedTarget;
	private static int preparedOperation;
	private static int preparedDestination;

	private TextView percentView;
	private ProgressBar progressBar;
	private int operation;
	private int percent;
	private FileOperateThread thread;
	private final ProgressHandler handler = new ProgressHandler(this);

	/**
	 * destination applies to extraction: 1 extracts beside the archive, 2 into a new folder named
	 * after it.
	 */
	public static void prepare(Collection<File> files, File source, File target, int operation, int destination) {
		preparedFiles = files;
		preparedSource = source;
		preparedTarget = target;
		preparedOperation = operation;
		preparedDestination = destination;
	}

	private static class ProgressHandler extends WeakHandler<DecompressionProgress> {
		ProgressHandler(DecompressionProgress activity) {
			super(activity);
		}

		@Override
		protected void handleMessage(Message msg, DecompressionProgress activity) {
			switch (msg.what) {
			case 1:
				activity.percent = msg.arg1;
				activity.percentView.setText(msg.arg1 + "%");
				activity.progressBar.setProgress(msg.arg1);
				break;
			case 2:
				SpeakManager.getInstance().speakPriorityDefault(OPERATION_NAMES[activity.operation] + "成功");
				activity.setResult(RESULT_OK);
				activity.finish();
				break;
			case 3:
				activity.finish();
				break;
			case 5:
				activity.askPassword("该压缩文件已加密，请输入解压密码");
				break;
			case 6:
				activity.askPassword("密码错误，请重新输入解压密码");
				break;
			}
		}
	}

	private void askPassword(String title) {
		InputDialog.openInput(this, title, null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, password -> {
			thread = new FileOperateThread(thread, password);
			thread.start();
		});
	}

	private void announceProgress() {
		SpeakManager.getInstance().speakDefault("正在" + OPERATION_NAMES[operation] + "，已完成百分之[n2]" + percent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imexport);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView titleView = (TextView) findViewById(R.id.textView1);
		TextView messageView = (TextView) findViewById(R.id.textView2);
		percentView = (TextView) findViewById(R.id.textView3);
		percentView.setText("0%");
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setMax(100);

		operation = preparedOperation;
		String text;
		if (operation == 0 || operation == 1) {
			String path = preparedSource.getParent();
			if (preparedDestination == 2) {
				String name = preparedSource.getName();
				int dot = name.lastIndexOf('.');
				path = new File(path, dot > 0 ? name.substring(0, dot) : name).getPath();
			}
			text = "正在解压文件" + preparedSource.getName();
			thread = new FileOperateThread(preparedSource, path, operation, handler, this);
		} else if (operation == 2) {
			text = "正在压缩文件到" + preparedTarget.getName();
			thread = new FileOperateThread(preparedFiles, preparedTarget, handler, this);
		} else {
			text = "正在删除选中文件";
			thread = new FileOperateThread(preparedFiles, handler, this);
		}
		titleView.setText(OPERATION_NAMES[operation]);
		messageView.setText(text);
		mContextHelpString = text;
		SpeakManager.getInstance().speakDefault(text);
		thread.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& (event.getKeyCode() == getCenterKeyCode() || event.getKeyCode() == getEnterKeyCode())) {
			announceProgress();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			announceProgress();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Back cancels the job; the thread stops at its next check and sends no done message.
	 */
	@Override
	public void onBackPressed() {
		thread.cancel();
		SpeakManager.getInstance().speakPriorityDefault("已取消" + OPERATION_NAMES[operation]);
		finish();
	}
}

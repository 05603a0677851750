/*
 * Runs a copy or move on a background thread while showing and speaking its progress. The
 * launching intent supplies copy_mode, the destination directory, the total byte count and one or
 * several source paths. onCreate announces the job and starts a CopyThread. FileSettings reports
 * copied bytes through the shared ProgressHandler, which turns the running total into the bar's
 * percentage and the percentage spoken on a tap or a center or enter key. When the thread ends it
 * speaks the last result, queues affected paths for MediaFileScanner and closes the screen.
 */
package com.elvator.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.WeakHandler;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOperateProgress extends TouchFormActivity {
	
	TextView percentView;
	TextView titleView;
	TextView messageView;
	private ProgressBar progressBar;
	
	/**
	 * Last shown percentage; announceProgress speaks this value, so what it says reflects the most
	 * recent handler message.
	 */
	private int lastPercent;

	/**
	 * Total bytes of the job, taken from the FileSize extra; it is the divisor for every
	 * percentage.
	 */
	private long fileSize;

	private long copiedBytes = 0;
	/**
	 * Modes used below: 2 single copy, 1 multi copy, 4 single move, 3 multi move, 5 copy and 6
	 * move of the quick-access clipboard. Modes 1, 2 and 5 are spoken as copying, all others as
	 * moving.
	 */
	private int copyMode = -1;
	
	
	final ProgressHandler handler = new ProgressHandler(this);

	private static class ProgressHandler extends WeakHandler<FileOperateProgress> {

		public ProgressHandler(FileOperateProgress activity) {
			super(activity);
		}

		@Override
		protected void handleMessage(Message msg, FileOperateProgress activity) {
			// arg1 is added as the bytes finished since the last message, summed across all files
			// of the job. For example, 512 more bytes of a 2048-byte job already at 1024 makes
			// 1536, which is 75 percent.
			activity.copiedBytes += msg.arg1;
			
			int percent;
			if (activity.copiedBytes <= activity.fileSize) {
				percent = (int) (activity.copiedBytes * 100 / activity.fileSize);
			} else {//已完成尺寸大于总尺寸时归零
				percent = 0;
			}

			// The views are touched only when the integer percentage changes, so a run of small
			// chunks at the same percentage causes no redraw.
			if(percent != activity.lastPercent) {
				activity.percentView.setText(percent + "%");
				activity.progressBar.setProgress(percent);
			}

			activity.lastPercent = percent;
		}
	}

	private void announceProgress() {
		if(copyMode == 1 || copyMode == 2 || copyMode == 5) {
			SpeakManager.getInstance().speakDefault("正在复制，已完成百分之[n2]"+lastPercent);
		}
		else {
			SpeakManager.getInstance().speakDefault("正在移动，已完成百分之[n2]"+lastPercent);			
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == getCenterKeyCode()
					|| event.getKeyCode() == getEnterKeyCode()) {
				announceProgress();
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		// Back is consumed here without calling super, so the screen stays open until the thread
		// finishes; the user only hears a wait message.
		if(copyMode == 1 || copyMode == 2 || copyMode == 5) {
			SpeakManager.getInstance().speakDefault("正在复制文件，请稍后!");
		} else {
			SpeakManager.getInstance().speakDefault("正在移动文件，请稍后!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imexport);
		// Keeps the screen on for the whole job; the worker also takes its own partial wake lock.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Intent intent = getIntent();
		// Without this extra, the job is treated as a single copy.
		copyMode = intent.getIntExtra("copy_mode", 2);
						
		titleView = (TextView)findViewById(R.id.textView1);
		messageView = (TextView)findViewById(R.id.textView2);
		percentView = (TextView)findViewById(R.id.textView3);
		percentView.setText("0%");
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setMax(100);
				
		mContextHelpString = getString(R.string.copyprogress_w);

		fileSize = intent.getLongExtra("FileSize", 0);
		String dfilePath = intent.getStringExtra("DFilePath");
		File destFile = new File(dfilePath);

		if (copyMode == 2) {// 单个复制
			String sfilePath = intent.getStringExtra("SFilePath");	
			File srcFile = new File(sfilePath);

			String text;
			if (srcFile.isDirectory()) {
				text = "正在从目录" + srcFile.getName() + ",复制文件到目录" + destFile.getName();
				messageView.setText(text);
				SpeakManager.getInstance().speakDefault(text);
			} else {
				text = "正在复制文件" + srcFile.getName() + "到" + destFile.getName() + "目录";
				messageView.setText(text);
				SpeakManager.getInstance().speakDefault(text);
			}
			new CopyThread(srcFile, destFile).start();
		} else if (copyMode == 1 || copyMode == 5) {// 多个复制
			// For mode 5 this array is passed on, but the thread reads the quick-access clipboard
			// instead; mode 6 does the same below.
			final String[] sfilePaths = intent.getStringArrayExtra("SFilePath");
			String text = "正在复制选中文件到" + destFile.getName() + "目录";
			messageView.setText(text);
			SpeakManager.getInstance().speakDefault(text);
			new CopyThread(sfilePaths, destFile).start();
		} else if (copyMode == 4) {// 单个移动
			String sfilePath = intent.getStringExtra("SFilePath");
			File srcFile = new File(sfilePath);
			String text;
			if (srcFile.isDirectory()) {
				text = "正在从移动目录" + srcFile.getName() + ",到目录" + destFile.getName();
				messageView.setText(text);
				SpeakManager.getInstance().speakDefault(text);
			} else {
				text = "正在移动文件" + srcFile.getName() + "到" + destFile.getName() + "目录";
				messageView.setText(text);
				SpeakManager.getInstance().speakDefault(text);
			}

			new CopyThread(srcFile, destFile).start();
		} else if (copyMode == 3 || copyMode == 6) {// 多个移动
			final String[] sfilePaths = intent.getStringArrayExtra("SFilePath");
			String text = "正在移动选中文件到" + destFile.getName() + "目录";
			messageView.setText(text);
			SpeakManager.getInstance().speakDefault(text);
			new CopyThread(sfilePaths, destFile).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(copyMode == 1 || copyMode == 2 || copyMode == 5) {
			SpeakManager.getInstance().speakDefault(getString(R.string.copyprogress_w) +",正在复制文件，请稍候！");
		}
		else {
			SpeakManager.getInstance().speakDefault(getString(R.string.copyprogress_w) +",正在移动文件，请稍候！");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			announceProgress();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Holds either one source file or a path array, depending on the constructor; srcFile is
	 * reassigned for each path in the multi-file loops.
	 */
	private class CopyThread extends Thread {
		File srcFile;
		File destDir;
		String[] srcPaths;

		public CopyThread(File s, File d) {
			srcFile = s;
			destDir = d;
		}
		
		public CopyThread(String[] s, File d) {
			srcPaths = s;
			destDir = d;
		}
		
		@Override
		public void run() {			
			final List<File> affectedFileList = new ArrayList<File>();
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU running if the device sleeps; it is released in
			// finally whatever the outcome.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "decompressionThread");
			wl.acquire();

			FileSettings.OperationResult result = null;
			try {
				if (copyMode == 2) {
					result = FileSettings.copy(FileOperateProgress.this, srcFile, destDir, handler);
					if(result.isSuccess()) {
						affectedFileList.add(new File(destDir, srcFile.getName()));
					}
				} else if (copyMode == 1) {
					// The loop stops at the first failure; files already copied stay in the list,
					// so they are still scanned.
					for(String srcPath : srcPaths) {
						srcFile = new File(srcPath);
						result = FileSettings.copy(FileOperateProgress.this, srcFile, destDir, handler);
						if(result.isSuccess()) {
							affectedFileList.add(new File(destDir, srcFile.getName()));
						} else break;						
					}
				} else if (copyMode == 4) {
					result = FileSettings.move(FileOperateProgress.this, srcFile, destDir, handler);
					if(result.isSuccess()) {
						// For moves both the old path and the new one are recorded: the scanner
						// deletes index rows for paths that no longer exist and scans the new
						// ones.
						affectedFileList.add(srcFile);
						affectedFileList.add(new File(destDir, srcFile.getName()));
					}
				} else if (copyMode == 3) {
					for(String srcPath : srcPaths) {
						srcFile = new File(srcPath);
						result = FileSettings.move(FileOperateProgress.this, srcFile, destDir, handler);
						if(result.isSuccess()) {
							affectedFileList.add(srcFile);
							affectedFileList.add(new File(destDir, srcFile.getName()));
						} else break;
					}
				}else if (copyMode == 5) {
					List<FileListItem2> list = FileOperationPage.getClipboardQuickAccess();
					for (FileListItem2 item: list) {
						DocumentFile src = item.getFile();
						result = FileSettings.copyNode(FileOperateProgress.this, src, destDir, handler);
						if (result.isSuccess()) {
							affectedFileList.add(new File(destDir, src.getName()));
						} else break;
					}
				} else if (copyMode == 6) {
					List<FileListItem2> list = FileOperationPage.getClipboardQuickAccess();
					for (FileListItem2 item: list) {
						DocumentFile src = item.getFile();
						result = FileSettings.copyNode(FileOperateProgress.this, src, destDir, handler);
						if (result.isSuccess()) {
							affectedFileList.add(new File(destDir, src.getName()));
							// Mode 6 moves by copying each clipboard node and deleting the source
							// only after its copy succeeds; only the destination is recorded.
							src.delete();
						} else break;
					}
				}
				// Speaks the message of the last operation run, which after a break is the failing
				// one.
				SpeakManager.getInstance().speakPriorityDefault(result.getMessage());
			} finally {
				wl.release();
				// The scan and finish run in finally, so the screen also closes when an operation
				// throws.
				MediaFileScanner.scanFileList(mContext, affectedFileList);
				FileOperateProgress.this.finish();
			}
		}
	}
	
}

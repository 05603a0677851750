package com.elvator.tools.tasks;

import android.app.Activity;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.automationtools.AutomationApplication;
import com.elvator.common.SpeechManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an app from the download server and installs it, as one automation run (loop 1): the
 * application verifies the file's size, MD5 and package before it hands it to the installer.
 */
public class AppDownloadAndInstallTask1 extends IndependentTask {
	/** The download server; the system property points it elsewhere (a stand-in). */
	static String serverAddress() {
		return System.getProperty("elvator.download.server", "http://download.example:8080");
	}

	private final Activity activity;
	private final String packageName;
	private final String appName;

	AppDownloadAndInstallTask1(Activity activity, String packageName, String appName) {
		super(101, 0, 1);
		this.activity = activity;
		this.packageName = packageName;
		this.appName = appName;
	}

	public static void execute(Activity activity, String packageName, String appName) {
		List<IndependentTask> tasks = new ArrayList<>();
		tasks.add(new AppDownloadAndInstallTask1(activity, packageName, appName));
		((AutomationApplication) activity.getApplication()).runTasks(tasks, done -> { });
	}

	@Override
	public boolean execute(SpeechManager speechManager) {
		AutomationApplication application = (AutomationApplication) activity.getApplication();
		Handler handler = application.getMessageHandler();
		Conditions.setInstallingPackage(packageName);
		application.showMessage("正在下载" + appName, null);
		DownloadInfo info = new DownloadInfo();
		info.mActivity = activity;
		info.mLoopId = getLoopId();
		try {
			JSONObject json = JSON.parseObject(HttpRequest.get(serverAddress() + "/apk/info.do", true, "pkg", packageName).body());
			info.mPkgName = json.getString("pkg");
			info.mUrl = json.getString("url");
			info.mDownloadFileName = new java.io.File(json.getString("fileName")).getName();
			info.mFileSize = json.getLongValue("size");
			info.mFileMD5 = json.getString("md5");
			HttpRequest request = HttpRequest.get(info.mUrl);
			if (!request.ok()) {
				throw new java.io.IOException("HTTP " + request.code());
			}
			try (InputStream in = request.stream();
				 OutputStream out = new FileOutputStream(Conditions.getDownloadDir(activity) + info.mDownloadFileName)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int reported = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					int percent = info.mFileSize > 0 ? (int) (done * 100 / info.mFileSize) : 0;
					if (percent >= reported + 25 && percent < 100) {
						reported = percent - percent % 25;
						handler.obtainMessage(2, reported, 0).sendToTarget();
					}
				}
			}
			handler.obtainMessage(1000, info).sendToTarget();
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			handler.obtainMessage(1000, info).sendToTarget();
			handler.sendEmptyMessage(3);
		}
		return awaitLoop(5 * 60 * 1000L);
	}
}

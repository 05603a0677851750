package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Installs CrashHandler once per process, writing reports to the app's files directory.
 */
public class AppInitializer {
	public static synchronized void init(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
			return;
		}
		CrashReportInfo.reportDir = context.getFilesDir().getAbsolutePath();
		CrashReportInfo.reportPrefix = context.getPackageName();
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName + "(" + info.versionCode + ")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		CrashReportInfo.reportTitle = context.getPackageName() + " " + version;
		CrashReportInfo.reportDetail = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}

	public static void initialize(Context context) {
		init(context);
	}
}

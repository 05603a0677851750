package app.crash;

import android.content.Context;
import android.os.Build;

/** Installs CrashHandler once per process, writing its reports to the app's files dir. */
public class AppInitializer {
	private static boolean initialized;

	public static synchronized void init(Context context) {
		if (initialized) {
			return;
		}
		initialized = true;
		CrashReportInfo.reportDir = context.getFilesDir().getAbsolutePath();
		CrashReportInfo.reportPrefix = context.getPackageName();
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		CrashReportInfo.reportTitle = context.getApplicationInfo().loadLabel(context.getPackageManager()) + " " + version;
		CrashReportInfo.reportDetail = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}

	public static void initialize(Context context) {
		init(context);
	}
}

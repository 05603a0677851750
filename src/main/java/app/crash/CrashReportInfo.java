package app.crash;

/**
 * Where CrashHandler writes its reports and the lines at their top; filled by AppInitializer.
 */
public class CrashReportInfo {
	public static String reportDir;
	public static String reportPrefix;
	public static String reportTitle;
	public static String reportDetail;
}

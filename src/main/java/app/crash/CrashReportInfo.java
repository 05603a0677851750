package app.crash;

/** Where and under which headings CrashHandler writes its reports; filled by AppInitializer. */
public class CrashReportInfo {
	public static String reportDir;
	public static String reportPrefix;
	public static String reportTitle;
	public static String reportDetail;
}

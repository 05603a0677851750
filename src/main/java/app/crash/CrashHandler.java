/*
 * Records an uncaught exception in a stack-trace file and then passes it on. It wraps the handler
 * that was in place before it. uncaughtException renders the throwable's stack trace into a
 * string. It writes the report title, the detail line and that trace to a file under
 * CrashReportInfo.reportDir, named from reportPrefix plus a random number, and then delegates.
 */
package app.crash;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));
		// Any failure while creating or writing the report file is caught and printed, so the
		// exception still reaches the previous handler below.
		try {
			Random randomGenerator = new Random();
			int randomInt = randomGenerator.nextInt(99999);
			String filename = CrashReportInfo.reportPrefix 
					+ "-" + Integer.toString(randomInt);
			try (BufferedWriter bos = new BufferedWriter(new FileWriter(CrashReportInfo.reportDir+"/"+filename+".stacktrace"))) {
			bos.write(CrashReportInfo.reportTitle+"\n");
			bos.write(CrashReportInfo.reportDetail+"\n");
			bos.write(stackTrace.toString());
			bos.flush();
			bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// hand the exception on to the previous handler
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}

package app.checked;

import app.text.StrFormatter;

/**
 * Exception Util
 *
 * 
 */
public class ExceptionUtil {

	/**
	 * detailed information of an exception
	 * 
	 * @param e
	 * @return "ExceptionClassName: message"
	 */
	public static String toDetailString(Throwable e) {
		if (e == null) {
			return "null";
		}
		// Uses the simple class name, so the package is left out.
		return StrFormatter.format("{}: {}", e.getClass().getSimpleName(),
				e.getMessage());
	}

	/**
	 * convert Throwable to RuntimeException
	 * 
	 * @param e
	 * @return RuntimeException
	 */
	public static RuntimeException toRuntimeException(Throwable e) {
		// RuntimeExceptions come back as the same object. Anything else, null included, is wrapped
		// as the cause.
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeException(e);
	}

}

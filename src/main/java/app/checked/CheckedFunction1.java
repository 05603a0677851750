package app.checked;

import cn.hutool.core.exceptions.CheckedUtil;

import app.func.Func1Invoker;

/**
 * Calls a {@link CheckedUtil.Func1Rt}.
 *
 */
public final class CheckedFunction1<P, R> {

	/**
	 * util method
	 *
	 * @param f
	 *            the target
	 * @param p
	 *            param1
	 * @return return value of function
	 */
	public static Object call(
			CheckedUtil.Func1Rt f, Object p) {
		// The result is untyped, so callers cast it. P and R are not applied.
		return Func1Invoker.invoke(f, p);
	}
}

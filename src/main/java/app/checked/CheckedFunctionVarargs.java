package app.checked;

import cn.hutool.core.exceptions.CheckedUtil;

import app.func.FuncInvoker;

/**
 * Calls a {@link CheckedUtil.FuncRt}.
 *
 */
public final class CheckedFunctionVarargs<P, R> {

	/**
	 * util method
	 *
	 * @param f
	 *            the target
	 * @param p
	 *            params
	 * @return return value of function
	 */
	public static Object call(
			CheckedUtil.FuncRt f, Object... p) {
		// p is passed on as one array. Calling with no extra arguments passes an empty array.
		return FuncInvoker.invoke(f, p);
	}
}

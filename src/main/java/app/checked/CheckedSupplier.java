package app.checked;

import cn.hutool.core.exceptions.CheckedUtil;

import app.func.Func0Invoker;

/**
 * Calls a {@link CheckedUtil.Func0Rt}.
 *
 */
public final class CheckedSupplier<R> {

	/**
	 * util method
	 *
	 * @param f
	 *            the target
	 * @return return value of function
	 */
	public static Object call(CheckedUtil.Func0Rt f) {
		// The result comes back as Object. The type parameter R is not applied here.
		return Func0Invoker.invoke(f);
	}
}

package app.checked;

import cn.hutool.core.exceptions.CheckedUtil;

import app.func.VoidFunc1Invoker;

/**
 * Calls a {@link CheckedUtil.VoidFunc1Rt}.
 *
 */
public final class CheckedConsumer1<P> {

	/**
	 * util method
	 *
	 * @param f
	 *            the target
	 * @param p
	 *            param1
	 */
	public static void call(
			CheckedUtil.VoidFunc1Rt f, Object p) {
		// Delegates directly, and the class type parameter P plays no part here.
		VoidFunc1Invoker.invoke(f, p);
	}
}

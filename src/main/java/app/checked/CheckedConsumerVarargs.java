package app.checked;

import cn.hutool.core.exceptions.CheckedUtil;

import app.func.VoidFuncInvoker;

/**
 * Calls a {@link CheckedUtil.VoidFuncRt}.
 *
 */
public final class CheckedConsumerVarargs<P> {

	/**
	 * util method
	 *
	 * @param f
	 *            the target
	 * @param p
	 *            params
	 */
	public static void call(
			CheckedUtil.VoidFuncRt f, Object... p) {
		// p is passed on as one array. No extra arguments means an empty array.
		VoidFuncInvoker.invoke(f, p);
	}
}

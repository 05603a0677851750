package app.func;

import cn.hutool.core.exceptions.CheckedUtil;

/** Calls {@link CheckedUtil.Func0Rt} with the given arguments. */
public final class Func0Invoker {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object invoke(CheckedUtil.Func0Rt f) {
		return f.call();
	}
}

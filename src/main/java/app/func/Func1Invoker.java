package app.func;

import cn.hutool.core.exceptions.CheckedUtil;

/** Calls {@link CheckedUtil.Func1Rt} with the given arguments. */
public final class Func1Invoker {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object invoke(CheckedUtil.Func1Rt f, Object p) {
		return f.call(p);
	}
}

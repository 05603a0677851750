package app.func;

import cn.hutool.core.exceptions.CheckedUtil;

/** Calls {@link CheckedUtil.FuncRt} with the given arguments. */
public final class FuncInvoker {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object invoke(CheckedUtil.FuncRt f, Object... p) {
		return f.call(p);
	}
}

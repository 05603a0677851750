package app.func;

import cn.hutool.core.exceptions.CheckedUtil;

/** Calls {@link CheckedUtil.VoidFuncRt} with the given arguments. */
public final class VoidFuncInvoker {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void invoke(CheckedUtil.VoidFuncRt f, Object... p) {
		f.call(p);
	}
}

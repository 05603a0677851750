package app.func;

import cn.hutool.core.exceptions.CheckedUtil;

/** Calls {@link CheckedUtil.VoidFunc1Rt} with the given arguments. */
public final class VoidFunc1Invoker {

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void invoke(CheckedUtil.VoidFunc1Rt f, Object p) {
		f.call(p);
	}
}

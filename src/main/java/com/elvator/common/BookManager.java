package com.elvator.common;

import java.lang.reflect.Method;

/**
 * Reflection helpers for framework methods that may be absent: a missing method is null, and a
 * failed call gives the default value.
 */
public class BookManager {
	public static Method findMethod(Class<?> targetClass, String name, Class<?>... parameterTypes) {
		try {
			return targetClass.getMethod(name, parameterTypes);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object invokeMethod(Object target, Object defaultValue, Method method, Object... args) {
		if (target == null || method == null) {
			return defaultValue;
		}
		try {
			return method.invoke(target, args);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}

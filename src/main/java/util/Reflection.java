/*
 * Static wrappers over java.lang.reflect that look up a method by class and method name and call
 * it, turning every failure into null.
 */
package util;

import java.lang.reflect.Method;

/**
 * Reaches hidden framework methods by name; a method that is not there gives null.
 */
public class Reflection {

	public static Method getMethod(String className, String methodName, Class<?>... paramTypes) {
		try {
			// getMethod finds only public methods, inherited ones included, with exactly these
			// parameter types.
			return Class.forName(className).getMethod(methodName, paramTypes);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Calls methodName on obj; the result, or null when the method is missing or throws.
	 */
	public static Object invokeObj(String className, Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
		Method method = getMethod(className, methodName, paramTypes);
		if (method == null) {
			return null;
		}
		try {
			// A void method or a null result also returns null here, so callers cannot tell it
			// apart from a failure.
			return method.invoke(obj, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers that search the class and its superclasses, make the member accessible and
 * wrap every reflective failure in a RuntimeException.
 */
public final class ReflectUtil {
	private ReflectUtil() {
	}

	public static Field getField(Class<?> c, String fieldName) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field field = k.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ex) {
				// Try the superclass
			}
		}

		throw new RuntimeException("No field " + fieldName + " in " + c.getName());
	}

	public static Object getValue(Field field, Object target) {
		try {
			return field.get(target);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void setValue(Field field, Object target, Object value) {
		setValue(field, target, value, false);
	}

	public static void setValue(Field field, Object target, Object value, boolean force) {
		try {
			if (force) {
				field.setAccessible(true);
			}

			field.set(target, value);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Method getMethod(Class<?> c, String methodName, Class<?>... parameterTypes) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Method method = k.getDeclaredMethod(methodName, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException ex) {
				// Try the superclass
			}
		}

		throw new RuntimeException("No method " + methodName + " in " + c.getName());
	}

	public static Method getMethod(Object target, String methodName, Class<?>... parameterTypes) {
		return getMethod(target.getClass(), methodName, parameterTypes);
	}

	public static Object invokeMethod(Method method, Object target, Object... arguments) {
		try {
			return method.invoke(target, arguments);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Object invokeMethod(String methodName, Object target) {
		return invokeMethod(getMethod(target, methodName), target);
	}

	public static <T> Constructor<T> getConstructor(Class<T> c, Class<?>... parameterTypes) {
		try {
			Constructor<T> constructor = c.getDeclaredConstructor(parameterTypes);
			constructor.setAccessible(true);
			return constructor;
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static <T> T newInstance(Constructor<T> constructor, Object... arguments) {
		try {
			return constructor.newInstance(arguments);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}

/*
 * Typed view of a reflected method with owner T and result type V. A nested factory resolves it by
 * name and parameter types or wraps an existing one. The coerce methods retype the result, and
 * invoke calls the method on an explicit target.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public interface Method<T, V> //
		extends StructuralFeature<T, V, java.lang.reflect.Method> {
	// structural metadata
	java.lang.reflect.Method javaMethod();

	// access
	V invoke(T target, Object... parameters);

	// type system
	<V1> Method<T, V1> coerce(Class<V1> valueType);

	<V1> Method<T, ? extends V1> coerceDown(Class<V1> valueType);

	<V1> Method<T, ? super V1> coerceUp(Class<V1> valueType);

	// binding
	InstanceMethod<T, V> bind(T instance);

	InstanceMethod<T, V> bindStatic();

	class Factory {
		private Factory() {
			throw new UnsupportedOperationException();
		}

		public static <T, V> Method<T, V> create(Class<T> declaringClass, String name, Class<V> returnType, Class<?>... parameterTypes) {
			return new MethodImpl<>(declaringClass, name, returnType, parameterTypes);
		}

		/**
		 * A method passed in still goes through the owner and return-type checks.
		 */
		public static <T, V> Method<T, V> wrap(Class<T> declaringClass, java.lang.reflect.Method method, Class<V> returnType) {
			return new MethodImpl<>(declaringClass, method, returnType);
		}

	}
}

/*
 * Method view tied to a fixed target, so invoke takes only the call arguments. The nested factory
 * resolves a method by name and parameter types, or wraps a given one, then binds it to an
 * instance or statically.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public
interface InstanceMethod<T, V> //
extends InstanceFeature<T, V, java.lang.reflect.Method> {
	Method<T, V> feature();

	Method<T, V> method();

	java.lang.reflect.Method javaMethod();

	V invoke(Object... parameters);

	class Factory {
		private Factory(){ throw new UnsupportedOperationException(); }

		public static <V> InstanceMethod<?, V> create(Object instance, String name, Class<V> returnType, Class<?>... parameterTypes) {
			// The owner is the instance's runtime class rather than any declared supertype, so T
			// is that class; a null instance throws NullPointerException.
			Method<?, V> method = Method.Factory.create(instance.getClass(), name, returnType, parameterTypes);
			return bind(method, instance);
		}

		public static <T, V> InstanceMethod<T, V> createStatic(Class<T> declaringClass, String name, Class<V> returnType, Class<?>... parameterTypes) {
			return Method.Factory.create(declaringClass, name, returnType, parameterTypes).bindStatic();
		}

		public static <V> InstanceMethod<?, V> wrap(Object instance, java.lang.reflect.Method javaMethod, Class<V> returnType) {
			Method<?, V> method = Method.Factory.wrap(instance.getClass(), javaMethod, returnType);
			return bind(method, instance);
		}

		public static <T, V> InstanceMethod<T, V> wrapStatic(Class<T> declaringClass, java.lang.reflect.Method javaMethod, Class<V> returnType) {
			return Method.Factory.wrap(declaringClass, javaMethod, returnType).bindStatic();
		}

		@SuppressWarnings("unchecked")
		private static <T, V> InstanceMethod<T, V> bind(Method<T, V> method, Object instance) {
			// The cast recovers the captured owner type T from the plain Object so bind
			// type-checks; it throws only if the instance is not of that class.
			T castInstance = method.owningClass().cast(instance);
			return method.bind(castInstance);
		}
	}
}

/*
 * Typed view of a reflected field with owner T and value type V. It is created by the nested
 * factory, retyped through the coerce methods, bound to a target, and read or written with an
 * explicit target.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public interface Field<T, V> extends StructuralFeature<T, V, java.lang.reflect.Field> {
	// structural metadata
	java.lang.reflect.Field javaField();

	// type system
	<V1> Field<T, V1> coerce(Class<V1> valueType);

	<V1> Field<T, ? extends V1> coerceDown(Class<V1> valueType);

	<V1> Field<T, ? super V1> coerceUp(Class<V1> valueType);

	// binding
	InstanceField<T, V> bind(T instance);

	InstanceField<T, V> bindStatic();

	// access
	@SuppressWarnings("unchecked")
	V get(Object target);

	void set(Object target, V value);

	class Factory {
		private Factory() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Resolves the field by name on the given class; wrap instead takes a field already in
		 * hand, and both apply the same type and owner checks.
		 */
		public static <T, V> Field<T, V> create(Class<T> declaringClass, String name, Class<V> fieldType) {
			return new FieldImpl<>(declaringClass, name, fieldType);
		}

		public static <T, V> Field<T, V> wrap(Class<T> declaringClass, java.lang.reflect.Field field, Class<V> fieldType) {
			return new FieldImpl<>(declaringClass, field, fieldType);
		}

	}
}

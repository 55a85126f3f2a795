/*
 * Field view tied to a fixed target, so get and set take no target. The nested factory builds the
 * unbound field, then binds it to the instance, or calls bindStatic for static fields.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public
interface InstanceField<T, V> //
extends InstanceFeature<T, V, java.lang.reflect.Field> {
	Field<T, V> feature();

	Field<T, V> field();

	java.lang.reflect.Field javaField();

	V get();
	void set(V value);

	class Factory {
		private Factory(){ throw new UnsupportedOperationException(); }

		public static <V> InstanceField<?, V> create(Object instance, String name, Class<V> fieldType) {
			// The owner is the instance's runtime class, not a declared supertype; a null instance
			// throws NullPointerException here.
			Field<?, V> field = Field.Factory.create(instance.getClass(), name, fieldType);
			return bind(field, instance);
		}

		public static <T, V> InstanceField<T, V> createStatic(Class<T> declaringClass, String name, Class<V> fieldType) {
			return Field.Factory.create(declaringClass, name, fieldType).bindStatic();
		}

		public static <V> InstanceField<?, V> wrap(Object instance, java.lang.reflect.Field javaField, Class<V> fieldType) {
			Field<?, V> field = Field.Factory.wrap(instance.getClass(), javaField, fieldType);
			return bind(field, instance);
		}

		public static <T, V> InstanceField<?, V> wrapStatic(Class<T> declaringClass, java.lang.reflect.Field javaField, Class<V> fieldType) {
			return Field.Factory.wrap(declaringClass, javaField, fieldType).bindStatic();
		}

		@SuppressWarnings("unchecked")
		private static <T, V> InstanceField<T, V> bind(Field<T, V> field, Object instance) {
			// Casting through owningClass turns the plain Object into the captured owner type T
			// that bind expects.
			T castInstance = field.owningClass().cast(instance);
			return field.bind(castInstance);
		}
	}
}

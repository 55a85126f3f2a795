/*
 * Field bound to a stored instance. get and set forward that instance, null for static fields, to
 * the wrapped field, which checks the static/target rule again.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public
class InstanceFieldImpl<T, V> //
extends AbstractInstanceFeature<T, V, java.lang.reflect.Field, Field<T, V>> //
implements InstanceField<T, V> {
	InstanceFieldImpl(Field<T, V> delegate, T instance) {
		super(delegate, instance);
	}

	@Override
	public java.lang.reflect.Field javaField() {
		return delegate.javaField();
	}

	@Override
	public V get() {
		return delegate.get(instance);
	}

	@Override
	public void set(V value) {
		delegate.set(instance, value);
	}

	@Override
	public Field<T, V> feature() {
		// The delegate is typed Field, so narrowing the inherited result cannot fail.
		return (Field<T, V>) super.feature();
	}

	@Override
	public Field<T, V> field() {
		return feature();
	}
}

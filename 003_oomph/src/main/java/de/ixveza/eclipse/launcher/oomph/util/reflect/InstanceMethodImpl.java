/*
 * Method bound to a stored instance. invoke forwards that instance, null when static, and the
 * arguments to the wrapped method, which checks the static/target rule and casts the result.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

public
class InstanceMethodImpl<T, V> //
extends AbstractInstanceFeature<T, V, java.lang.reflect.Method, Method<T, V>> //
implements InstanceMethod<T, V> {
	InstanceMethodImpl(Method<T, V> delegate, T instance) {
		super(delegate, instance);
	}

	@Override
	public java.lang.reflect.Method javaMethod() {
		return delegate.javaMethod();
	}

	@Override
	public V invoke(Object... parameters) {
		return delegate.invoke(instance, parameters);
	}

	@Override
	public Method<T, V> feature() {
		return (Method<T, V>) super.feature();
	}

	@Override
	public Method<T, V> method() {
		return feature();
	}
}

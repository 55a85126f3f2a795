/*
 * Pairs an unbound field or method with the object it acts on, and checks that pairing once at
 * construction. Name, owner, type, member and static flag are read from the wrapped feature;
 * subclasses use the two fields to do the access.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.lang.reflect.Member;

abstract class AbstractInstanceFeature<T, V, M extends Member, F extends StructuralFeature<T, V, M>> //
		implements InstanceFeature<T, V, M> {
	final T instance;

	final F delegate;

	@SuppressWarnings("unchecked")
	AbstractInstanceFeature(F delegate, T instance) {
		// Runs before anything is stored: a static member needs a null instance and an instance
		// member a non-null one.
		AbstractStructuralFeature.validateMemberStaticConsistentWithTarget(delegate, instance);
		if (instance != null) {
			// Throws ClassCastException if the instance is not of the owning class; a null
			// instance can only get here for static members.
			delegate.owningClass().cast(instance); // verifies the instance type
		}
		this.delegate = delegate;
		this.instance = instance;
	}

	@Override
	public T instance() {
		return instance;
	}

	@Override
	public StructuralFeature<T, V, M> feature() {
		return delegate;
	}

	@Override
	public boolean isStatic() {
		return delegate.isStatic();
	}

	@Override
	public String name() {
		return delegate.name();
	}

	@Override
	public Class<T> owningClass() {
		return delegate.owningClass();
	}

	@Override
	public Class<V> type() {
		return delegate.type();
	}

	@Override
	public M javaMember() {
		return delegate.javaMember();
	}
}

/*
 * Implements the method view on the shared structural base. The constructors resolve or accept a
 * java.lang.reflect.Method and check its return type against the requested one. invoke applies the
 * static/target rule, calls through Oomph's ReflectUtil and casts the result to the stored type.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.text.MessageFormat;

import org.eclipse.oomph.util.ReflectUtil;

class MethodImpl<T,V> //
		extends AbstractStructuralFeature<T, V, java.lang.reflect.Method> //
		implements Method<T,V> {
	MethodImpl(Class<T> owningClass, java.lang.reflect.Method method, Class<V> returnType) {
		// The return-type check runs while the super arguments are evaluated, before the base
		// class checks the owner.
		super(owningClass, validateReturnType(method, returnType), returnType);
	}

	MethodImpl(Class<T> owningClass, String methodName, Class<V> returnType, Class<?> ... parameterTypes) {
		this(owningClass, ReflectUtil.getMethod(owningClass, methodName, parameterTypes), returnType);
	}

	static java.lang.reflect.Method validateReturnType(java.lang.reflect.Method method, Class<?> expectedReturnType) {
		Class<?> actualReturnType = method.getReturnType();
		// A void method accepts only a null expected type or the very Class it reports, such as
		// void.class; any other expected type throws.
		if (actualReturnType == null || actualReturnType == Void.class || actualReturnType == Void.TYPE) {
			if (expectedReturnType != null && expectedReturnType != actualReturnType) {
				throw new ClassCastException(MessageFormat.format("Expected return type {0} but method is void", expectedReturnType));
			}
		} else if (expectedReturnType != actualReturnType) {
			throw new ClassCastException(MessageFormat.format("Method return type {0} does not match expected type {1}", actualReturnType, expectedReturnType));
		}
		return method;
	}

	@Override
	public java.lang.reflect.Method javaMethod() {
		return javaMember();
	}

	@Override
	public V invoke(T target, Object... parameters) {
		validateMemberStaticConsistentWithTarget(this, target);
		// The result is cast to the stored type, so an object of another type throws
		// ClassCastException here.
		return type().cast( ReflectUtil.invokeMethod(javaMethod(), target, parameters));
	}

	@Override
	public InstanceMethod<T, V> bind(T instance) {
		return null;
	}

	@Override
	public InstanceMethod<T, V> bindStatic() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> MethodImpl<T, V1> coerce(Class<V1> valueType) {
		return (MethodImpl<T, V1>) super.coerce(valueType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> MethodImpl<T, ? extends V1> coerceDown(Class<V1> valueType) {
		return (MethodImpl<T, ? extends V1>) super.coerceDown(valueType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> MethodImpl<T, ? super V1> coerceUp(Class<V1> valueType) {
		return (MethodImpl<T, ? super V1>) super.coerceUp(valueType);
	}
}

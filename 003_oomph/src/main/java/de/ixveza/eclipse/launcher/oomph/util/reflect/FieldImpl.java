/*
 * Implements the field view on the shared structural base. The constructors resolve or accept a
 * java.lang.reflect.Field and insist that its declared type equals the requested one. get and set
 * check the static/target rule before going through Oomph's ReflectUtil.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.text.MessageFormat;

import org.eclipse.oomph.util.ReflectUtil;

class FieldImpl<T, V> //
		extends AbstractStructuralFeature<T, V, java.lang.reflect.Field> //
		implements Field<T, V> //
{

	FieldImpl(Class<T> owningClass, java.lang.reflect.Field accessedMember, Class<V> fieldType) {
		// The type check is evaluated as a super argument, so a field of the wrong type fails
		// before the base class checks the owner.
		super(owningClass, validateFieldType(accessedMember, fieldType), fieldType);
	}

	FieldImpl(Class<T> owningClass, String fieldName, Class<V> fieldType) {
		this(owningClass, ReflectUtil.getField(owningClass, fieldName), fieldType);
	}

	static java.lang.reflect.Field validateFieldType(java.lang.reflect.Field field, Class<?> expectedFieldType) {
		// Matches by Class identity: a field declared int needs int.class, and Integer.class is
		// rejected.
		if (expectedFieldType != field.getType()) {
			throw new ClassCastException(MessageFormat.format("Field type {0} does not match expected type {1}", field.getType(), expectedFieldType));
		}
		return field;
	}

	@Override
	public java.lang.reflect.Field javaField() {
		return javaMember();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> FieldImpl<T, V1> coerce(Class<V1> valueType) {
		// The base method returns this, so the cast only narrows the static type back to
		// FieldImpl.
		return (FieldImpl<T, V1>) super.coerce(valueType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> FieldImpl<T, ? extends V1> coerceDown(Class<V1> valueType) {
		return (FieldImpl<T, ? extends V1>) super.coerceDown(valueType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V1> FieldImpl<T, ? super V1> coerceUp(Class<V1> valueType) {
		return (FieldImpl<T, ? super V1>) super.coerceUp(valueType);
	}

	@Override
	public V get(Object target) {
		validateMemberStaticConsistentWithTarget(this, target);
		// The value from ReflectUtil is cast to the stored type, so a value of another runtime
		// type throws ClassCastException here.
		return type().cast(ReflectUtil.getValue(javaField(), target));
	}

	@Override
	public void set(Object target, V value) {
		validateMemberStaticConsistentWithTarget(this, target);
		ReflectUtil.setValue(javaField(), target, value);
	}

	@Override
	public InstanceField<T, V> bind(T instance) {
		return null;
	}

	@Override
	public InstanceField<T, V> bindStatic() {
		return null;
	}
}

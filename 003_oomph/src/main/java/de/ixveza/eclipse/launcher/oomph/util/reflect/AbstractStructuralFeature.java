/*
 * Holds the owning class, value type and reflective member shared by the field and method views,
 * and does the checks both need. It checks that the member belongs to the owner, that static use
 * matches the target, and that a requested value type fits before the object is retyped. Name and
 * static flag come straight from the member.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

abstract class AbstractStructuralFeature<T, V, M extends Member> //
		implements StructuralFeature<T, V, M> {

	private final Class<T> owningClass;
	private final Class<V> resultType;
	private final M accessedMember;

	AbstractStructuralFeature(Class<T> owningClass, M accessedMember, Class<V> resultType) {
		validateMemberOwner(accessedMember, owningClass);
		this.owningClass = owningClass;
		this.resultType = resultType;
		this.accessedMember = accessedMember;
	}

	@Override
	public Class<T> owningClass() {
		return owningClass;
	}

	@Override
	public Class<V> type() {
		return resultType;
	}

	@Override
	public M javaMember() {
		return accessedMember;
	}

	@SuppressWarnings("unchecked")
	protected <V1> AbstractStructuralFeature<T, V1, M> coerce(Class<V1> valueType) {
		// Compares Class objects by identity, so Integer.class does not match a feature typed
		// int.class.
		if (valueType != resultType) {
			throw new ClassCastException(valueType.getName());
		}
		return (AbstractStructuralFeature<T, V1, M>) this;
	}

	@SuppressWarnings("unchecked")
	protected <V1> AbstractStructuralFeature<T, ? super V1, M> coerceUp(Class<V1> valueType) {
		// Passes when the requested type is a subtype of the stored one: a feature typed Number
		// accepts coerceUp(Integer.class) and is viewed as ? super Integer.
		if (!resultType.isAssignableFrom(valueType)) {
			throw new ClassCastException(valueType.getName());
		}
		return (AbstractStructuralFeature<T, ? super V1, M>) this;
	}

	@SuppressWarnings("unchecked")
	protected <V1> AbstractStructuralFeature<T, ? extends V1, M> coerceDown(Class<V1> valueType) {
		// Passes in the reverse case: a feature typed Integer accepts coerceDown(Number.class) and
		// becomes ? extends Number, while String.class throws.
		if (!valueType.isAssignableFrom(resultType)) {
			throw new ClassCastException(valueType.getName());
		}
		return (AbstractStructuralFeature<T, ? extends V1, M>) this;
	}

	private static void validateMemberOwner(Member member, Class<?> expectedOwnerType) {
		Class<?> declaringClass = member.getDeclaringClass();
		// The owner must be the declaring class or a subclass of it, so a member inherited from a
		// superclass may be owned by the subclass.
		if (!declaringClass.isAssignableFrom(expectedOwnerType)) {
			throw new ClassCastException(MessageFormat.format("Field has incompatible owner: {0} is not a subype of {1}", expectedOwnerType, declaringClass));
		}
	}

	@Override
	public String name() {
		return javaMember().getName();
	}

	@Override
	public boolean isStatic() {
		return Modifier.isStatic(javaMember().getModifiers());
	}

	static void validateMemberStaticConsistentWithTarget(StructuralFeature<?, ?, ?> feature, Object target) {
		// A static member with a target throws IllegalArgumentException; an instance member
		// without one throws NullPointerException.
		if (feature.isStatic()) {
			if (target != null) {
				throw new IllegalArgumentException("Non-static use of static member");
			}
		} else if (target == null) {
			throw new NullPointerException();
		}
	}
}

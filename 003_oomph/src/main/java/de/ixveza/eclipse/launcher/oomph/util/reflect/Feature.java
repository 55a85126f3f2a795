/*
 * Read-only description of a reflected member: its name, owning class, value type, Java member and
 * static flag.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.lang.reflect.Member;

public interface Feature<T, V, M extends Member> {
	String name();

	Class<T> owningClass();

	Class<V> type();

	M javaMember();

	boolean isStatic();
}

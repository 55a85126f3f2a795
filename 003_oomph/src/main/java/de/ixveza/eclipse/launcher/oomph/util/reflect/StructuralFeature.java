/*
 * Unbound feature: bind pairs it with a target instance and bindStatic with none.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.lang.reflect.Member;

public
interface StructuralFeature<T,V,M extends Member> extends Feature<T,V,M> {
	InstanceFeature<T, V, M> bind(T instance);
	InstanceFeature<T, V, M> bindStatic();
}

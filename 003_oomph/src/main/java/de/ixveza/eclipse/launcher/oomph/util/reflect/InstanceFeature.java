/*
 * A feature tied to one target object, exposing that object and the unbound feature it came from.
 */
package de.ixveza.eclipse.launcher.oomph.util.reflect;

import java.lang.reflect.Member;

public
interface InstanceFeature<T, V, M extends Member> //
extends Feature<T, V, M> {
	T instance();
	StructuralFeature<T, V, M> feature();
}

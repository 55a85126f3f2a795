/*
 * The self-bounded type parameter lets clone() return the implementing type directly, so callers
 * need no cast.
 */
package de.ixveza.eclipse.launcher.utils;

public interface CloneableObject<E extends CloneableObject<E>> extends Cloneable {
	
	E clone();
}

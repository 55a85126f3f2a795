/*
 * Declares a generic single-method test that decides whether an item is accepted.
 */
package de.ixveza.eclipse.launcher.utils;

public interface Filter<T> {

	/**
	 * Returns true when the item passes.
	 */
	boolean accept(T item);

}

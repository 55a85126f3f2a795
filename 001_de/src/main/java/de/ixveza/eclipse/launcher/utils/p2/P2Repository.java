/*
 * Read-only access to repository contents, listed by key or all at once.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.util.List;
import java.util.Set;

public interface P2Repository<K, T> {

	List<T> getContents(K key);

	List<T> getContents();

	Set<K> getKeys();

}

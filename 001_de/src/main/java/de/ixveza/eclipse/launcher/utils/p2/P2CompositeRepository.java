/*
 * A repository that also exposes the child repositories its contents come from.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.util.List;

public interface P2CompositeRepository<K, T> extends P2Repository<K, T> {
	List<P2Repository<K, T>> getChildren();
}

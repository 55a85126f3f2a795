/*
 * Holds a repository's items both as an ordered list and as a map from key to the items with that
 * key, and publishes both read-only. Subclasses fill fresh collections through addItem, which
 * derives each key with getKey and drops duplicates, and then hand them to setContents. clear
 * resets both to empty.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractP2RepositoryBase<K, T> implements P2Repository<K, T> {
	private List<T> contents = Collections.emptyList();
	private Map<K, List<T>> index = Collections.emptyMap();


	protected AbstractP2RepositoryBase() {
		// allow subclass construction only
	}


	protected void clear() {
		this.contents = Collections.emptyList();
		this.index = Collections.emptyMap();
	}

	/**
	 * Each index list is wrapped in place through entry.setValue, so the given map is changed and
	 * then becomes the published index.
	 */
	protected void setContents(List<T> contents, Map<K, List<T>> index) {
		this.contents = Collections.unmodifiableList(contents);
		for (Map.Entry<K, List<T>> entry : index.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		this.index = Collections.unmodifiableMap(index);
	}

	/**
	 * For items A(key x), B(key x) and then A again, the index ends as x=[A, B] and contents as
	 * [A, B].
	 */
	protected void addItem(T item, List<T> contents, Map<K, List<T>> index) {
		K key = getKey(item);
		List<T> items = index.get(key);
		if (items == null) {
			items = new ArrayList<>(1);
			index.put(key, items);
		}

		if (!items.contains(item)) {
			items.add(item);

			contents.add(item);
		}
	}

	protected abstract K getKey(T item);


	/**
	 * An unknown key gives an empty list rather than null.
	 */
	@Override
	public List<T> getContents(K key) {
		List<T> contents = index.get(key);
		if (contents == null) {
			return Collections.emptyList();
		}
		return contents;
	}

	@Override
	public List<T> getContents() {
		return contents;
	}

	@Override
	public Set<K> getKeys() {
		return index.keySet();
	}

}

/*
 * Fluent builder that wraps a mutable map, with each mutator changing that map and returning this
 * so calls chain. The with methods overwrite, withNew adds only absent keys, condWith and
 * withOptional add on a condition, and without and withoutValues remove by key or value.
 * SingleType reads alternating key/value varargs; Strings narrows return types so chains can end
 * in toStrings.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {

	public static class SingleType<T> extends MapBuilder<T, T> {

		public SingleType(Map<T, T> map) {
			super(map);
		}

		public SingleType() {
			super();
		}

		/**
		 * Pairs are read as (data[0], data[1]), (data[2], data[3]) and so on, later pairs
		 * overwriting earlier ones; an odd count throws before any put, e.g. with(a, 1, b) leaves
		 * the map untouched.
		 */
		public SingleType<T> with(T... data) {
			if (data.length % 2 != 0)
				throw new IllegalArgumentException();
			Map<T, T> map = map();
			for (int i = 1; i < data.length; i += 2)
				map.put(data[i - 1], data[i]);
			return this;
		}

		/**
		 * Same pairing as with, but each pair goes through withNew, so the first value seen for a
		 * key wins, including one already in the map.
		 */
		public SingleType<T> withNew(T... data) {
			if (data.length % 2 != 0)
				throw new IllegalArgumentException();
			for (int i = 1; i < data.length; i += 2)
				withNew(data[i - 1], data[i]);
			return this;
		}

	}

	/**
	 * Object-to-Object builder whose overrides only cast the parent's returned this to Strings, so
	 * a chain keeps access to toStrings.
	 */
	public static class Strings extends SingleType<Object> {

		public Map<String, String> toStrings() {
			Map<String, String> strings = new LinkedHashMap<String, String>();
			return toStrings(strings);
		}

		/**
		 * Puts every key and value through Commons.toString into the given map and returns it;
		 * keys converting to equal strings collapse, the later one in iteration order winning.
		 */
		public Map<String, String> toStrings(Map<String, String> strings) {
			Map<Object, Object> map = map();
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				strings.put(Commons.toString(entry.getKey()), Commons.toString(entry.getValue()));
			}
			return strings;
		}

		@Override
		public final Strings with(Object... data) {
			return (Strings) super.with(data);
		}

		@Override
		public final Strings withNew(Object... data) {
			return (Strings) super.withNew(data);
		}

		@Override
		public Strings condWith(boolean cond, Object key, Object value) {
			return (Strings) super.condWith(cond, key, value);
		}

		@Override
		public Strings withOptional(Object key, Object value) {
			return (Strings) super.withOptional(key, value);
		}

		@Override
		public Strings with(Object key, Object value) {
			return (Strings) super.with(key, value);
		}

		@Override
		public Strings withNew(Object key, Object value) {
			return (Strings) super.withNew(key, value);
		}

		@Override
		public Strings with(Map<? extends Object, ? extends Object> other) {
			return (Strings) super.with(other);
		}

		@Override
		public Strings withNew(Map<? extends Object, ? extends Object> other) {
			return (Strings) super.withNew(other);
		}

		@Override
		public Strings without(Object key) {
			return (Strings) super.without(key);
		}

		@Override
		public Strings without(Collection<?> keys) {
			return (Strings) super.without(keys);
		}

		@Override
		public Strings without(Object... keys) {
			return (Strings) super.without(keys);
		}

		@Override
		public Strings without(Map<?, ?> other) {
			return (Strings) super.without(other);
		}

		@Override
		public Strings withoutValues(Object... values) {
			return (Strings) super.withoutValues(values);
		}

		@Override
		public Strings withoutValues(Collection<?> values) {
			return (Strings) super.withoutValues(values);
		}

		@Override
		public Strings withoutValues(Map<?, ?> other) {
			return (Strings) super.withoutValues(other);
		}

		@Override
		public Strings map(Map<Object, Object> map) {
			return (Strings) super.map(map);
		}

	}

	/**
	 * Used as given rather than copied, so every change here is visible to whoever else holds the
	 * same map.
	 */
	private Map<K, V> map;

	public MapBuilder(Map<K, V> map) {
		super();
		this.map = map;
	}

	public MapBuilder() {
		this(new LinkedHashMap<K, V>());
	}

	/*
	 * with
	 */
	public MapBuilder<K, V> condWith(boolean cond, K key, V value) {
		if (cond) {
			map.put(key, value);
		}
		return this;
	}

	/**
	 * Skips null values, so an existing entry is kept instead of being overwritten with null.
	 */
	public MapBuilder<K, V> withOptional(K key, V value) {
		return condWith(value != null, key, value);
	}

	public MapBuilder<K, V> with(K key, V value) {
		map.put(key, value);
		return this;
	}

	/**
	 * Uses containsKey, not a null check, so a key already mapped to null counts as present and is
	 * not replaced.
	 */
	public MapBuilder<K, V> withNew(K key, V value) {
		if (!map.containsKey(key)) {
			map.put(key, value);
		}
		return this;
	}

	/*
	 * others
	 */
	public MapBuilder<K, V> with(Map<? extends K, ? extends V> other) {
		map.putAll(other);
		return this;
	}

	/**
	 * Goes entry by entry through withNew so existing keys keep their values, unlike with(Map),
	 * which uses putAll.
	 */
	public MapBuilder<K, V> withNew(Map<? extends K, ? extends V> other) {
		for (Map.Entry<? extends K, ? extends V> entry : other.entrySet()) {
			withNew(entry.getKey(), entry.getValue());
		}
		return this;
	}

	/*
	 * without
	 */
	public MapBuilder<K, V> without(Object key) {
		map.remove(key);
		return this;
	}

	public MapBuilder<K, V> without(Collection<?> keys) {
		map.keySet().removeAll(keys);
		return this;
	}

	public MapBuilder<K, V> without(Object... keys) {
		return without(Arrays.asList(keys));
	}

	public MapBuilder<K, V> without(Map<?, ?> other) {
		return without(other.keySet());
	}

	/*
	 * withoutValues
	 */

	public MapBuilder<K, V> withoutValues(Object... values) {
		return withoutValues(Arrays.asList(values));
	}

	/**
	 * Removing through the values view drops every entry whose value is listed, so several keys
	 * sharing one value all go.
	 */
	public MapBuilder<K, V> withoutValues(Collection<?> values) {
		map.values().removeAll(values);
		return this;
	}

	public MapBuilder<K, V> withoutValues(Map<?, ?> other) {
		return withoutValues(other.values());
	}

	/*
	 * Getter and Setter
	 */
	public Map<K, V> map() {
		return map;
	}

	/**
	 * Later calls act on the new map; the previous one is no longer touched.
	 */
	public MapBuilder<K, V> map(Map<K, V> map) {
		this.map = map;
		return this;
	}

	/**
	 * @return a new map builder whose entries can be converted to a string to string map
	 */
	public static Strings strings() {
		return new Strings();
	}

	public static SingleType<Object> objects() {
		return new SingleType<Object>();
	}

	public static MapBuilder<String, Object> stringToObject() {
		return new MapBuilder<String, Object>();
	}

	public static <K, V> MapBuilder<K, V> create() {
		return new MapBuilder<K, V>();
	}
	
	public static <K, V> MapBuilder<K, V> on(Map<K, V> map) {
		return new MapBuilder<>(map);
	}

}

package de.ixveza.eclipse.launcher.utils;

/**
 * A mutable holder, e.g. for a result set from inside an anonymous class. Holds null until set.
 */
public class Value<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}

package de.ixveza.eclipse.launcher.utils;

/**
 * Wraps a {@link AutoCloseable} object by making it a member variable.
 * This allows to operate with the object and "teleport" it to some other place before closing the object.
 *
 * @param  <T> wrapped closeable type
 */
public abstract class CloseableWrapper<T> implements AutoCloseable {
	private final T value;

	public CloseableWrapper(T value) {
		super();
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public void close() throws Exception {
		doClose(this.value);
	}

	protected abstract void doClose(T resource) throws Exception;

	/**
	 * Closing the wrapper closes the wrapped value.
	 */
	public static <T extends AutoCloseable> CloseableWrapper<T> wrap(T value) {
		return new CloseableWrapper<T>(value) {
			@Override
			protected void doClose(T value) throws Exception {
				value.close();
			}
		};
	}

	/**
	 * Closing the wrapper leaves the value open. Use this when something else owns its lifetime.
	 */
	public static <T> CloseableWrapper<T> noop(T value) {
		return new CloseableWrapper<T>(value) {
			@Override
			protected void doClose(T value) throws Exception {
			}
		};
	}
}

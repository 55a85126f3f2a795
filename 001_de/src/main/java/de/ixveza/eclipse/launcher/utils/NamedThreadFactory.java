/*
 * Wraps the JDK default thread factory, keeps the settings it gives each thread and only replaces
 * the thread's name with a numbered one.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads like {@link Executors#defaultThreadFactory()}, named "name-1", "name-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

	private final ThreadFactory delegate = Executors.defaultThreadFactory();
	private final AtomicInteger counter = new AtomicInteger();
	private final String name;

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = delegate.newThread(runnable);
		// incrementAndGet on a counter starting at 0 numbers the first thread 1, and its atomic
		// update keeps numbers unique when threads are created concurrently.
		thread.setName(name + "-" + counter.incrementAndGet());
		return thread;
	}
}

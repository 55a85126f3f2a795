/*
 * A one-shot result holder that is completed once, either by set with a value or by cancel, and
 * either call releases threads waiting in get. set and cancel both lock on the latch and check
 * isDone first, so only the first of them takes effect. A later set then throws
 * IllegalStateException and a later cancel returns false. Once the holder is cancelled, both get
 * variants throw CancellationException.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureValue<V> implements Future<V> {

	private final CountDownLatch valueLatch;

	private boolean cancelled;

	private V value;

	public FutureValue() {
		this.valueLatch = new CountDownLatch(1);
	}

	public FutureValue(V value) {
		this.value = value;
		// A latch count of zero makes the holder done at once, so get returns the given value
		// without blocking.
		this.valueLatch = new CountDownLatch(0);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		synchronized (valueLatch) {
			if (isDone()) {
				return false;
			}

			cancelled = true;
			valueLatch.countDown();

			return true;
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		return cancelled || value != null || valueLatch.getCount() == 0;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		valueLatch.await();

		if (cancelled) {
			throw new CancellationException();
		}

		return value;
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException,
	ExecutionException, TimeoutException {
		if (valueLatch.await(timeout, unit)) {
			if (cancelled) {
				throw new CancellationException();
			}

			return value;
		} else {
			throw new TimeoutException();
		}
	}

	public void set(V value) {
		synchronized (valueLatch) {
			if (isDone()) {
				throw new IllegalStateException();
			}

			this.value = value;
			valueLatch.countDown();
		}
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs one worker per key on a small thread pool; {@link #perform(Set)} waits until every scheduled
 * worker (including the ones workers schedule themselves) is done.
 */
public abstract class WorkerPool<P extends WorkerPool<P, K, W>, K, W extends WorkerPool.Worker<K, P>> {
	private final Set<K> scheduled = new HashSet<>();

	private ExecutorService executor;

	private IProgressMonitor monitor = new NullProgressMonitor();

	private int running;

	private int nextID;

	public void begin(String taskName, IProgressMonitor monitor) {
		this.monitor = monitor == null ? new NullProgressMonitor() : monitor;
		run(taskName, this.monitor);
	}

	protected abstract void run(String taskName, IProgressMonitor monitor);

	protected abstract boolean isCompleted(K key);

	protected abstract W createWorker(K key, int workerID, boolean secondary);

	protected IProgressMonitor getMonitor() {
		return monitor;
	}

	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	protected void perform(Set<K> keys) {
		executor = Executors.newFixedThreadPool(10);
		try {
			for (K key : keys) {
				schedule(key);
			}

			synchronized (scheduled) {
				while (running > 0) {
					try {
						scheduled.wait(100);
					} catch (InterruptedException ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		} finally {
			executor.shutdownNow();
		}
	}

	public boolean schedule(K key) {
		return schedule(key, false);
	}

	protected boolean schedule(K key, boolean secondary) {
		W worker;
		synchronized (scheduled) {
			if (isCompleted(key) || !scheduled.add(key)) {
				return false;
			}

			worker = createWorker(key, ++nextID, secondary);
			++running;
		}

		executor.execute(() -> {
			try {
				worker.perform(monitor);
			} finally {
				synchronized (scheduled) {
					--running;
					scheduled.notifyAll();
				}
			}
		});
		return true;
	}

	public static abstract class Worker<K, P extends WorkerPool<P, K, ? extends Worker<K, P>>> {
		private final P workPool;

		private final K key;

		/**
		 * Ignores name, id and secondary, and the worker is not an Eclipse job, whereas in Oomph
		 * the worker is a job named by name; here the pool simply calls perform on one of its
		 * executor's threads.
		 */
		protected Worker(String name, P workPool, K key, int id, boolean secondary) {
			this.workPool = workPool;
			this.key = key;
		}

		public P getWorkPool() {
			return workPool;
		}

		public K getKey() {
			return key;
		}

		protected abstract IStatus perform(IProgressMonitor monitor);
	}
}

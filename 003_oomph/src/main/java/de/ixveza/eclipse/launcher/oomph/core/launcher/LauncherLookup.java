/*
 * Waits until a launcher client can be obtained through the bridge without starting the launcher.
 * The first caller of await tries once on its own thread. If that fails, it starts a worker thread
 * that retries every 500 ms. That caller and any later callers wait on the shared lock, each
 * checking its progress monitor between 500 ms waits. The worker sets done once the client is
 * obtained or it is interrupted, and notifyAll wakes every waiter.
 */
package de.ixveza.eclipse.launcher.oomph.core.launcher;

import org.eclipse.core.runtime.IProgressMonitor;

class LauncherLookup implements Runnable {

	/**
	 * Guarded by lock; marks that a caller has already begun the first check, so later callers
	 * only wait.
	 */
	private boolean initialCheck = false;

	private volatile boolean done = false;

	private final Object lock = new Object();

	private Thread worker;

	private LauncherHttpBridge launcherHttpBridge;

	public LauncherLookup(LauncherHttpBridge launcherHttpBridge) {
		this.launcherHttpBridge = launcherHttpBridge;
	}

	public void await(IProgressMonitor monitor) throws InterruptedException {
		synchronized (lock) {
			if (done) {
				return;
			}
			if (initialCheck) {
				waitForDone(monitor);
				return;
			}
			initialCheck = true;
		}

		if (checkSynchronously()) {
			setDone();
			return;
		}
		synchronized (lock) {
			if (done) {
				return;
			}
			worker = new Thread(this);
			worker.start();
			waitForDone(monitor);
		}
	}

	private void waitForDone(IProgressMonitor monitor) throws InterruptedException {
		synchronized (lock) {
			while (!done) {
				// Cancelling ends only this caller's wait; the worker keeps polling.
				if (monitor.isCanceled()) {
					throw new InterruptedException("Monitor was cancelled");
				}
				lock.wait(500L);
			}
		}
	}

	private boolean checkSynchronously() {
		try {
			launcherHttpBridge.client();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				if (done) {
					return;
				}

				if (checkSynchronously()) {
					return;
				}
				if (done) {
					return;
				}

				// The worker stops when interrupted; sleep restores the interrupt flag before
				// returning false.
				if (!sleep()) {
					return;
				}
			}
		} finally {
			// Runs on every exit from the loop, so waiters are released even if the check throws.
			setDone();
		}
	}

	private boolean sleep() {
		try {
			synchronized (lock) {
				lock.wait(500L);
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	protected void setDone() {
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
	}

	public boolean isDone() {
		return done;
	}
}

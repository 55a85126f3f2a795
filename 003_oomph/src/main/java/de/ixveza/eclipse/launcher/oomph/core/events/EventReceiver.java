/*
 * Background thread that streams launcher events over the HTTP bridge and republishes each line as
 * a LauncherEvent on the OSGi event bus. run repeats runEventLoop while active, so a stream that
 * ends or fails is reopened. Each connection is bracketed by connect and disconnect posts on the
 * client topics. Any failed post, which the bus reports once it has been stopped, shuts the thread
 * down.
 */
package de.ixveza.eclipse.launcher.oomph.core.events;

import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

class EventReceiver extends Thread {
	private final LauncherOsgiEventBus eventBus;
	private final LauncherEvent.Participant scope;
	/**
	 * Cleared by shutdown; runEventLoop copies it once, so a concurrent shutdown cannot null it
	 * mid-use.
	 */
	private volatile LauncherHttpBridge httpClient;

	private volatile boolean active;

	EventReceiver(LauncherOsgiEventBus eventBus, LauncherHttpBridge httpClient, LauncherEvent.Participant scope) {
		this.eventBus = eventBus;
		this.httpClient = httpClient;
		this.scope = scope;
	}

	protected void shutdown() {
		httpClient = null;
		active = false;
		interrupt();
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void run() {
		active = true;
		// A shutdown that came before this thread ran has already dropped the client.
		if (httpClient == null) {
			active = false;
		}
		while (active) {
			runEventLoop();
		}
	}

	private void runEventLoop() {
		final Thread loopThread = Thread.currentThread();
		final LauncherHttpBridge client = httpClient;
		if (client == null) {
			return;
		}
		// Reports cancellation once the loop thread is interrupted or shutdown has cleared active,
		// so awaitLauncher can give up in either case.
		IProgressMonitor cancellationMonitor = new NullProgressMonitor() {
			@Override
			public boolean isCanceled() {
				if (loopThread.isInterrupted()) {
					Thread.currentThread().interrupt();
					setCanceled(true);
					return true;
				}

				if (!active) {
					setCanceled(true);
					return true;
				}

				return super.isCanceled();
			}
		};

		// The reader is closed by try-with-resources whether the stream ends, fails or is
		// interrupted.
		try (BufferedReader eventStream = client.awaitLauncher(cancellationMonitor).streamEvents(scope)) {
			// Send the connect event to signal event channel is ready.
			boolean posted = eventBus.doPost(LauncherOsgiEventBus.TOPIC_CLIENT_CONNECT, null);
			if (!posted) {
				shutdown();
				return;
			}

			try {
				receiveEvents(eventStream);
			} finally {
				// This might not succeed if we were interrupted, but we should try
				posted = eventBus.doPost(LauncherOsgiEventBus.TOPIC_CLIENT_DISCONNECT, null);
				if (!posted) {
					shutdown();
				}
			}
		} catch (LauncherHttpClient.NotAvailableException e) {
			// These failures end only this connection attempt; while active stays true, run opens
			// a new one.
			LogHelper.create(this).log().debug("Launcher not available to stream events", e);
		} catch (IOException e) {
			LogHelper.create(this).log().debug("Failed to receive event stream", e);
		} catch (InterruptedException e) {
			LogHelper.create(this).log().debug("Interrupted while waiting for events from launcher", e);
			// Restores the interrupt flag cleared by the InterruptedException, so the next monitor
			// check sees it.
			Thread.currentThread().interrupt();
		}
	}

	private void receiveEvents(BufferedReader eventStream) throws IOException {
		String eventData;
		// active is checked before every read, but a blocked readLine returns only when a line
		// arrives or the stream closes.
		while (active && (eventData = eventStream.readLine()) != null) {
			publishEvent(eventData);
		}
	}

	private void publishEvent(String eventData) {
		try {
			LauncherEvent event = LauncherEvent.event(eventData);
			// Lines arriving without a source are treated as coming from the launcher itself.
			if (event.getSource() == null) {
				event.setSource(LauncherEvent.Participant.LAUNCHER);
			}

			boolean posted = eventBus.postReceivedLauncherEvent(event);
			if (!posted) {
				shutdown();
				return;
			}
		} catch (Exception ex) {
			// One bad line is logged and skipped; reading the stream continues.
			LogHelper.create(this).log().debug("Failed to process event {0}", new Object[] { eventData, ex });
		}
	}
}

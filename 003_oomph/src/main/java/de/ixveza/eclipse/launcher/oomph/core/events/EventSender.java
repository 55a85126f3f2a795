/*
 * Background job that batches outgoing launcher events and sends them through the HTTP bridge.
 * enqueue adds to the pending list, creating it and scheduling the job 100 ms out when none is
 * pending. run takes the whole list under the lock, so events enqueued meanwhile start a new
 * batch. An IO failure puts the batch back for another run.
 */
package de.ixveza.eclipse.launcher.oomph.core.events;

import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.oomph.core.launcher.LauncherHttpBridge;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class EventSender extends Job {
	private final LauncherHttpBridge httpClient;

	EventSender(LauncherHttpBridge httpClient, LauncherEvent.Participant scope) {
		super("Notifying launcher...");
		setSystem(true);
		setUser(false);
		setPriority(Job.SHORT);

		this.httpClient = httpClient;
		this.scope = scope;
	}

	private final LogHelper logger = LogHelper.create(this);
	private final LauncherEvent.Participant scope;

	/**
	 * Null means no batch is pending and the job is not scheduled for one.
	 */
	private List<LauncherEvent> events;
	private int retryCount = 0;

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		List<LauncherEvent> events;
		synchronized (this) {
			events = this.events;
			this.events = null;
		}

		if (events != null) {
			try {
				httpClient.sendEvents(scope, events);
			} catch (LauncherHttpClient.NotAvailableException e) {
				LogHelper.create(this).log().debug("Launcher not available to receive events", e);
			} catch (IOException e) {
				// The counter is shared by every batch, so after three requeues in total, later IO
				// failures are logged and that batch is dropped.
				if (retryCount++ < 3) {
					// Re-enqueue the events
					synchronized (this) {
						newEvents();
						// Inserting at index 0 keeps the failed events ahead of ones enqueued
						// since, preserving send order.
						this.events.addAll(0, events);
					}
					return Status.OK_STATUS;
				}

				logger.log().error("Failed to send events to launcher", e);
			}
		}

		return Status.OK_STATUS;
	}

	public void enqueue(LauncherEvent event) {
		synchronized (this) {
			newEvents();
			events.add(event);
		}
	}

	private void newEvents() {
		if (events == null) {
			events = new ArrayList<>(2);
			schedule(100);
		}
	}
}

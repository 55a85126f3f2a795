/*
 * Streams launcher events to an HTTP client for GET /events. Each request subscribes its own
 * publisher to the event bus, which writes each event's form string as one line into a pipe. The
 * input end of that pipe is the body of a chunked text/plain response. Closing the input
 * unsubscribes the publisher. Unsubscribing, or a failed write, closes the writer and the input
 * and interrupts the thread reading the pipe, which ends the response.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.events.LauncherListener;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Creates a new listener for all EventBus entries.
 */
public class EventListenerRequestHandler implements HTTPListener.RequestHandler {

	/**
	 * Context of the listener
	 */
	protected final HTTPListener httpListener;

	EventListenerRequestHandler(HTTPListener httpListener) {
		this.httpListener = httpListener;
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/events".equals(session.getUri()) && session.getMethod() == NanoHTTPD.Method.GET;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) throws IOException {
		// A one-element array is used because the stream's close must reach a listener that is
		// only created after the stream class. A final array can be captured by the local class
		// and filled in later.
		final LauncherListener<LauncherEvent>[] listener = new LauncherListener[1];
		Launcher launcher = httpListener.getLauncher();
		final EventBus eventBus = launcher.getEventBus();

		class EventInputStream extends PipedInputStream {

			private Thread readerThread;

			@Override
			public void close() throws IOException {
				if (listener[0] != null) {
					eventBus.unsubscribe(listener[0]);
				}
				super.close();
			}

			@Override
			public int read() throws IOException {
				checkThreadAccess();
				try {
					// A read blocked on the pipe ends with InterruptedIOException when interrupt()
					// wakes the reader. It and any other read failure are turned into end of
					// stream after closing, so the response finishes instead of failing.
					return super.read();
				} catch (InterruptedIOException e) {
					close();
					return -1;
				} catch (IOException e) {
					// ignore other closing exceptions
					close();
					return -1;
				}
			}

			public void interrupt() {
				Thread readerThread = this.readerThread;
				if (readerThread != null) {
					readerThread.interrupt();
				}
			}

			/**
			 * The first thread that reads is remembered as the one interrupt() will wake. A read
			 * from any other thread throws IllegalStateException.
			 */
			private synchronized void checkThreadAccess() {
				Thread currentThread = Thread.currentThread();
				if (readerThread == null) {
					readerThread = currentThread;
				} else if (readerThread != currentThread) {
					throw new IllegalStateException(MessageFormat.format(
							"Invalid thread access: Current thread ''{0}'' and reader thread ''{1}'' differ",
							currentThread, readerThread));
				}
			}
		}
		final EventInputStream responseInput = new EventInputStream();
		// Autoflush is on, so each println is pushed into the pipe straight away.
		final PrintWriter responseWriter = new PrintWriter(new PipedOutputStream(responseInput), true);

		class EventPublisher implements LauncherListener<LauncherEvent>, LauncherListener.LifecycleAware {

			@Override
			public void subscribed(EventBus eventBus) {
				// nothing to do
			}

			@Override
			public void unsubscribed(EventBus eventBus) {
				safeCloseChannel();
			}

			private void safeCloseChannel() {
				responseWriter.close();
				try {
					responseInput.close();
					responseInput.interrupt();
				} catch (IOException e) {
					// safe channel closing
				}
			}

			@Override
			public void notify(LauncherEvent event) {
				String formString = event.toFormString();
				responseWriter.println(formString);
				responseWriter.flush();
				// PrintWriter swallows IOExceptions, so checkError is the only sign the pipe is
				// gone, for instance once the input side has been closed.
				if (responseWriter.checkError()) {
					eventBus.unsubscribe(this);
					safeCloseChannel();
				}
			}
		}

		listener[0] = new EventPublisher();
		// Subscribing before the response is returned means events published before the server
		// starts reading wait in the pipe's buffer.
		eventBus.subscribe(listener[0]);

		NanoHTTPD.Response response = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "text/plain",
				responseInput);
		response.setChunkedTransfer(true);
		return response;
	}
}

/*
 * Connects plug-in code to the launcher process through one cached LauncherHttpClient. The client
 * is built from the port that the launcher publishes in the roaming data directory. When no port
 * is found and starting is requested, the launcher binary is run and the port is polled for.
 * Socket failures reset the cached client and the started flag through launcherNotReached, so the
 * next call looks up the port again; showClient retries once, while the other calls report
 * NotAvailableException. A class-load hook records connections opened from the SWT display thread,
 * and awaitLauncher hands waiting over to a shared LauncherLookup.
 */
package de.ixveza.eclipse.launcher.oomph.core.launcher;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

public class LauncherHttpBridgeImpl implements LauncherHttpBridge {

	static {
		// Runs once when this class is loaded and installs the validator as LauncherHttpClient's
		// static access validator.
		LauncherHttpClient.setAccessValidator(new ConnectAccessFromDisplayThreadValidator());
	}

	private static class ConnectAccessFromDisplayThreadValidator implements LauncherHttpClient.ConnectAccessValidator {
		/**
		 * Keyed by call-path fingerprint. put returns null only for a fingerprint not seen before,
		 * so each distinct path is reported once.
		 */
		private Map<String, Throwable> traces = new ConcurrentHashMap<>();

		@Override
		public void validateAccess() throws IOException {
			Display currentDisplay = Display.getCurrent();
			// Only threads that own a Display are checked; on any other thread access passes
			// silently.
			if (currentDisplay != null) {
				Throwable trace = new Throwable("You should not open launcher connections from the display thread");
				String fingerprint = getFingerprint(trace);
				if (traces.put(fingerprint, trace) == null) {
					warn(trace);
				}
			}
		}

		private void warn(Throwable trace) {
		}

		/**
		 * Walks from the innermost frame outwards and stops at the first Display.readAndDispatch
		 * frame. It keeps frames from the launcher package, plus the next frame each one calls
		 * when that frame is outside the package, one name per line.
		 */
		private String getFingerprint(Throwable trace) {
			StackTraceElement[] stackTrace = trace.getStackTrace();
			StringBuilder bldr = new StringBuilder();
			// Frame 0 is validateAccess itself, which lies inside the launcher package, so every
			// fingerprint begins with it.
			for (int i = 0; i < stackTrace.length; i++) {
				StackTraceElement element = stackTrace[i];

				if (isProfilesTrace(element)) {
					appendTrace(bldr, element);

					if (i > 0 && !isProfilesTrace(stackTrace[i - 1])) {
						appendTrace(bldr, stackTrace[i - 1]);
					}
				} else if (isAbortTrace(element)) {
					break;
				}
			}
			return bldr.toString();
		}

		private boolean isAbortTrace(StackTraceElement element) {
			if (Display.class.getName().equals(element.getClassName()) && "readAndDispatch".equals(element.getMethodName())) {
				return true;
			}
			return false;
		}

		private boolean isProfilesTrace(StackTraceElement element) {
			return element.getClassName().startsWith("de.ixveza.eclipse.launcher");
		}

		private void appendTrace(StringBuilder bldr, StackTraceElement element) {
			if (bldr.length() > 0) {
				bldr.append("\n");
			}
			bldr.append(element.getClassName()).append(".").append(element.getMethodName());
		}
	}

	private LauncherLookup launcherLookup;

	/**
	 * Volatile so that the unlocked fast path in client sees a client built on another thread;
	 * launcherNotReached sets it back to null.
	 */
	private volatile LauncherHttpClient client;

	/**
	 * Set only after the binary was started; while it is true, client(true) does not start another
	 * launcher and only waits for the port.
	 */
	private volatile boolean launcherStarted = false;

	private ApplicationInterface application;

	/**
	 * Makes the not-reached message appear once per bridge instance, however often the launcher is
	 * lost.
	 */
	private boolean launcherNotReachedAlreadLogged = false;

	protected ApplicationInterface getApplication() {
		return application;
	}

	@Override
	public void showClient(int x, int y, String profileId) throws IOException {
		try {
			// On a socket error the cache is reset and the call is repeated once with start true;
			// an error on the retry propagates to the caller.
			client(true).showClient(x, y, profileId);
		} catch (SocketException | SocketTimeoutException e) {
			launcherNotReached();

			client(true).showClient(x, y, profileId);
		}
	}

	protected void launcherNotReached() {
		if (!launcherNotReachedAlreadLogged) {
			launcherNotReachedAlreadLogged = true;
			getApplication().log(Level.INFO, "Launcher not reached, starting launcher and retrying");
		}
		// Clearing both fields makes the next client(true) look up the port again and, if none is
		// found, start the launcher anew.
		client = null;
		launcherStarted = false;
	}

	public void setApplication(ApplicationInterface applicationInterface) {
		this.application = applicationInterface;
	}

	/**
	 * Only the currently set interface is cleared, so unsetting an instance that was already
	 * replaced leaves the new one in place.
	 */
	public void unsetApplication(ApplicationInterface applicationInterface) {
		if (this.application == applicationInterface) {
			this.application = null;
		}
	}

	@Override
	public String getLauncherValue(String valueName, Map<String, String> parameter) throws IOException, LauncherHttpClient.NotAvailableException {
		try {
			return client().getLauncherValue(valueName, parameter);
		} catch (SocketException | SocketTimeoutException ex) {
			launcherNotReached();
			// Unlike showClient, this call neither starts the launcher nor retries; the reset only
			// affects the next call.
			throw new LauncherHttpClient.NotAvailableException(ex);
		}
	}

	@Override
	public BufferedReader streamEvents(LauncherEvent.Participant scope) throws IOException, LauncherHttpClient.NotAvailableException {
		try {
			return client().streamEvents(scope);
		} catch (SocketException | SocketTimeoutException ex) {
			launcherNotReached();
			throw new LauncherHttpClient.NotAvailableException(ex);
		}
	}

	@Override
	public void sendEvents(LauncherEvent.Participant scope, Iterable<LauncherEvent> events) throws IOException, LauncherHttpClient.NotAvailableException {
		try {
			client().sendEvents(scope, events);
		} catch (SocketException | SocketTimeoutException ex) {
			launcherNotReached();
			throw new LauncherHttpClient.NotAvailableException(ex);
		}

	}

	@Override
	public LauncherHttpBridge awaitLauncher(IProgressMonitor monitor) throws InterruptedException {
		LauncherLookup launcherLookup;
		synchronized (this) {
			launcherLookup = this.launcherLookup;
			// A finished lookup is replaced so that each new wait checks the launcher again; an
			// unfinished one is shared so concurrent callers wait on the same check.
			if (launcherLookup == null || launcherLookup.isDone()) {
				this.launcherLookup = launcherLookup = new LauncherLookup(this);
			}
		}

		// Awaited outside the bridge lock, so other threads can use the lookup and the client
		// methods in the meantime.
		launcherLookup.await(monitor);
		return this;
	}

	@Override
	public LauncherHttpClient client() throws LauncherHttpClient.NotAvailableException {
		return client(false);
	}

	@Override
	public LauncherHttpClient client(boolean start) throws LauncherHttpClient.NotAvailableException {
		if (client != null) {
			return client;
		}

		File dataDirectory = application.getRoamingDataDirectory();
		int port = LauncherHttpClient.findPort(dataDirectory);
		// A port of -1 means no launcher port was found in the data directory.
		if (port == -1) {
			if (!start) {
				throw new LauncherHttpClient.NotAvailableException();
			}

			if (!launcherStarted) {
				startLauncher();
			}

			port = waitForPort(dataDirectory);
		}

		// Checked again under the bridge lock so concurrent callers share one client; if two
		// threads found different ports, the first client built wins.
		synchronized (this) {
			if (client == null) {
				client = new LauncherHttpClient(port);
			}
		}
		return client;
	}

	private int waitForPort(File dataDirectory) {
		int port = -1;
		// 100 tries of 100 ms give the launcher about ten seconds to publish its port.
		int tries = 100;
		while (port == -1 && tries-- > 0) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before giving up, so callers further up the stack
				// still see it.
				Thread.currentThread().interrupt();
				throw new LauncherHttpClient.NotAvailableException(e);
			}
			port = LauncherHttpClient.findPort(dataDirectory);
		}
		if (port == -1) {
			throw new LauncherHttpClient.NotAvailableException(new TimeoutException("Launcher did not listen in time."));
		}
		return port;
	}

	protected void downloadLauncher() {
		// A missing executable ends the start here with NotAvailableException; subclasses can
		// override this protected hook.
		throw new LauncherHttpClient.NotAvailableException();
	}

	@Override
	public boolean isLauncherStarted() {
		// Checks only whether a client exists or a port can be found, without starting or
		// contacting the launcher; the launcherStarted field is not consulted.
		boolean started = false;
		try {
			LauncherHttpClient client = client();
			started = client != null;
		} catch (LauncherHttpClient.NotAvailableException e) {
			started = false;
		} catch (Exception e) {
			LogManager.get().getLogger(LauncherHttpBridgeImpl.class.getName()).log(Level.SEVERE, "Failed to check Launcher status", e);
			started = false;
		}
		return started;
	}

	private void startLauncher() {
		File executableLauncher = Updater.retrieveExecutableFromAppData();
		// The existence check and any download run under a class-wide lock, so bridges on
		// concurrent threads do not fetch the executable at the same time.
		synchronized (LauncherHttpBridgeImpl.class) {
			boolean isLauncherExecutableAvailable = executableLauncher.exists();
			if (!isLauncherExecutableAvailable) {
				downloadLauncher();
			}
		}
		try {
			List<String> options = new ArrayList<>(Arrays.asList("-hide"));
			// -debug is added only when running under the Eclipse self-hosting p2 profile.
			if ("SelfHostingProfile".equals(System.getProperty("eclipse.p2.profile"))) {
				options.add("-debug");
			}
			Process process = Updater.startDownloadedBinary(options);
			// With no process the flag stays false, and client(true) still polls for a port until
			// the ten-second wait runs out.
			if (process == null) {
				launcherStarted = false;
				return;
			}
			Logger logger = LogManager.get().getLogger(LauncherHttpBridgeImpl.class.getName());
			// Both pipes are drained into the log; a pipe that is never read can fill up and stall
			// the child process.
			IOUtils.get().redirectOutput(process.getErrorStream(), "Launcher", logger);
			IOUtils.get().redirectOutput(process.getInputStream(), "Launcher", logger);
			launcherStarted = true;
		} catch (RuntimeException e) {
			// Runtime failures while starting the binary or redirecting its output are turned into
			// NotAvailableException.
			throw new LauncherHttpClient.NotAvailableException("Failed to execute launcher binary", e);
		}
	}
}

package de.ixveza.eclipse.launcher.client.util;

import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

/**
 * Exposes one JavaScript function, javaAction, in the browser and passes each call to every
 * registered handler whose canHandle accepts it.
 */
public class JavaScriptBridge {

	/**
	 * Helper class for easy handling of JaveScript commands
	 */
	public static abstract class JavaScriptHandler {

		private String commandName;

		/**
		 * Initializes the handler with a command which it can handle
		 * 
		 * @param commandName
		 *            command name which shall be handled
		 * @throws IllegalArgumentException
		 *             if the command name is null
		 */
		public JavaScriptHandler(String commandName) {

			if (commandName == null) {
				throw new IllegalArgumentException("CommandName must not be null");
			}

			this.commandName = commandName;
		}

		/**
		 * Handling events from JavaScript.
		 * 
		 * @param parameters
		 *            Optional JavaScript parameters
		 * @return the result of handling the command
		 */
		public abstract Object javaAction(List<Object> parameters);

		/**
		 * Return <code>true</code> if the handler should be called for the current data
		 * 
		 * @param command
		 *            the command name which should be handled
		 * @param parameters
		 *            the list of optional parameter
		 * @return true if the handler is willing to handle the given command
		 */
		public boolean canHandle(String command, List<Object> parameters) {
			// Matches by exact, case-sensitive command name. Parameters are ignored here, but
			// subclasses may check them.
			return this.commandName.equals(command);
		}
	}

	/**
	 * Use this to bridge between JavaScript and Java
	 */
	private Browser browser;

	/**
	 * List of JavaScriptHandlers
	 */
	private Set<JavaScriptHandler> javaScriptHandlers = new CopyOnWriteArraySet<>();

	/**
	 * BrowserFunction to pass data between Java and JavaScript
	 */
	private BrowserFunction browserFunction;

	/**
	 * LocationListener which disposes the bridge on navigation
	 */
	private LocationListener locationListener;

	/**
	 * <code>true</code> if already disposed
	 */
	private boolean disposed;

	/**
	 * Initializes the JavaScriptBridge
	 * 
	 * @param browser
	 *            the Browser on which the JavaScriptBridge should operate on
	 * @throws IllegalArgumentException
	 *             of <code>browser</code> is <code>null</code>
	 */
	public JavaScriptBridge(Browser browser) {
		if (browser == null) {
			throw new IllegalArgumentException("Browser must no be null");
		}
		this.browser = browser;
		initialize();
	}

	/**
	 * Initializes the underlying BrowserFunctions
	 */
	private void initialize() {
		// Page scripts call javaAction with the command name first, then the parameters.
		browserFunction = new BrowserFunction(browser, "javaAction") {
			@Override
			public Object function(Object[] arguments) {
				return javaAction(arguments);
			}
		};

		locationListener = new LocationListener() {

			// Whether the navigation in progress keeps the bridge alive.
			private boolean firstPage = true;

			@Override
			public void changing(LocationEvent event) {
				String currentURL = browser.getUrl();
				// Nothing loaded yet, about:blank or the same URL again count as staying on the
				// first page. Any other navigation disposes the bridge once it completes.
				firstPage = currentURL == null || "about:blank".equals(currentURL) || event.location.equals(currentURL);
			}

			@Override
			public void changed(LocationEvent event) {
				if (!firstPage) {
					dispose();
				}
			}
		};
		browser.addLocationListener(locationListener);
	}

	/**
	 * Dispose this JavaScriptBridge. The underlying BrowserFunctions will also be
	 * uninstalled. So if the JavaScriptBridge is not working any more after a dispose an
	 * new one must be created by calling the constructor.
	 */
	public void dispose() {
		if (browserFunction != null) {
			browserFunction.dispose();
			if (!browser.isDisposed()) {
				browser.removeLocationListener(locationListener);
			}
			// From now on registering or unregistering a handler throws.
			disposed = true;
		}
	}

	/**
	 * Registers the given JavaScriptHandler
	 * 
	 * @param handler
	 *            the handler to be registered
	 * @throws IllegalStateException
	 *             if the JavaScriptBridge was already disposed
	 */
	public void registerJavaScriptHandler(JavaScriptHandler handler) {

		checkDisposed();

		javaScriptHandlers.add(handler);
	}

	/**
	 * Unregisters the given JavaScriptHandler
	 *
	 * @param handler
	 *            the handler to be unregistered
	 * @throws IllegalStateException
	 *             if the JavaScriptBridge was already disposed
	 */
	public void unregisterJavaScriptHandler(JavaScriptHandler handler) {

		checkDisposed();

		javaScriptHandlers.remove(handler);
	}

	/**
	 * Check if this is already disposed
	 * 
	 * @throws IllegalStateException
	 *             if the JavaScriptBridge was already disposed
	 */
	private void checkDisposed() {
		if (disposed) {
			throw new IllegalStateException(getClass().getSimpleName() + " is disposed");
		}
	}

	/**
	 * Will be called by JavaScript via the BrowserFunction. Just passes the commands to
	 * the JavaScriptHandlers.
	 * 
	 * @param commandAndParameters
	 *            array containing the command name as first object and optional
	 *            parameters next
	 * @return always <code>null</code>
	 * @throws IllegalArgumentException
	 *             if no command name was passed
	 */
	private Object javaAction(Object... commandAndParameters) {

		// Check command name
		if (commandAndParameters.length == 0) {
			throw new IllegalArgumentException("Command expected but none found");
		}

		// The first argument must be a String; any other type fails with a ClassCastException.
		String command = (String) commandAndParameters[0];

		// Extract parameter
		List<Object> parameters = Collections.emptyList();
		if (commandAndParameters.length > 1) {
			// A view onto the arguments without the command: for ("open", 1, 2) handlers get [1,
			// 2].
			parameters = Arrays.asList(commandAndParameters).subList(1, commandAndParameters.length);
		}

		// Every matching handler runs, not just the first. The copy-on-write set lets handlers
		// register or unregister during dispatch.
		for (JavaScriptHandler javaScriptHandler : javaScriptHandlers) {
			if (javaScriptHandler.canHandle(command, parameters)) {
				// A failing handler is logged and does not stop the others.
				try {
					javaScriptHandler.javaAction(parameters);
				} catch (Exception e) {
					LauncherClientPlugin.logger().error("Error in JavaScriptHandler", e);
				}
			}
		}

		// Handler results are discarded; JavaScript always receives null.
		return null;
	}

}

/*
 * Gives a plugin access to Eclipse debug options and tracing. A plain DebugHelper reads its
 * "<pluginId>/debug" flag once when constructed, while Dynamic registers a DebugOptionsListener in
 * open() so the flag, the option source and a DebugTrace follow later changes until close(). The
 * static get and getStatic factories return the shared no-op NO_DEBUG when the platform is not in
 * debug mode or no bundle name is found, so callers can trace unconditionally.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.utils.Commons;

import java.security.spec.KeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.service.debug.DebugOptionsListener;
import org.eclipse.osgi.service.debug.DebugTrace;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

public class DebugHelper {
	public static final String DEBUG_OPTION = "/debug"; //$NON-NLS-1$

	/**
	 * Read once at class initialization; when false, every factory returns NO_DEBUG and the public
	 * constructor gives debug off.
	 */
	public static final boolean DEBUG = Platform.inDebugMode();

	private static final String DEV_OPTIONS_SALT = "ks2WO5yAkfS3PBuq8zBTsg=="; //$NON-NLS-1$

	private static final String DEV_OPTIONS_UNLOCK = "CsHHoFPDw7Ya5q4RBqiYGA=="; //$NON-NLS-1$

	/**
	 * Built through the private constructor with a null plugin id and debug off; open is a no-op,
	 * so no listener is registered and its trace stays null, making every trace call do nothing.
	 */
	public static final Dynamic NO_DEBUG = new Dynamic() {
		@SuppressWarnings("unused")
		@Override
		public void open(BundleContext context) {
			// Do nothing
		}
	};

	private final String pluginId;

	private boolean debug;

	public static class Dynamic extends DebugHelper implements AutoCloseable {
		private DebugTrace debugTrace = null;
		private DebugOptions debugOptions = null;

		private ServiceRegistration<?> debugListenerRegistration;

		public Dynamic(String pluginId) {
			super(pluginId);
		}

		private Dynamic() {
			super(null, false);
		}

		@Override
		protected String doGetDebugOptionValue(String debugOption) {
			// Once a listener has delivered options, lookups go through that DebugOptions object,
			// which stays in use even after close.
			return debugOptions == null ? super.doGetDebugOptionValue(debugOption) : debugOptions.getOption(debugOption);
		}

		public synchronized void open(BundleContext context) {
			if (debugListenerRegistration != null) {
				return;
			}

			String pluginId = getPluginId();
			@SuppressWarnings("hiding")
			Hashtable<String, String> props = new Hashtable<String, String>(2);
			props.put("listener.symbolic.name", pluginId); //$NON-NLS-1$
			// The listener.symbolic.name property ties the listener to this plugin's options; the
			// debug options service passes the current options to optionsChanged when it notifies
			// it.
			debugListenerRegistration = context.registerService(DebugOptionsListener.class.getName(), new DebugOptionsListener() {
				@Override
				public void optionsChanged(DebugOptions options) {
					DebugTrace debugTrace = null;
					// A trace is created only while "<pluginId>/debug" is true, so turning the
					// flag off later replaces it with null and silences tracing.
					boolean debug = options.getBooleanOption(pluginId + DebugHelper.DEBUG_OPTION, false);
					if (debug) {
						debugTrace = options.newDebugTrace(pluginId);
					}

					setDebug(debug);
					debugOptions = options;
					Dynamic.this.debugTrace = debugTrace;
				}
			}, props);
		}

		@Override
		public synchronized void close() {
			if (debugListenerRegistration != null) {
				debugListenerRegistration.unregister();
				debugListenerRegistration = null;
			}

			// Tracing stops at once, but the debug flag and debugOptions keep their last values.
			debugTrace = null;
		}

		public void open() {
			open(FrameworkUtil.getBundle(getClass()).getBundleContext());
		}

		public void trace(String option, String message, Object... parameters) {
			// The field is read once into a local so the null check and the call use the same
			// object even if the listener replaces it concurrently.
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				String formattedMessage = formatMessage(message, parameters);
				// Example: trace("opt", "Failed {0}", path, ex) formats path into {0} and passes
				// ex as the exception; the last Throwable among the parameters wins.
				Throwable exception = getException(parameters);
				if (exception != null) {
					debugTrace.trace(option, formattedMessage, exception);
				} else {
					debugTrace.trace(option, formattedMessage);
				}
			}
		}

		public void trace(String option, String message) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.trace(option, message);
			}
		}

		public void trace(String option, String message, Throwable exception) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.trace(option, message, exception);
			}
		}

		private static String formatMessage(String message, Object... parameters) {
			// A message without parameters is returned as written, so its braces and apostrophes
			// are not interpreted.
			if (parameters != null && parameters.length > 0) {
				return MessageFormat.format(message, parameters);
			}

			return message;
		}

		private static Throwable getException(Object... parameters) {
			if (parameters != null && parameters.length > 0) {
				for (int i = parameters.length - 1; i >= 0; --i) {
					Object p = parameters[i];
					if (p instanceof Throwable) {
						return (Throwable) p;
					}
				}

				return null;
			}

			return null;
		}

		public void traceDumpStack(String option) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceDumpStack(option);
			}
		}

		public void traceEntry(String option) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceEntry(option);
			}
		}

		public void traceEntry(String option, Object methodArgument) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceEntry(option, methodArgument);
			}
		}

		public void traceEntry(String option, Object... methodArguments) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceEntry(option, methodArguments);
			}
		}

		public void traceExit(String option) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceExit(option);
			}
		}

		public void traceExit(String option, Object result) {
			DebugTrace debugTrace = this.debugTrace;
			if (debugTrace != null) {
				debugTrace.traceExit(option, result);
			}
		}
	}

	public DebugHelper(String pluginId) {
		// The option must parse as "true", case ignored; a missing option gives false.
		this(pluginId, DEBUG && Boolean.parseBoolean(Platform.getDebugOption(pluginId + DEBUG_OPTION)));
	}

	private DebugHelper(String pluginId, boolean debug) {
		this.pluginId = pluginId;
		this.debug = debug;
	}

	public String getPluginId() {
		return pluginId;
	}

	public boolean isDebug() {
		return debug;
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * The sub-component itself is the option name: isDebug("ui") for plugin "a.b" reads "a.b/ui",
	 * and gives false whenever the helper is not in debug mode.
	 */
	public boolean isDebug(String subComponent) {
		return Boolean.parseBoolean(getDebugOption(null, subComponent, null));
	}

	public String getDebugOption(String subComponent, String option) {
		return getDebugOption(subComponent, option, null);
	}

	public String getDebugOption(String subComponent, String option, String defaultValue) {
		if (isDebug()) {
			String debugOption;
			// Example: plugin "a.b", sub-component "ui", option "trace" gives "a.b/ui/trace"; an
			// empty or null sub-component gives "a.b/trace".
			if (Commons.isEmpty(subComponent)) {
				debugOption = pluginId + "/" + option; //$NON-NLS-1$
			} else {
				debugOption = pluginId + "/" + subComponent + "/" + option; //$NON-NLS-1$ //$NON-NLS-2$
			}

			String optionValue = doGetDebugOptionValue(debugOption);
			return optionValue == null ? defaultValue : optionValue;
		}

		return defaultValue;
	}

	protected String doGetDebugOptionValue(String debugOption) {
		return Platform.getDebugOption(debugOption);
	}

	/**
	 * True only in debug mode when the devOptions option is set and a PBKDF2WithHmacSHA1 key
	 * derived from its text with the stored salt, 65536 iterations and 128 bits equals the stored
	 * hash; errors are logged as a warning and give false.
	 */
	public static boolean isDeveloperOptionsUnlocked() {
		if (!DebugHelper.DEBUG) {
			return false;
		}

		String code = Platform.getDebugOption("de.ixveza.eclipse.launcher.oomph.core/devOptions");
		if (code == null) {
			return false;
		}

		try {
			byte[] salt = Commons.base64Decode(DEV_OPTIONS_SALT);
			KeySpec key = new PBEKeySpec(code.toCharArray(), salt, 65536, 128);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] hash = keyFactory.generateSecret(key).getEncoded();
			byte[] expected = Commons.base64Decode(DEV_OPTIONS_UNLOCK);
			return Arrays.equals(expected, hash);
		} catch (Exception ex) {
			LogHelper.create(DebugHelper.class).log().warning("Error decoding developer options", ex);
		}

		return false;
	}

	public static Dynamic get(String pluginId) {
		// In debug mode each call creates a new Dynamic, which traces nothing until open is called
		// on it.
		return DEBUG ? new Dynamic(pluginId) : NO_DEBUG;
	}

	private static Dynamic getNotNull(String pluginId) {
		return pluginId == null ? NO_DEBUG : new Dynamic(pluginId);
	}

	public static Dynamic get(Object bundleObject) {
		return DEBUG ? getNotNull(getBundleSymbolicName(bundleObject)) : NO_DEBUG;
	}

	public static Dynamic get(Class<?> bundleClass) {
		return DEBUG ? getNotNull(getBundleSymbolicName(bundleClass)) : NO_DEBUG;
	}

	public static DebugHelper getStatic(String pluginId) {
		return DEBUG ? new DebugHelper(pluginId) : NO_DEBUG;
	}

	private static DebugHelper getStaticNotNull(String pluginId) {
		return pluginId == null ? NO_DEBUG : new DebugHelper(pluginId);
	}

	public static DebugHelper getStatic(Object bundleObject) {
		return DEBUG ? getStaticNotNull(getBundleSymbolicName(bundleObject)) : NO_DEBUG;
	}

	public static DebugHelper getStatic(Class<?> bundleClass) {
		return DEBUG ? getStaticNotNull(getBundleSymbolicName(bundleClass)) : NO_DEBUG;
	}

	private static String getBundleSymbolicName(Object bundleObject) {
		if (bundleObject instanceof Bundle) {
			Bundle bundle = (Bundle) bundleObject;
			return bundle.getSymbolicName();
		}
		if (bundleObject instanceof Plugin) {
			Plugin plugin = (Plugin) bundleObject;
			return plugin.getBundle().getSymbolicName();
		}
		if (bundleObject instanceof Class<?>) {
			Class<?> cls = (Class<?>) bundleObject;
			// cls has the static type Class<?>, so this call binds to the Class overload below
			// rather than recursing here.
			return getBundleSymbolicName(cls);
		}

		return getBundleSymbolicName(bundleObject.getClass());
	}

	private static String getBundleSymbolicName(Class<?> bundleClass) {
		// A class not loaded by a bundle yields no bundle, and the resulting null makes the
		// factories return NO_DEBUG.
		Bundle bundle = FrameworkUtil.getBundle(bundleClass);
		if (bundle != null) {
			return bundle.getSymbolicName();
		}

		return null;
	}

}

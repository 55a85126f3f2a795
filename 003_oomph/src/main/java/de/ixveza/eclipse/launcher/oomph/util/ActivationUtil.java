/*
 * Checks whether classes, bundles and imported packages are usable under OSGi, and finds the
 * bundle behind a plugin, class or object. The bundle and package checks both end in
 * ensureStarted, which tries to start a bundle that is installed or resolved but not running, then
 * reports whether it now counts as started. packageOrBundleResolved tries the package wiring first
 * and falls back to looking the bundle up by name.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

public class ActivationUtil {
	public static String getBundleId(Object object) {
		Bundle bundle = getBundle(object);
		return bundle == null ? null : bundle.getSymbolicName();
	}

	public static Bundle getBundle(Object object) {
		if (object instanceof Plugin) {
			Plugin plugin = (Plugin) object;
			return getBundle(plugin);
		}

		if (object instanceof Class<?>) {
			Class<?> clazz = (Class<?>) object;
			return getBundle(clazz);
		}

		// Any other object is mapped through its runtime class, so an instance loaded by a bundle
		// class loader resolves to that bundle.
		return getBundle(object.getClass());
	}

	public static Bundle getBundle(Class<?> clazz) {
		return FrameworkUtil.getBundle(clazz);
	}

	public static Bundle getBundle(Plugin plugin) {
		return plugin.getBundle();
	}

	public static boolean classResolved(String className) {
		try {
			// Passing true initializes the class, so a failing static initializer also makes the
			// check fail; catching Throwable covers linkage errors such as NoClassDefFoundError as
			// well as ClassNotFoundException.
			Class.forName(className, true, ActivationUtil.class.getClassLoader());
			return true;
		} catch (Throwable ex) {
			// ignore
		}

		return false;
	}

	public static boolean bundleResolved(String bundleName) {
		try {
			Bundle bundle = Platform.getBundle(bundleName);
			return ensureStarted(bundle);
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean ensureStarted(Bundle bundle) {
		if (bundle == null) {
			return false;
		}

		// UNINSTALLED and STOPPING are rejected without a start attempt; INSTALLED, RESOLVED and
		// STARTING fall to the default branch.
		switch (bundle.getState()) {
		case Bundle.UNINSTALLED:
		case Bundle.STOPPING:
			return false;

		case Bundle.ACTIVE:
			return true;

		default:
			try {
				bundle.start();
			} catch (Exception e) {
				// ignore
			}

			// The state is read again because start() may have failed silently; STARTING counts as
			// success as well as ACTIVE.
			switch (bundle.getState()) {
			case Bundle.STARTING:
			case Bundle.ACTIVE:
				return true;
			default:
				return false;
			}
		}
	}

	public static boolean packageOrBundleResolved(String packageOrBundleName) {
		// The same string is tried as a package name and as a bundle symbolic name, so
		// "org.eclipse.jgit" matches either an imported package or a bundle of that name.
		return packageOrBundleResolved(packageOrBundleName, packageOrBundleName);
	}

	public static boolean packageOrBundleResolved(String packageName, String bundleName) {
		return packageResolved(packageName) || bundleResolved(bundleName);
	}

	public static boolean packageResolved(String packageName) {
		try {
			// Only the package wires of this utility's own bundle are inspected, so a package
			// counts only if this bundle imports it and the import is wired.
			BundleWiring wiring = FrameworkUtil.getBundle(ActivationUtil.class).adapt(BundleWiring.class);
			List<BundleWire> packageWires = wiring.getRequiredWires("osgi.wiring.package"); //$NON-NLS-1$
			for (BundleWire wire : packageWires) {
				BundleCapability capability = wire.getCapability();
				Map<String, Object> attributes = capability.getAttributes();
				Object wiredPackage = attributes.get("osgi.wiring.package"); //$NON-NLS-1$
				Bundle declaringBundle = capability.getResource().getBundle();
				if (wiredPackage != null && packageName.equals(wiredPackage)) {
					// The first wire for the package decides, and its providing bundle must start
					// for the result to be true.
					return ensureStarted(declaringBundle);
				}
			}
		} catch (Exception ex) {
			// ignore
			return false;
		}

		return false;
	}
}

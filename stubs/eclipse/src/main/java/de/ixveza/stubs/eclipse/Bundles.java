// Stand-in for the Equinox framework's bundles, which are not rebuilt here: FrameworkUtil finds this helper through
// META-INF/services, and the Eclipse stand-in makes its bundle context the platform's.
package de.ixveza.stubs.eclipse;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.CodeSource;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Each jar (or folder) on the class path is an active bundle, named by its manifest's Bundle-SymbolicName (else by
 * the jar's name), whose entries are the jar's. The one bundle context answers the system properties.
 */
public class Bundles implements FrameworkUtilHelper {
	static final BundleContext CONTEXT = proxy(BundleContext.class,
			(proxy, method, arguments) -> "getProperty".equals(method.getName()) ? System.getProperty((String)arguments[0]) : empty(method.getReturnType()));

	private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		return source == null ? Optional.empty() : Optional.of(BUNDLES.computeIfAbsent(source.getLocation().toString(), Bundles::bundle));
	}

	private static Bundle bundle(String location) {
		String root = location.endsWith(".jar") ? "jar:" + location + "!/" : location;
		Attributes manifest = new Attributes();
		try (InputStream in = new URL(root + "META-INF/MANIFEST.MF").openStream()) {
			manifest = new Manifest(in).getMainAttributes();
		} catch (Exception e) {
			// a folder without a manifest
		}

		String symbolicName = manifest.getValue("Bundle-SymbolicName");
		String name = symbolicName != null ? symbolicName.split(";")[0] : location.replaceAll(".*/([^/]+?)(\\.jar)?/?$", "$1");
		Version version = Version.parseVersion(manifest.getValue("Bundle-Version"));
		return proxy(Bundle.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getSymbolicName":
			case "toString":
				return name;
			case "getVersion":
				return version;
			case "getState":
				return Bundle.ACTIVE;
			case "getBundleContext":
				return CONTEXT;
			case "getLocation":
				return location;
			case "getEntry":
			case "getResource":
				URL entry = new URL(root + ((String)arguments[0]).replaceFirst("^/", ""));
				try (InputStream in = entry.openStream()) {
					return entry;
				} catch (Exception e) {
					return null;
				}
			case "hashCode":
				return location.hashCode();
			case "equals":
				return proxy == arguments[0];
			default:
				return empty(method.getReturnType());
			}
		});
	}

	private static Object empty(Class<?> type) {
		return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T)Proxy.newProxyInstance(Bundles.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}

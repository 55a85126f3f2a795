// Stand-in for the Equinox framework's bundles, which are not rebuilt here: FrameworkUtil finds this helper through
// META-INF/services, and the Eclipse stand-in makes its bundle context the platform's.
package de.ixveza.stubs.eclipse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.CodeSource;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.datalocation.Location;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.resource.Requirement;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Each jar (or folder) on the class path is an active bundle, named by its manifest's Bundle-SymbolicName (else by
 * the jar's name), whose entries are the jar's. Its context answers the system properties and keeps the services, by
 * class name, in one registry for all bundles.
 */
public class Bundles implements FrameworkUtilHelper {
	/** The registered services by class name. */
	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	static final BundleContext CONTEXT = context(null);

	private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

	/**
	 * A bundle's context: the system properties and the one service registry (services are found by class name).
	 */
	static BundleContext context(Bundle bundle) {
		return proxy(BundleContext.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getProperty":
				return System.getProperty((String)arguments[0]);
			case "getBundle":
				return bundle;
			case "registerService":
				Object[] names = arguments[0] instanceof Object[] ? (Object[])arguments[0] : new Object[] { arguments[0] };
				for (Object name : names) {
					register(name instanceof Class ? ((Class<?>)name).getName() : (String)name, arguments[1]);
				}
				ServiceReference<?> reference = reference(name(names[0]));
				return proxy(ServiceRegistration.class, (registration, m, a) -> "getReference".equals(m.getName()) ? reference : empty(m.getReturnType()));
			case "getServiceReference":
				return SERVICES.containsKey(name(arguments[0])) ? reference(name(arguments[0])) : null;
			case "getServiceReferences":
				List<ServiceReference<?>> references = SERVICES.containsKey(name(arguments[0])) ? List.of(reference(name(arguments[0]))) : List.of();
				return method.getReturnType().isArray() ? (references.isEmpty() ? null : references.toArray(new ServiceReference<?>[0])) : references;
			case "getService":
				return arguments[0] == null ? null : SERVICES.get(((String[])((ServiceReference<?>)arguments[0]).getProperty(Constants.OBJECTCLASS))[0]);
			case "createFilter":
				return FrameworkUtil.createFilter((String)arguments[0]);
			default:
				return empty(method.getReturnType());
			}
		});
	}

	/**
	 * Makes the platform a running one over these bundles, as the IDE's is: its service trackers look in the one
	 * registry, and Platform.getBundle finds each jar of the class path by its symbolic name.
	 */
	static void startPlatform() throws Exception {
		Map<String, Bundle> byName = new ConcurrentHashMap<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Bundle bundle = BUNDLES.computeIfAbsent(new File(entry).toURI().toString(), Bundles::bundle);
			byName.putIfAbsent(bundle.getSymbolicName(), bundle);
		}

		Pattern identity = Pattern.compile("osgi.identity=([^)]+)");
		FrameworkWiring wiring = proxy(FrameworkWiring.class, (proxy, method, arguments) -> {
			if (!"findProviders".equals(method.getName())) {
				return empty(method.getReturnType());
			}

			Matcher name = identity.matcher(((Requirement)arguments[0]).getDirectives().get("filter"));
			Bundle bundle = name.find() ? byName.get(name.group(1)) : null;
			return bundle == null ? List.of() : List.of(proxy(BundleCapability.class, (capability, m, a) -> "getRevision".equals(m.getName())
					? proxy(BundleRevision.class, (revision, m2, a2) -> "getBundle".equals(m2.getName()) ? bundle : empty(m2.getReturnType()))
					: empty(m.getReturnType())));
		});
		InternalPlatform platform = InternalPlatform.getDefault();
		BundleContext context = FrameworkUtil.getBundle(InternalPlatform.class).getBundleContext();
		for (Field field : InternalPlatform.class.getDeclaredFields()) {
			if (field.getType() == ServiceTracker.class) {
				Class<?> service = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
				// the data locations: instanceLocation is osgi.instance.area, and so on
				Object location = service == Location.class ? location(System.getProperty("osgi." + field.getName().replace("Location", "") + ".area")) : null;
				@SuppressWarnings({ "rawtypes", "unchecked" })
				ServiceTracker<?, ?> tracker = new ServiceTracker(context, service, null) {
					@Override
					public Object getService() {
						return location != null ? location : super.getService();
					}
				};
				tracker.open();
				set(platform, field.getName(), tracker);
			}
		}

		set(platform, "context", context);
		set(platform, "fwkWiring", wiring);
		set(platform, "initialized", true);
	}

	/**
	 * A data location set to this folder (a path or file: URL), or null.
	 */
	private static Location location(String area) throws Exception {
		if (area == null) {
			return null;
		}

		URL url = area.startsWith("file:") ? new URL(area) : new File(area).toURI().toURL();
		return proxy(Location.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getURL":
			case "getDefault":
				return url;
			case "isSet":
			case "lock":
				return true;
			case "getDataArea":
				return new URL(url, (String)arguments[0]);
			default:
				return empty(method.getReturnType());
			}
		});
	}

	private static void set(Object object, String field, Object value) throws Exception {
		Field declared = object.getClass().getDeclaredField(field);
		declared.setAccessible(true);
		declared.set(object, value);
	}

	static void register(String name, Object service) {
		SERVICES.put(name, service);
	}

	private static String name(Object classOrName) {
		return classOrName instanceof Class ? ((Class<?>)classOrName).getName() : (String)classOrName;
	}

	private static ServiceReference<?> reference(String name) {
		return proxy(ServiceReference.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getProperty":
				return Constants.OBJECTCLASS.equals(arguments[0]) ? new String[] { name } : null;
			case "hashCode":
				return name.hashCode();
			case "equals":
				return arguments[0] instanceof ServiceReference && name.equals(((String[])((ServiceReference<?>)arguments[0]).getProperty(Constants.OBJECTCLASS))[0]);
			default:
				return empty(method.getReturnType());
			}
		});
	}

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
		BundleContext[] context = new BundleContext[1];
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
				if (context[0] == null) {
					context[0] = context((Bundle)proxy);
				}
				return context[0];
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
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		return type == long.class ? (Object)0L : null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T)Proxy.newProxyInstance(Bundles.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}

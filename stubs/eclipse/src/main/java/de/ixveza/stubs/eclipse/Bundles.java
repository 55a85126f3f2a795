// Stand-in for the Equinox framework's bundles, which are not rebuilt here: FrameworkUtil finds this helper through
// META-INF/services, and the Eclipse stand-in makes its bundle context the platform's.
package de.ixveza.stubs.eclipse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.internal.preferences.PreferencesOSGiUtils;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.datalocation.Location;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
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
	/** The registered services: a reference (its properties: objectClass and those registered) to the service. */
	private static final Map<ServiceReference<?>, Object> SERVICES = new ConcurrentHashMap<>();

	static final BundleContext CONTEXT = context(null);

	private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

	/**
	 * A bundle's context: the system properties and the one service registry (services are found by class name).
	 */
	@SuppressWarnings("unchecked")
	static BundleContext context(Bundle bundle) {
		return proxy(BundleContext.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getProperty":
				return System.getProperty((String)arguments[0]);
			case "getBundle":
				return bundle;
			case "getBundles":
				return BUNDLES.values().toArray(new Bundle[0]);
			case "registerService":
				Object[] names = arguments[0] instanceof Object[] ? (Object[])arguments[0] : new Object[] { arguments[0] };
				Hashtable<String, Object> properties = new Hashtable<>();
				if (arguments[2] != null) {
					for (Enumeration<String> keys = ((Dictionary<String, ?>)arguments[2]).keys(); keys.hasMoreElements();) {
						String key = keys.nextElement();
						properties.put(key, ((Dictionary<String, ?>)arguments[2]).get(key));
					}
				}
				ServiceReference<?> reference = register(Arrays.stream(names).map(Bundles::name).toArray(String[]::new), properties, arguments[1]);
				return proxy(ServiceRegistration.class, (registration, m, a) -> "getReference".equals(m.getName()) ? reference
						: "unregister".equals(m.getName()) ? SERVICES.remove(reference) : empty(m.getReturnType()));
			case "getServiceReference":
				return references(name(arguments[0]), null).stream().findFirst().orElse(null);
			case "getServiceReferences":
				List<ServiceReference<?>> references = references(name(arguments[0]), (String)arguments[1]);
				return method.getReturnType().isArray() ? (references.isEmpty() ? null : references.toArray(new ServiceReference<?>[0])) : references;
			case "getService":
				return service((ServiceReference<?>)arguments[0]);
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
		openTrackers(platform, context);
		openTrackers(PreferencesOSGiUtils.getDefault(), context);
		for (String area : new String[] { "instance", "install", "configuration", "user" }) {
			Location location = location(System.getProperty("osgi." + area + ".area"));
			if (location != null) {
				Hashtable<String, Object> type = new Hashtable<>();
				type.put("type", "osgi." + area + ".area");
				type.put("url", location.getURL().toString());
				register(new String[] { Location.class.getName() }, type, location);
			}
		}
		// the environment that Equinox's framework properties give (Platform.getOS(), getWS(), getOSArch(), getNL())
		System.getProperties().putIfAbsent("osgi.os", System.getProperty("os.name").toLowerCase(Locale.ROOT).replaceAll("\\s.*", ""));
		System.getProperties().putIfAbsent("osgi.ws", "gtk");
		System.getProperties().putIfAbsent("osgi.arch", System.getProperty("os.arch").replace("amd64", "x86_64"));
		System.getProperties().putIfAbsent("osgi.nl", Locale.getDefault().toString());
		// the running product's p2 agent location, as p2's core registers it: p2's profile registry finds the product's
		// own profile (SELF) by it
		String dataArea = System.getProperty("eclipse.p2.data.area"), installArea = System.getProperty("osgi.install.area");
		URL p2 = dataArea != null ? location(dataArea).getURL() : installArea != null ? new URL(location(installArea).getURL(), "p2/") : null;
		if (p2 != null) {
			URI root = new File(p2.getPath()).toURI();
			register(IAgentLocation.class.getName(), proxy(IAgentLocation.class, (proxy, method, arguments) -> "getRootLocation".equals(method.getName())
					? root : "getDataArea".equals(method.getName()) ? root.resolve(arguments[0] + "/") : empty(method.getReturnType())));
		}
		// the extension registry of the bundles' plugin.xml files, each contributed under its bundle's name
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, token);
		for (URL url : Collections.list(ClassLoader.getSystemResources("plugin.xml"))) {
			String location = url.toString().replaceFirst("^jar:(.*)!/plugin.xml$", "$1").replaceFirst("plugin.xml$", "");
			try (InputStream in = url.openStream()) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(BUNDLES.computeIfAbsent(location, Bundles::bundle).getSymbolicName()), false,
						url.toString(), null, token);
			}
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// as Equinox's registry bundle registers it: the preferences service reads its scopes (project, ...) from it
		register(IExtensionRegistry.class.getName(), registry);
		// the bundles that the platform's preferences, files and adapters and the p2 repositories need started
		new Activator().start(FrameworkUtil.getBundle(Activator.class).getBundleContext());
		new org.eclipse.core.internal.preferences.Activator().start(FrameworkUtil.getBundle(org.eclipse.core.internal.preferences.Activator.class).getBundleContext());
		// Equinox's XML parser service
		register(SAXParserFactory.class.getName(), SAXParserFactory.newInstance());
		new org.eclipse.equinox.internal.p2.repository.Activator().start(FrameworkUtil.getBundle(org.eclipse.equinox.internal.p2.repository.Activator.class).getBundleContext());
		new EngineActivator().start(FrameworkUtil.getBundle(EngineActivator.class).getBundleContext());
		set(platform, "context", context);
		set(platform, "fwkWiring", wiring);
		set(platform, "initialized", true);
	}

	/**
	 * Opens the object's service trackers on the registry; those of a data location (instanceLocation,
	 * configurationLocationTracker, ...) give the location of its area (osgi.instance.area, ...).
	 */
	private static void openTrackers(Object object, BundleContext context) throws Exception {
		Pattern locationField = Pattern.compile("(\\w+?)Location(Tracker)?");
		for (Field field : object.getClass().getDeclaredFields()) {
			if (field.getType() == ServiceTracker.class) {
				Matcher location = locationField.matcher(field.getName());
				Object service = location.matches() ? location(System.getProperty("osgi." + location.group(1) + ".area")) : null;
				Class<?> type = service != null ? Location.class : Object.class;
				for (Type argument : ((ParameterizedType)field.getGenericType()).getActualTypeArguments()) {
					type = argument instanceof Class ? (Class<?>)argument : type;
				}

				@SuppressWarnings({ "rawtypes", "unchecked" })
				String name = type.getName();
				ServiceTracker<?, ?> tracker = new ServiceTracker(context, type, null) {
					// the registry as it is now: services registered after the tracker opened count too
					@Override
					public Object getService() {
						return service != null ? service : Bundles.references(name, null).stream().findFirst().map(Bundles::service).orElse(null);
					}
				};
				tracker.open();
				set(object, field.getName(), tracker);
			}
		}
	}

	/**
	 * A data location set to this folder (a path or file: URL), or null.
	 */
	private static Location location(String area) throws Exception {
		if (area == null) {
			return null;
		}

		// as Equinox's, a location's URL is not encoded ("file:/a b/"), whichever form the area is given in
		File file = area.startsWith("file:") ? new File(URI.create(area.replace(" ", "%20"))) : new File(area);
		URL url = new URL("file", null, file.getAbsolutePath() + (area.endsWith("/") || file.isDirectory() ? "/" : ""));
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
			case "createLocation":
				return location(((URL)arguments[1]).toString());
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
		register(new String[] { name }, new Hashtable<>(), service);
	}

	private static ServiceReference<?> register(String[] names, Hashtable<String, Object> properties, Object service) {
		properties.put(Constants.OBJECTCLASS, names);
		ServiceReference<?> reference = proxy(ServiceReference.class, (proxy, method, arguments) -> {
			switch (method.getName()) {
			case "getProperty":
				return properties.get(arguments[0]);
			case "getPropertyKeys":
				return properties.keySet().toArray(new String[0]);
			case "getProperties":
				return properties;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == arguments[0];
			default:
				return empty(method.getReturnType());
			}
		});
		SERVICES.put(reference, service);
		return reference;
	}

	/**
	 * The reference's service (null for none); a service factory's service, as the framework hands it out.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object service(ServiceReference<?> reference) {
		Object service = reference == null ? null : SERVICES.get(reference);
		return service instanceof ServiceFactory ? ((ServiceFactory)service).getService(null, null) : service;
	}

	/**
	 * The references of the class name (any, for null) that match the filter (any, for null).
	 */
	private static List<ServiceReference<?>> references(String name, String filter) {
		Filter match;
		try {
			match = filter == null ? null : FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		return SERVICES.keySet().stream().filter(reference -> name == null || Arrays.asList((String[])reference.getProperty(Constants.OBJECTCLASS)).contains(name))
				.filter(reference -> match == null || match.match(reference)).collect(Collectors.toList());
	}

	private static String name(Object classOrName) {
		return classOrName instanceof Class ? ((Class<?>)classOrName).getName() : (String)classOrName;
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
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T)Proxy.newProxyInstance(Bundles.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}

// Stand-in for the Eclipse launcher, the Equinox host and the Eclipse IDE, which are not rebuilt here.
// The products' launcher script (stubs/installer/src/main/product/profiles-oomph, laid down as "eclipse" by the Oomph stand-in)
// starts this class with the jars of the product's plugins/ folder.
package de.ixveza.stubs.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does with its command line what an Eclipse product does:
 * <ul>
 * <li>reads configuration/config.ini into the system properties not set otherwise, and makes the platform's bundle
 * context the stand-in's ({@link Bundles});</li>
 * <li>registers the EMF packages and resource factories that the plugin.xml files on the class path contribute,
 * as Equinox's extension registry does, and maps platform:/plugin/&lt;Bundle-SymbolicName&gt;/ to their jars;</li>
 * <li>{@code -application org.eclipse.equinox.p2.director}: the p2 director ({@link Director});</li>
 * <li>{@code -application <id>} (or eclipse.application) of a plugin.xml: creates that IApplication and exits with
 * the code it returns;</li>
 * <li>without an application: the IDE ({@link Workbench}).</li>
 * </ul>
 */
public class EclipseLauncher {
	private static final String APPLICATIONS = "org.eclipse.core.runtime.applications";

	public static void main(String[] args) throws Exception {
		List<String> arguments = new ArrayList<>(Arrays.asList(args));
		arguments.removeAll(Arrays.asList("-noSplash", "-clean", "--launcher.suppressErrors", "--launcher.appendVmargs"));
		readConfigIni();
		System.getProperties().putIfAbsent("eclipse.home.location", new File(System.getProperty("osgi.install.area", ".")).toURI().toString());
		Field platformContext = PlatformActivator.class.getDeclaredField("context");
		platformContext.setAccessible(true);
		platformContext.set(null, Bundles.CONTEXT);
		List<Element> extensions = readExtensions();
		registerModels(extensions);
		String application = option(arguments, "-application");
		if (application == null) {
			application = System.getProperty("eclipse.application");
		}

		if ("org.eclipse.equinox.p2.director".equals(application)) {
			System.exit(new Director(arguments).run());
		} else if (application != null) {
			// as Equinox starts the platform and its bundles before the application
			Bundles.startPlatform();
			System.exit(runApplication(extensions, application, arguments));
		}

		System.exit(Workbench.run(arguments));
	}

	/**
	 * Removes the option and its value from the arguments; null without it.
	 */
	static String option(List<String> arguments, String name) {
		int index = arguments.indexOf(name);
		if (index < 0 || index + 1 >= arguments.size()) {
			return null;
		}

		arguments.remove(index);
		return arguments.remove(index);
	}

	private static void readConfigIni() throws Exception {
		File configIni = new File(System.getProperty("osgi.configuration.area", "configuration"), "config.ini");
		if (configIni.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(configIni)) {
				properties.load(in);
			}

			properties.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
		}
	}

	private static List<Element> readExtensions() throws Exception {
		List<Element> extensions = new ArrayList<>();
		for (URL url : Collections.list(ClassLoader.getSystemResources("plugin.xml"))) {
			String root = url.toString().substring(0, url.toString().length() - "plugin.xml".length());
			try (InputStream in = new URL(root + "META-INF/MANIFEST.MF").openStream()) {
				String bundle = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
				if (bundle != null) {
					URIConverter.URI_MAP.put(URI.createPlatformPluginURI(bundle.split(";")[0] + "/", false), URI.createURI(root));
				}
			}

			try (InputStream in = url.openStream()) {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extension");
				for (int i = 0; i < nodes.getLength(); i++) {
					extensions.add((Element)nodes.item(i));
				}
			}
		}

		return extensions;
	}

	private static void registerModels(List<Element> extensions) throws Exception {
		for (Element extension : extensions) {
			NodeList elements = extension.getChildNodes();
			for (int i = 0; i < elements.getLength(); i++) {
				if (!(elements.item(i) instanceof Element)) {
					continue;
				}

				Element element = (Element)elements.item(i);
				switch (extension.getAttribute("point")) {
				case "org.eclipse.emf.ecore.generated_package":
					EPackage.Registry.INSTANCE.put(element.getAttribute("uri"), Class.forName(element.getAttribute("class")).getField("eINSTANCE").get(null));
					break;
				case "org.eclipse.emf.ecore.protocol_parser":
					Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap().put(element.getAttribute("protocolName"), newInstance(element));
					break;
				case "org.eclipse.emf.ecore.extension_parser":
					Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(element.getAttribute("type"), newInstance(element));
					break;
				default:
				}
			}
		}
	}

	private static Object newInstance(Element element) throws Exception {
		return Class.forName(element.getAttribute("class")).getConstructor().newInstance();
	}

	private static int runApplication(List<Element> extensions, String id, List<String> arguments) throws Exception {
		for (Element extension : extensions) {
			if (APPLICATIONS.equals(extension.getAttribute("point")) && id.equals(extension.getAttribute("id"))) {
				IApplication application = (IApplication)newInstance((Element)extension.getElementsByTagName("run").item(0));
				Map<String, Object> applicationArguments = Collections.singletonMap(IApplicationContext.APPLICATION_ARGS, arguments.toArray(new String[0]));
				IApplicationContext context = (IApplicationContext)Proxy.newProxyInstance(EclipseLauncher.class.getClassLoader(), new Class<?>[] { IApplicationContext.class },
						(proxy, method, methodArguments) -> "getArguments".equals(method.getName()) ? applicationArguments : null);
				Object result = application.start(context);
				return result instanceof Integer ? (Integer)result : 0;
			}
		}

		System.err.println("Application \"" + id + "\" could not be found in the registry.");
		return 13;
	}
}

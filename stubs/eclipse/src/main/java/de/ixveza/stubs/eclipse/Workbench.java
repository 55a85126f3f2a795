// Stand-in for the Eclipse IDE's workbench and its OSGi services (DS, e4), which are not rebuilt here: it does for the
// client plug-in (002) what Eclipse does, and no more.
package de.ixveza.stubs.eclipse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.State;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;

/**
 * The IDE: it holds the workspace lock ({@code -data}) and runs Eclipse's workbench object with no window on its
 * display; it registers the components that the project's bundles name in their manifests (their OSGI-INF
 * descriptors), starts the
 * plug-in (LauncherClientPlugin, which registers the profile and starts the export and update jobs) and its
 * org.eclipse.ui.startup classes; then it runs, on the UI thread, the handler of each command id written to
 * &lt;workspace&gt;/.metadata/.commands (a user's menu click) when it is enabled, until it is ended, and exits with 0.
 */
class Workbench {
	private static final String STARTUP = "org.eclipse.ui.startup";

	private static final String HANDLERS = "org.eclipse.ui.handlers";

	/** The commands that handlers were run for. */
	private static final CommandManager COMMANDS = new CommandManager();

	static int run(List<String> arguments) throws Exception {
		String data = EclipseLauncher.option(arguments, "-data");
		File workspace = new File(data != null ? data : System.getProperty("user.home") + "/workspace");
		File lockFile = new File(workspace, ".metadata/.lock");
		lockFile.getParentFile().mkdirs();
		FileLock lock = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).tryLock(0, 1, false);
		if (lock == null) {
			System.err.println("Workspace in use: " + workspace);
			return 1;
		}

		System.setProperty("osgi.instance.area", workspace.toURI().toString());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Runtime.getRuntime().halt(0)));
		System.out.println("Workbench started " + arguments);
		Bundles.startPlatform();
		// the plug-ins that the IDE starts with its workbench: the workspace at -data (its charsets need core.contenttype's
		// component, the content type manager) and the workbench's own
		ContentTypeManager contentTypes = new ContentTypeManager();
		contentTypes.addRegistryChangeListener(Platform.getExtensionRegistry());
		Bundles.register(IContentTypeManager.class.getName(), contentTypes);
		new ResourcesPlugin().start(FrameworkUtil.getBundle(ResourcesPlugin.class).getBundleContext());
		new WorkbenchPlugin().start(FrameworkUtil.getBundle(WorkbenchPlugin.class).getBundleContext());
		// as Eclipse with -consoleLog: the platform log, jobs that end with an error among it, goes to the console
		Platform.addLogListener((status, plugin) -> System.err.println(status));
		Display display = Display.getDefault();
		createWorkbench(display);
		// Eclipse runs the early start-ups off the UI thread, the plug-in they need started first: here, when it is
		// installed, the client.
		new Thread(Workbench::startup, "Early start-ups").start();
		File commands = new File(workspace, ".metadata/.commands");
		display.timerExec(200, new Runnable() {
			public void run() {
				for (String command : takeLines(commands)) {
					try {
						execute(command);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				display.timerExec(200, this);
			}
		});
		for (;;) {
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (RuntimeException | LinkageError e) {
				// as Eclipse's event loop logs what a runnable throws, and goes on
				e.printStackTrace();
			}
		}
	}

	/** The file's lines, once: it is deleted. None while it is missing or cannot be read. */
	private static List<String> takeLines(File file) {
		try {
			List<String> lines = file.isFile() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
			file.delete();
			return lines;
		} catch (IOException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	private static void startup() {
		IConfigurationElement[] startups = Platform.getExtensionRegistry().getConfigurationElementsFor(STARTUP);
		if (startups.length != 0) {
			try {
				Client.start();
			} catch (Exception | LinkageError e) {
				// as Eclipse logs a plug-in that fails to start, and goes on
				e.printStackTrace();
			}
		}

		for (IConfigurationElement startup : startups) {
			try {
				((IStartup)startup.createExecutableExtension("class")).earlyStartup();
			} catch (Exception | LinkageError e) {
				System.err.println("Startup " + startup.getAttribute("class") + " needs the workbench window: " + e);
			}
		}
	}

	/**
	 * The workbench that PlatformUI hands out, with no window: its display and its services (the e4 event broker, the
	 * extension registry, and a progress service that runs a busy-cursor operation in a thread of its own while the
	 * display goes on, as JFace's modal context does).
	 */
	private static void createWorkbench(Display display) throws Exception {
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IEventBroker.class, new EventBroker());
		context.set(IExtensionRegistry.class, Platform.getExtensionRegistry());
		context.set(IExtensionTracker.class, new ExtensionTracker(Platform.getExtensionRegistry()));
		// the workbench plug-in's registries and its working set manager, as the workbench puts them in its context
		WorkbenchPlugin.getDefault().initializeContext(context);
		context.set(IProgressService.class, Bundles.proxy(IProgressService.class, (proxy, method, methodArguments) -> {
			if (method.getName().equals("busyCursorWhile")) {
				ModalContext.run((IRunnableWithProgress)methodArguments[0], true, new NullProgressMonitor(), display);
			}
			return null;
		}));
		Constructor<org.eclipse.ui.internal.Workbench> workbench = org.eclipse.ui.internal.Workbench.class.getDeclaredConstructor(Display.class,
				WorkbenchAdvisor.class, MApplication.class, IEclipseContext.class);
		workbench.setAccessible(true);
		workbench.newInstance(display, new WorkbenchAdvisor() {
			public String getInitialWindowPerspectiveId() {
				return null;
			}
		}, null, context);
	}

	/**
	 * The client plug-in's part, in a class of its own: it is loaded only when the client is installed. The plug-in
	 * starts with the workbench's event broker and the bundles' components.
	 */
	private static class Client {
		static void start() throws Exception {
			Bundles.register(IEventBroker.class.getName(), PlatformUI.getWorkbench().getService(IEventBroker.class));
			registerComponents();
			new LauncherClientPlugin().start(FrameworkUtil.getBundle(LauncherClientPlugin.class).getBundleContext());
		}
	}

	/**
	 * Declarative Services for the project's bundles (the platform's own components are Eclipse's, which the stand-in
	 * does not run): the components that their manifests name (Service-Component) are registered under the interfaces
	 * they provide as delayed components, each a service factory: the first request for one creates it, binds the
	 * services it references by its bind methods and activates it with its properties.
	 */
	private static void registerComponents() throws Exception {
		for (URL manifest : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
			Attributes attributes;
			try (InputStream in = manifest.openStream()) {
				attributes = new Manifest(in).getMainAttributes();
			}

			String names = attributes.getValue("Service-Component");
			if (names == null || !String.valueOf(attributes.getValue("Bundle-SymbolicName")).startsWith("de.ixveza.")) {
				continue;
			}

			for (String name : names.split(",")) {
				Element component;
				try (InputStream in = new URL(manifest, "../" + name.trim()).openStream()) {
					component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				}

				ServiceFactory<Object> factory = new ServiceFactory<Object>() {
					private Object instance;

					public synchronized Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
						try {
							instance = instance != null ? instance : create(component);
						} catch (Exception e) {
							// as DS logs a component that fails to activate, and hands out no service
							e.printStackTrace();
						}
						return instance;
					}

					public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
					}
				};
				for (Element provide : children(component, "provide")) {
					Bundles.register(provide.getAttribute("interface"), factory);
				}
			}
		}
	}

	private static Object create(Element component) throws Exception {
		Class<?> type = Class.forName(children(component, "implementation").get(0).getAttribute("class"));
		Object instance = type.getConstructor().newInstance();
		for (Element reference : children(component, "reference")) {
			Object service = Bundles.CONTEXT.getService(Bundles.CONTEXT.getServiceReference(reference.getAttribute("interface")));
			if (service != null) {
				method(type, reference.getAttribute("bind")).invoke(instance, service);
			}
		}

		Map<String, Object> properties = new HashMap<>();
		children(component, "property").forEach(property -> properties.put(property.getAttribute("name"), property.getAttribute("value")));
		activate(instance, type, component.getAttribute("activate"), properties);
		return instance;
	}

	private static List<Element> children(Element element, String name) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			children.add((Element)nodes.item(i));
		}
		return children;
	}

	/** The type's method (its own or inherited, of any access) of this name with one parameter, or null. */
	private static Method method(Class<?> type, String name) {
		for (Class<?> declaring = type; declaring != null; declaring = declaring.getSuperclass()) {
			for (Method method : declaring.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == 1) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The IDE's event broker (e4's, on OSGi's event admin): a topic ending in "*" takes its sub-topics too.
	 */
	private static class EventBroker implements IEventBroker {
		private final Map<EventHandler, String> handlers = new ConcurrentHashMap<>();

		@SuppressWarnings("unchecked")
		public boolean send(String topic, Object data) {
			Event event = new Event(topic, data instanceof Map ? (Map<String, ?>)data : Collections.singletonMap(DATA, data));
			handlers.forEach((handler, subscribed) -> {
				if (subscribed.equals(topic) || subscribed.endsWith("*") && topic.startsWith(subscribed.substring(0, subscribed.length() - 1))) {
					handler.handleEvent(event);
				}
			});
			return true;
		}

		public boolean post(String topic, Object data) {
			ForkJoinPool.commonPool().execute(() -> send(topic, data));
			return true;
		}

		public boolean subscribe(String topic, EventHandler handler) {
			handlers.put(handler, topic);
			return true;
		}

		public boolean subscribe(String topic, String filter, EventHandler handler, boolean headless) {
			return subscribe(topic, handler);
		}

		public boolean unsubscribe(EventHandler handler) {
			return handlers.remove(handler) != null;
		}
	}

	/**
	 * Calls the component's activate method (by default "activate"), where it has one, with a ComponentContext of these
	 * properties.
	 */
	private static void activate(Object component, Class<?> type, String name, Map<String, Object> properties) throws Exception {
		ComponentContext context = Bundles.proxy(ComponentContext.class, (proxy, method, methodArguments) -> {
			switch (method.getName()) {
			case "getProperties":
				return new Hashtable<>(properties);
			case "getBundleContext":
				return FrameworkUtil.getBundle(type).getBundleContext();
			default:
				return null;
			}
		});
		Method activate = method(type, name.isEmpty() ? "activate" : name);
		if (activate != null) {
			activate.invoke(component, context);
		}
	}

	/**
	 * The command as org.eclipse.ui.commands defines it, with its states (a toggle's), defined when first asked for.
	 */
	private static Command command(String id) throws Exception {
		Command command = COMMANDS.getCommand(id);
		for (IConfigurationElement definition : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.commands")) {
			if (!command.isDefined() && id.equals(definition.getAttribute("id"))) {
				Category category = COMMANDS.getCategory(String.valueOf(definition.getAttribute("categoryId")));
				category.define(category.getId(), null);
				command.define(definition.getAttribute("name"), null, category);
				for (IConfigurationElement state : definition.getChildren("state")) {
					command.addState(state.getAttribute("id"), (State)state.createExecutableExtension("class"));
				}
			}
		}
		return command;
	}

	/**
	 * "&lt;command id&gt; [&lt;parameter&gt;=&lt;value&gt;]": the handler that plugin.xml names for the command, when its
	 * enabledWhen expression (property testers included) holds and the handler is enabled.
	 */
	private static void execute(String command) throws Exception {
		String[] parts = command.trim().split(" ");
		for (IConfigurationElement handler : Platform.getExtensionRegistry().getConfigurationElementsFor(HANDLERS)) {
			if (handler.getAttribute("commandId").equals(parts[0])) {
				IConfigurationElement[] enabledWhen = handler.getChildren("enabledWhen");
				if (enabledWhen.length != 0 && ExpressionConverter.getDefault().perform(enabledWhen[0].getChildren()[0])
						.evaluate(new EvaluationContext(null, new Object())) != EvaluationResult.TRUE) {
					System.out.println("Not enabled: " + parts[0]);
					continue;
				}

				Map<String, String> parameters = parts.length > 1 ? Collections.singletonMap(parts[1].split("=")[0], parts[1].split("=")[1])
						: Collections.emptyMap();
				AbstractHandler instance = (AbstractHandler)handler.createExecutableExtension("class");
				// as the workbench runs no disabled handler (e.g. export profile outside debug mode)
				if (!instance.isEnabled()) {
					System.out.println("Not enabled: " + parts[0]);
					continue;
				}

				System.out.println("Running " + parts[0] + ": " + instance.execute(new ExecutionEvent(command(parts[0]), parameters, null, null)));
			}
		}
	}

}

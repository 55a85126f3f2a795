/*
 * Finds setup task builder factories in two places: the extension registry, and adapters or
 * instances of concrete setup task EClasses in registered packages whose namespace contains
 * "oomph". It drops overridden and disabled factories, then runs the builders they collect. A
 * build sorts the builders by priority and reorders them by dependency, lets resource-handling
 * builders visit the workspace first, and has each builder append tasks into a temporary compound
 * task held in a throwaway resource. The tasks are copied out and their IDs made unique, and the
 * finally block always empties the container and unloads the resource. Errors from every stage are
 * gathered into a MultiStatus and logged rather than thrown.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core.SetupBuildersCorePlugin;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Builds setup tasks with support for {@link SetupTaskBuilderFactory}.
 */
public class SetupBuilder
{
	/**
	 * Factories whose builders collectTaskBuilders gathers; stored by the constructor exactly as
	 * passed, not copied.
	 */
	private List<SetupTaskBuilderFactory> taskBuilderFactories;

	public static List<SetupTaskBuilderFactory> getTaskBuilderFactories()
	{
		@SuppressWarnings("restriction")
		MultiStatus statusContainer = new MultiStatus(SetupBuildersCorePlugin.INSTANCE.getSymbolicName(),
			0, "Some Setup Task builders could not be created", null);

		// Extension-point factories come first in the list and EClass-derived ones after, which is
		// the order calculateOverrides walks.
		List<SetupTaskBuilderFactory> factories = new ArrayList<>();
		getTaskBuilderFactoriesFromExtensionPoint(factories, statusContainer);
		getTaskBuilderFactoriesFromEClasses(factories, statusContainer);

		// The status is only logged when a child error was added; the factories found are returned
		// either way.
		if (!statusContainer.isOK())
			SetupBuildersCorePlugin.INSTANCE.log(statusContainer);

		// Overrides are resolved before disabled factories are filtered, so a disabled factory
		// still removes the factories it overrides.
		calculateOverrides(factories);
		filterDisabled(factories);

		return factories;
	}

	/**
	 * Remove disabled factories.
	 *
	 * @param factories    factories
	 */
	private static void filterDisabled(List<SetupTaskBuilderFactory> factories)
	{
		Iterator<SetupTaskBuilderFactory> i = factories.iterator();
		while (i.hasNext()) {
			SetupTaskBuilderFactory factory = i.next();
			if (!factory.isEnabled())
				i.remove();
		}
	}

	/**
	 * Search for factories who override other factories
	 * The overridden ones are removed.
	 *
	 * @param factories    factories
	 */
	private static void calculateOverrides(List<SetupTaskBuilderFactory> factories)
	{
		// Backward pass: each factory removes earlier factories it overrides. With [A,B,C] where C
		// overrides A, A is removed at j=0 and i drops from 2 to 1, so i keeps pointing at C in
		// the shorter list [B,C].
		for (int i = factories.size() - 1; i > 0; i--) {
			SetupTaskBuilderFactory overrideFactory = factories.get(i);
			for (int j = i - 1; j >= 0; j--) {
				SetupTaskBuilderFactory overriddenFactory = factories.get(j);
				if (overrideFactory.overrides(overriddenFactory)) {
					factories.remove(j);
					i--;
				}
			}
		}

		// Forward pass: each factory removes later factories it overrides, and j-- revisits the
		// index that the next element shifted into. Together the two passes remove overridden
		// factories on either side of the overriding one.
		for (int i = 0; i < factories.size() - 1; i++) {
			SetupTaskBuilderFactory overrideFactory = factories.get(i);
			for (int j = i + 1; j < factories.size(); j++) {
				SetupTaskBuilderFactory overriddenFactory = factories.get(j);
				if (overrideFactory.overrides(overriddenFactory)) {
					factories.remove(j);
					j--;
				}
			}
		}
	}

	private static void getTaskBuilderFactoriesFromExtensionPoint(List<SetupTaskBuilderFactory> factories,
		MultiStatus statusContainer)
	{
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Elements whose created object is not a SetupTaskBuilderFactory are skipped without an
		// error.
		IConfigurationElement[] configurationElements = registry.getConfigurationElementsFor(
			SetupBuildersCorePlugin.INSTANCE.getSymbolicName(), "setupTaskBuilderFactories");

		for (IConfigurationElement element : configurationElements) {
			try {
				Object object = element.createExecutableExtension("class");
				if (object instanceof SetupTaskBuilderFactory) {
					SetupTaskBuilderFactory factory = (SetupTaskBuilderFactory)object;
					factories.add(factory);
				}

			} catch (CoreException e) {
				// A failed creation is recorded, and the loop goes on with the remaining elements.
				addError(statusContainer, status(NLS.bind("Error creating builder factory {0} from extension point.",
					element.getAttribute("class")), e));
			}
		}
	}

	private static void getTaskBuilderFactoriesFromEClasses(List<SetupTaskBuilderFactory> factories,
		MultiStatus statusContainer)
	{
		// Iterates a copy of the registered namespace URIs rather than the live key set; null keys
		// and namespaces without "oomph" are ignored.
		Collection<String> knownNamespaces = new ArrayList<>(EPackage.Registry.INSTANCE.keySet());
		for (String ns : knownNamespaces) {
			if (ns != null && ns.contains("oomph")) {
				try {
					// Failures while resolving or scanning one package are caught per namespace,
					// so the other namespaces are still scanned.
					EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(ns);
					collectTaskBuilderFactories(factories, ePackage, statusContainer);
				} catch (Exception ex) {
					addError(statusContainer, status("Error collecting builders for namespace " + ns, ex));
				}
			}
		}
	}

	private static void collectTaskBuilderFactories(List<SetupTaskBuilderFactory> factories,
		EPackage pkg, MultiStatus statusContainer)
	{
		for (EClassifier eClassifier : pkg.getEClassifiers()) {
			if (eClassifier instanceof EClass) {
				EClass eClass = (EClass)eClassifier;
				// Only concrete SetupTask subtypes qualify, because the per-class method
				// instantiates them with EcoreUtil.create.
				if (!eClass.isAbstract() && SetupPackage.Literals.SETUP_TASK.isSuperTypeOf(eClass)) {
					collectTaskBuilderFactories(factories, eClass, statusContainer);
				}
			}
		}
	}

	private static void collectTaskBuilderFactories(List<SetupTaskBuilderFactory> factories,
		EClass eClass, MultiStatus statusContainer)
	{
		try {
			// One EClass can yield up to two factories: an adapter registered on the EClass
			// itself, and either a fresh instance that is itself a factory or an adapter on that
			// instance.
			Adapter classAdapter = EcoreUtil.getRegisteredAdapter(eClass, SetupTaskBuilderFactory.class);
			if (classAdapter != null && classAdapter instanceof SetupTaskBuilderFactory) {
				SetupTaskBuilderFactory factory = (SetupTaskBuilderFactory)classAdapter;
				factories.add(factory);
			}

			// A failed cast or creation is caught below and recorded against this EClass only.
			SetupTask task = (SetupTask)EcoreUtil.create(eClass);
			if (task instanceof SetupTaskBuilderFactory) {
				SetupTaskBuilderFactory factory = (SetupTaskBuilderFactory)task;
				factories.add(factory);
			} else {
				Adapter adapter = EcoreUtil.getRegisteredAdapter(task, SetupTaskBuilderFactory.class);
				if (adapter != null && adapter instanceof SetupTaskBuilderFactory) {
					SetupTaskBuilderFactory factory = (SetupTaskBuilderFactory)adapter;
					factories.add(factory);
				}
			}
		} catch (Exception ex) {
			addError(statusContainer, status("Error collecting builders for " + eClass, ex));
		}
	}

	public SetupBuilder()
	{
		// Each default-constructed builder discovers, resolves and filters factories afresh.
		this(getTaskBuilderFactories());
	}

	public SetupBuilder(List<SetupTaskBuilderFactory> factories)
	{
		taskBuilderFactories = factories;
	}

	/**
	 * Builders come from the configured factories; errors are logged, not returned.
	 */
	public List<SetupTask> buildTasks(IProgressMonitor monitor)
	{
		MultiStatus status = createStatusContainer();

		List<SetupTask> tasks = buildTasks(collectTaskBuilders(status), status, monitor);

		if (!status.isOK())
			SetupBuildersCorePlugin.INSTANCE.log(status);

		return tasks;
	}

	/**
	 * The caller's list is sorted and reordered in place by reorderDependencies.
	 */
	public List<SetupTask> buildTasks(EList<SetupTaskBuilder> taskBuilders, IProgressMonitor monitor)
	{
		MultiStatus status = createStatusContainer();

		List<SetupTask> tasks = buildTasks(taskBuilders, status, monitor);

		if (!status.isOK())
			SetupBuildersCorePlugin.INSTANCE.log(status);

		return tasks;
	}

	private MultiStatus createStatusContainer()
	{
		return new MultiStatus(SetupBuildersCorePlugin.INSTANCE.getSymbolicName(), 0,
			"The following errors occurred while creating Eclipse Environment Setup Tasks", null);
	}

	private List<SetupTask> buildTasks(final EList<SetupTaskBuilder> taskBuilders, MultiStatus status,
		IProgressMonitor monitor)
	{
		// Must run before the loops below, since it reorders taskBuilders in place and the build
		// loop follows that order.
		final Map<SetupTaskBuilder, List<SetupTaskBuilder>> dependencies = reorderDependencies(taskBuilders);

		int totalWork = 0;
		for (SetupTaskBuilder builder : taskBuilders) {
			int work = builder.getWork();
			totalWork += work;
		}

		// The summed work is the monitor total, and each builder gets a child of its own work; for
		// works 2 and 3 the total is 5 and the first builder gets 2.
		final SubMonitor progress = SubMonitor.convert(monitor, "Creating Eclipse Environment Setup Tasks",
			totalWork);
		final ResourceSet resourceSet = ResourceUtil.createResourceSet();
		// The resource is never saved; it only gives the temporary container a resource set while
		// builders run.
		final Resource resource = resourceSet.createResource(URI.createURI("export-profile.setup", true));

		final CompoundTask container = SetupFactory.eINSTANCE.createCompoundTask("Temporary Container");
		resource.getContents().add(container);

		try {
			List<ResourceHandler> resourceHandlers = collectResourceHandlers(taskBuilders);
			// The workspace is visited only when some builder is a ResourceHandler, and before any
			// builder builds.
			if (!resourceHandlers.isEmpty()) {
				IStatus workspaceAnalysisStatus = analyzeWorkspace(resourceHandlers);
				addError(status, workspaceAnalysisStatus);
			}

			for (SetupTaskBuilder builder : taskBuilders) {
				progress.subTask(builder.getLabel());
				SubMonitor subMonitor = progress.newChild(builder.getWork());

				try {
					// Dependency list as narrowed by the builder's retainDependencies during
					// reordering.
					List<SetupTaskBuilder> builderDependencies = dependencies.get(builder);
					builder.build(container, builderDependencies, subMonitor);
				} catch (Exception ex) {
					addError(status, status("Error creating tasks for " + builder.getLabel(), ex));
				} catch (NoClassDefFoundError error) {
					addError(status, status("Missing dependencies for " + builder.getLabel(), error));
				}
			}

			// The copy is taken before the finally block clears the container, which would
			// otherwise leave the returned list empty.
			ArrayList<SetupTask> result = new ArrayList<>(container.getSetupTasks());
			makeIdsUnique(result);
			return result;
		} finally {
			// Detaching the tasks before unload keeps the returned tasks from being turned into
			// proxies by the resource unload.
			container.getSetupTasks().clear();
			resource.unload();
			progress.done();
		}
	}

	/**
	 * Walks the tasks and all their nested contents in tree order; the first task with an ID keeps
	 * it. Three tasks with ID "x" become "x", "x.1" and "x.2", and if "x.1" was already taken the
	 * next free suffix is used.
	 */
	private void makeIdsUnique(List<SetupTask> tasks)
	{
		Set<String> ids = new HashSet<>();
		for (TreeIterator<?> i = EcoreUtil.getAllContents(tasks); i.hasNext();) {
			Object o = i.next();
			if (o instanceof SetupTask) {
				SetupTask task = (SetupTask)o;
				String id = task.getID();
				// Tasks without an ID fall back to their EClass name, so two unnamed tasks of one
				// class become "Name" and "Name.1".
				if (id == null || id.isEmpty())
					id = defaultId(task);

				if (!ids.add(id)) {
					for (int j = 1;; ++j) {
						String newId = id + "." + j;
						if (ids.add(newId)) {
							id = newId;
							break;
						}
					}
				}

				task.setID(id);
			}
		}
	}

	private String defaultId(SetupTask task)
	{
		return task.eClass().getName();
	}

	/**
	 * Each factory failure is recorded; builders it added before failing stay in the list.
	 */
	protected EList<SetupTaskBuilder> collectTaskBuilders(MultiStatus statusContainer)
	{
		EList<SetupTaskBuilder> list = new BasicEList<>();
		for (SetupTaskBuilderFactory factory : taskBuilderFactories) {
			try {
				factory.collectBuilders(list);
			} catch (Exception ex) {
				addError(statusContainer, status("Error collecting task builders for " + factory, ex));
			}
		}
		return list;
	}

	/**
	 * Sorts by ascending priority, then lets SetupCoreUtil reorder the list by dependencies. As a
	 * side effect, the map records each builder's dependency list.
	 */
	protected Map<SetupTaskBuilder, List<SetupTaskBuilder>> reorderDependencies(EList<SetupTaskBuilder> taskBuilders)
	{
		final Map<SetupTaskBuilder, List<SetupTaskBuilder>> dependencies = new LinkedHashMap<>();

		ECollections.sort(taskBuilders, new Comparator<SetupTaskBuilder>()
		{
			@Override
			public int compare(SetupTaskBuilder s1, SetupTaskBuilder s2)
			{
				return s1.getPriority() - s2.getPriority();
			}
		});

		SetupCoreUtil.reorder(taskBuilders, new SetupCoreUtil.DependencyProvider<SetupTaskBuilder>()
		{
			@Override
			public Collection<? extends SetupTaskBuilder> getDependencies(SetupTaskBuilder builder)
			{
				// Candidates start as all other builders; removing the builder itself rules out
				// self-dependency before the builder narrows the list.
				List<SetupTaskBuilder> builderDependencies = new ArrayList<>(taskBuilders);
				builderDependencies.remove(builder);
				builder.retainDependencies(builderDependencies);
				dependencies.put(builder, builderDependencies);
				return builderDependencies;
			}
		});

		return dependencies;
	}

	protected List<ResourceHandler> collectResourceHandlers(List<SetupTaskBuilder> taskBuilders)
	{
		List<ResourceHandler> resourceHandlers = new ArrayList<>();
		for (SetupTaskBuilder builder : taskBuilders) {
			if (builder instanceof ResourceHandler) {
				resourceHandlers.add((ResourceHandler)builder);
			}
		}
		return resourceHandlers;
	}

	/**
	 * Children of a resource are visited only if at least one handler returns true for it. A
	 * CoreException from the traversal returns a single error in place of the handler errors
	 * collected so far.
	 */
	public IStatus analyzeWorkspace(final List<ResourceHandler> resourceHandlers)
	{
		final MultiStatus handlerStatus = createStatusContainer();
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor()
			{
				@Override
				public boolean visit(IResource resource) throws CoreException
				{
					boolean recurse = false;

					for (ResourceHandler handler : resourceHandlers) {
						try {
							// The non-short-circuit |= lets every handler see each resource, even
							// after one has asked to recurse.
							recurse |= handler.handleResource(resource);
						} catch (Exception ex) {
							// a failing handler does not stop the workspace analysis
							addError(handlerStatus, status("Error handling resource " + resource + " in " + handler, ex));
						}
					}

					return recurse;
				}
			});
		} catch (CoreException ex) {
			return status("Error analyzing workspace resources", ex);
		}

		return handlerStatus;
	}

	/**
	 * Always ERROR severity, with the plugin's symbolic name as the source.
	 */
	private static IStatus status(String message, Throwable ex)
	{
		return new Status(IStatus.ERROR, SetupBuildersCorePlugin.INSTANCE.getSymbolicName(), message, ex);
	}

	private static void addError(MultiStatus multiStatus, IStatus childStatus)
	{
		// OK statuses add nothing, so an error-free workspace analysis leaves the build status
		// unchanged.
		if (!childStatus.isOK())
			multiStatus.add(childStatus);

	}
}

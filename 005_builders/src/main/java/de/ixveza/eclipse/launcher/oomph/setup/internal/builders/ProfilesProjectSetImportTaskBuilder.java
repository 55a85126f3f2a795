package de.ixveza.eclipse.launcher.oomph.setup.internal.builders;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.ResourceProviderAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SourceLocatorProvider;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.VersionControlAdapter;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;
import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesProjectSetImportTaskImpl;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.utils.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;

/**
 * Builds one project set import task for the open workspace projects whose team provider is not
 * claimed by another version control builder, and lists their repositories in the profile
 * description.
 */
public class ProfilesProjectSetImportTaskBuilder extends BasicSetupTaskBuilder
		implements VersionControlAdapter, SourceLocatorProvider {

	/**
	 * Used when neither entry of SEPARATORS occurs in the reference; splitting on it then yields
	 * the whole reference as a single part.
	 */
	private static final String DEFAULT_SEPARATOR = ";";

	/**
	 * Project set adapters need to adapt the reference and provide access to the
	 * reference type.
	 */
	private static final class ProjectSetProviderAdapter
			extends VersionControlAdapter.ProviderAdapter<ProfilesProjectSetImportTask> {
		private ProjectSetProviderAdapter(VersionControlAdapter owner) {
			super(owner);
		}

		@Override
		public Class<ProfilesProjectSetImportTask> getProviderTaskType() {
			return ProfilesProjectSetImportTask.class;
		}

		@Override
		protected boolean isProviderTaskImpl(ProfilesProjectSetImportTask task, IResource resource) {
			IProject project = resource.getProject();
			if (project == null) {
				return false;
			}
			EList<TeamProjectReference> projectReferences = task.getProjectReferences();
			for (TeamProjectReference projectReference : projectReferences) {
				ProjectAdapter projectAdapter = ProjectAdapter.get(projectReference, project);
				if (projectAdapter != null) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The factory for creating {@link ProfilesProjectSetImportTaskBuilder}
	 */
	public static class Factory extends BasicFactory {
		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void collectBuilders(List<SetupTaskBuilder> builders) {
			builders.add(new ProfilesProjectSetImportTaskBuilder());
		}
	}

	/**
	 * Checked in this order, so a reference containing both ";" and "," is split on ";".
	 */
	private static final String[] SEPARATORS = { ";", "," };

	private static final String TASK_ID = "team.projectsets";

	/**
	 * Two different SVN providers both map to "svn", so their repositories are grouped under one
	 * SCM type in the description.
	 */
	private static final Map<String, String> PROVIDER_TO_SCM_TYPE = new MapBuilder()
			.with("org.tigris.subversion.subclipse.core.svnnature", "svn").with("org.eclipse.team.svn.core.svnnature",
					"svn")
			.with("org.eclipse.egit.core.GitProvider", "git").map();
	private ResourceProviderAdapter checkoutTaskProviderAdapter = new ProjectSetProviderAdapter(this);

	@Override
	protected boolean isDependency(SetupTaskBuilder setupTaskBuilder) {
		if (setupTaskBuilder instanceof VersionControlAdapter) {
			return true;
		}
		return false;
	}

	@Override
	public void build(final SetupTaskContainer container, final List<SetupTaskBuilder> dependencies,
			IProgressMonitor monitor) throws Exception {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		if (projects.length == 0) {
			// Nothing to do if the workspace has no projects
			return;
		}

		ProfilesProjectSetImportTask projectSetImportTask = ProfilesTasksFactory.eINSTANCE
				.createProfilesProjectSetImportTask();

		// The provider cache is only needed when there are other builders to ask. With no
		// dependencies every reference is included directly, so null is never read.
		Map<String, Boolean> includedRepositoryTypes = (dependencies.isEmpty() ? null : new HashMap<String, Boolean>());
		for (IProject project : projects) {
			addProjectReference(project, projectSetImportTask, dependencies, includedRepositoryTypes);
		}

		// A task without references would import nothing, so it is neither initialised nor added.
		if (!projectSetImportTask.getProjectReferences().isEmpty()) {
			// Init the task and add it to the container
			initTask(projectSetImportTask);
			appendProfileDescription(projectSetImportTask);
			container.getSetupTasks().add(projectSetImportTask);
		}
	}

	/**
	 * Add the project reference of the given project if its repository type is
	 * not handled by any of the other version control builders. Additionally
	 * create the mapping between project and project reference and add it to the
	 * project set import task.
	 * @param project For this project
	 * @param projectSetImportTask add references to this task
	 * @param includedRepositoryTypes cache included repository types
	 */
	private void addProjectReference(IProject project, ProfilesProjectSetImportTask projectSetImportTask,
			List<SetupTaskBuilder> dependencies, Map<String, Boolean> includedRepositoryTypes) throws CoreException {

		if (project.isOpen()) {
			// Add project reference only if project is open.
			try {
				TeamProjectReference projectReference = ProfilesProjectSetImportTaskImpl.getProjectReference(project);
				// Only references that pass get a ProjectAdapter binding them to their project.
				// getProjects and isProviderTaskImpl rely on that binding later.
				if (isIncludedRepositoryType(projectReference, dependencies, includedRepositoryTypes)) {
					// Setup mapping
					ProjectAdapter adapter = ProjectAdapter.adapt(projectReference);
					adapter.setProject(project);

					projectSetImportTask.getProjectReferences().add(projectReference);
				}
			} catch (TeamException ex) {
				// A failure is logged at debug level and skips only this project; the remaining
				// projects are still processed.
				LogHelper.create(this).log().debug("Getting project reference for project ''{0}'' failed", project, ex);
			}
		}
	}

	/**
	 * Updates the profile description with the repositories/connector data used by
	 * the projects.
	 * @param projectSetImportTask the set of project to build the profile
	 *        description from.
	 */
	private void appendProfileDescription(final ProfilesProjectSetImportTask projectSetImportTask) {
		// Groups URIs by SCM type. The set drops duplicates, so two git projects cloned from the
		// same remote yield one description element.
		final Map<String, Set<String>> scmTypeToURI = new HashMap<String, Set<String>>();
		for (TeamProjectReference projectReference : projectSetImportTask.getProjectReferences()) {
			RepositoryProviderType providerType = RepositoryProviderType
					.getProviderType(projectReference.getProvider());
			String referenceUri = getRepositoryUri(projectReference);
			String repositoryType = getRepositoryType(providerType);
			Set<String> uris = scmTypeToURI.get(repositoryType);
			if (uris == null) {
				uris = new HashSet<String>();
				scmTypeToURI.put(repositoryType, uris);
			}
			uris.add(referenceUri);
		}

		if (!scmTypeToURI.isEmpty()) {
			EclipseOptional.run(new EclipseOptional() {
				@Override
				protected void safeRun() throws Exception {
					safeDescribeTask(projectSetImportTask, scmTypeToURI);
				}
			});
		}
	}

	/**
	 * Adds one element per distinct pair of SCM type and URI to the "repositories" category, each
	 * with the attributes scmType and remoteURI.
	 */
	private void safeDescribeTask(ProfilesProjectSetImportTask projectSetImportTask,
			Map<String, Set<String>> scmTypeToURI) {

		DescriptionCategory descriptionCategory = getDescriptionCategory(projectSetImportTask, "repositories",
				"Repositories");
		for (Map.Entry<String, Set<String>> repositories : scmTypeToURI.entrySet()) {
			for (String remoteURI : repositories.getValue()) {
				DescriptionElement repoDescriptionElement = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();
				DescriptionAttribute scmTypeAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
				scmTypeAttribute.setKey("scmType");
				scmTypeAttribute.setValue(repositories.getKey());
				repoDescriptionElement.getAttributes().add(scmTypeAttribute);

				DescriptionAttribute remoteURIAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
				remoteURIAttribute.setKey("remoteURI");
				remoteURIAttribute.setValue(remoteURI);
				repoDescriptionElement.getAttributes().add(remoteURIAttribute);
				descriptionCategory.getDescriptionElements().add(repoDescriptionElement);
			}
		}
	}

	/**
	 * Get the repository type for this project provider type
	 * @param providerType get repository type for this provider
	 * @return the repository type for this provider type
	 */
	private String getRepositoryType(RepositoryProviderType providerType) {
		// Fallback order is the known mapping, then the provider type's file system scheme, then
		// the raw provider id.
		String repositoryType = PROVIDER_TO_SCM_TYPE.get(providerType.getID());
		if (repositoryType == null) {
			repositoryType = providerType.getFileSystemScheme();
		}
		if (repositoryType == null) {
			repositoryType = providerType.getID();
		}
		return repositoryType;
	}

	/**
	 * Get the uri from the given project reference.
	 * @param projectReference the project reference can contain separators
	 * @return the cleaned uri
	 */
	private String getRepositoryUri(TeamProjectReference projectReference) {
		// Example: "1.0,remote,path" is split on "," and gives "remote". A reference without a
		// separator is returned unchanged, and so is "abc;", because split drops the trailing
		// empty part.
		String referenceUri = projectReference.getReference();
		String separator = DEFAULT_SEPARATOR;
		for (String sep : SEPARATORS) {
			if (referenceUri.contains(sep)) {
				separator = sep;
				break;
			}
		}
		String[] referenceParts = referenceUri.split(separator);
		if (referenceParts.length > 1) { // Assuming remote uri is always in
											// second position
			referenceUri = referenceParts[1];
		}
		return referenceUri;
	}

	/**
	 * Check whether the project reference is left to this builder, i.e. none of
	 * the given version control adapters supports its provider.
	 * @param projectReference project reference for project, may be null
	 * @param dependencies the list of version control adapters
	 * @param includedRepositoryTypes used as cache map for included repository
	 *        types
	 * @return true if no version control adapter in the dependencies supports the
	 *         provider of the project reference
	 */
	private boolean isIncludedRepositoryType(TeamProjectReference projectReference, List<SetupTaskBuilder> dependencies,
			Map<String, Boolean> includedRepositoryTypes) {

		// A null reference is never included.
		if (projectReference == null) {
			return false;
		}

		// With no other builders nothing can claim the provider, so every reference is included.
		if (dependencies.isEmpty()) {
			return true;
		}

		String providerId = projectReference.getProvider();
		// Keyed by provider id, so each provider is checked against the dependencies at most once
		// per build.
		Boolean cachedResult = getIsIncludedRepositoryTypeFromCache(providerId, includedRepositoryTypes, dependencies);
		if (cachedResult != null) {
			return cachedResult.booleanValue();
		}

		boolean include = !hasVersionControlAdapterSupport(providerId, dependencies);
		if (includedRepositoryTypes != null) {
			includedRepositoryTypes.put(providerId, Boolean.valueOf(include));
		}
		return include;
	}

	/**
	 * Checks whether a version control builder supports this provider id
	 * @param providerId get the version control builder for this provider id.
	 * @param dependencies the list of dependencies to be investigated, each element
	 *        <em>not null</em>
	 * @return true if the dependencies contain a {@link VersionControlAdapter} that
	 *         supports the given provider id.
	 */
	private boolean hasVersionControlAdapterSupport(String providerId, List<SetupTaskBuilder> dependencies) {
		for (SetupTaskBuilder dependency : dependencies) {
			// Only VersionControlAdapter dependencies count; other builders in the list are
			// ignored.
			if (dependency instanceof VersionControlAdapter) {
				VersionControlAdapter versionControlAdapter = (VersionControlAdapter) dependency;
				if (versionControlAdapter.isSupportedProviderType(providerId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lookup in cache the previously created result and init cache if needed.
	 * @param providerId for this provider
	 * @param includedRepositoryTypes provider to boolean map cache, accepts null
	 * @param dependencies use if cache is empty
	 * @return null if no cache is available or the key value pair is not stored in
	 *         it, otherwise the stored information.
	 */
	private static Boolean getIsIncludedRepositoryTypeFromCache(String providerId,
			Map<String, Boolean> includedRepositoryTypes, List<SetupTaskBuilder> dependencies) {
		if (includedRepositoryTypes != null) {
			// An empty map means not yet seeded. If no adapter reports a provider id it stays
			// empty until the first result is stored.
			if (includedRepositoryTypes.isEmpty()) {
				// Mark all provider types that are handled by a version control adapter as not
				// included.
				initIncludedRepositoryTypesCache(includedRepositoryTypes, dependencies);
			}
			return includedRepositoryTypes.get(providerId);
		}
		return null;
	}

	/**
	 * Create a mapping of all supported provider ids by the given dependencies
	 * @param includedRepositoryTypes to be initialized
	 * @param dependencies contain the version control adapter and their supported
	 *        provider ids.
	 */
	private static void initIncludedRepositoryTypesCache(Map<String, Boolean> includedRepositoryTypes,
			List<SetupTaskBuilder> dependencies) {
		for (SetupTaskBuilder dependency : dependencies) {
			if (dependency instanceof VersionControlAdapter) {
				VersionControlAdapter versionControlAdapter = (VersionControlAdapter) dependency;
				String dependencyProviderId = versionControlAdapter.getProviderId();
				if (dependencyProviderId != null) {

					// A provider whose id equals an adapter's own provider id is excluded without
					// calling isSupportedProviderType.
					includedRepositoryTypes.put(dependencyProviderId, Boolean.FALSE);

				}
			}
		}
	}

	@Override
	public boolean isVersioned(IResource resource) throws CoreException {
		// No provider implies no versioned resource
		RepositoryProvider provider = getRepositoryProvider(resource);
		if (provider == null) {
			return false;
		}

		final Subscriber subscriber = provider.getSubscriber();
		if (subscriber == null) {
			// Resource is managed by a repository
			return true;
		}

		if (!subscriber.isSupervised(resource)) {
			return false;
		}

		final SyncInfo syncInfo = subscriber.getSyncInfo(resource);
		if (syncInfo != null) {
			return isVersionedChange(syncInfo);
		}

		return false;
	}

	/**
	 * Determine if the resource as described by sync info is versioned.
	 * @param syncInfo The sync info to investigate.
	 * @return true if the sync info represents an existing versioned resource false
	 *         otherwise.
	 */
	private boolean isVersionedChange(final SyncInfo syncInfo) {
		// An outgoing addition and an incoming deletion both mean the remote side lacks the
		// resource, so only these two cases count as unversioned.
		int syncKind = syncInfo.getKind();
		// getChange and getDirection take the change and direction parts out of the combined kind
		// value.
		int change = SyncInfo.getChange(syncKind);
		int direction = SyncInfo.getDirection(syncKind);

		// Outgoing addition.
		if (change == SyncInfo.ADDITION && direction == SyncInfo.OUTGOING) {
			// It is not versioned
			return false;
		}

		// Incoming deletion.
		if (change == SyncInfo.DELETION && direction == SyncInfo.INCOMING) {
			return false;
		}

		// Versioned in any other case
		return true;
	}

	/**
	 * Get the repository provider for the given resource.
	 * @param resource not null resource
	 * @return the repository provider or null if resource does not exist, is
	 *         ignored or its project is not accessible
	 */
	private RepositoryProvider getRepositoryProvider(IResource resource) {
		if (!resource.exists()) {
			return null;
		}

		if (Team.isIgnoredHint(resource)) {
			return null;
		}

		IProject project = resource.getProject();
		// The provider is looked up only for an accessible project, that is, one that exists and
		// is open.
		if (project != null && project.isAccessible()) {
			return RepositoryProvider.getProvider(project);
		}

		return null;
	}

	/*
	 * The provider id of team project sets.
	 */
	@Override
	public String getProviderId() {
		return "org.eclipse.team.core.ProjectSet";
	}

	/*
	 * The ProfilesProjectSetImportTaskBuilder will be (additional) the handler for
	 * all version control systems that support project sets.
	 */
	@Override
	public boolean isSupportedProviderType(String providerTypeID) {
		// Any provider whose type offers a project set capability counts as supported. Lookup
		// failures are logged and treated as unsupported.
		try {
			RepositoryProviderType providerType = VersionControlAdapter.Helper.getProviderType(providerTypeID);
			if (providerType != null && providerType.getProjectSetCapability() != null) {
				return true;
			}
		} catch (Exception ex) {
			LogHelper.create(this).log().debug("Getting provider type for id ''{0}'' failed", providerTypeID, ex);
		}
		return false;
	}

	/*
	 * Retrieve the provider task for the given resource.
	 */
	public SetupTask getCheckoutTask(SetupTaskContainer parentContainer, IResource resource) {
		// Delegates to the base class, with an adapter that matches tasks by the projects bound to
		// their references.
		return getProvidingTask(parentContainer, checkoutTaskProviderAdapter, resource);
	}

	/*
	 * Collect the projects referenced by the project set import task.
	 */
	@Override
	public List<IProject> getProjects(SetupTask providingTask) {
		// Only references bound by a ProjectAdapter with a project contribute. Any other task type
		// yields an empty list.
		List<IProject> projects = new ArrayList<IProject>();

		if (providingTask instanceof ProfilesProjectSetImportTask) {
			ProfilesProjectSetImportTask projectSetImportTask = (ProfilesProjectSetImportTask) providingTask;
			List<TeamProjectReference> projectReferences = projectSetImportTask.getProjectReferences();
			for (TeamProjectReference projectReference : projectReferences) {
				ProjectAdapter projectAdapter = ProjectAdapter.get(projectReference);
				if (projectAdapter != null && projectAdapter.getProject() != null) {
					projects.add(projectAdapter.getProject());
				}
			}
		}

		return projects;
	}

	/*
	 * Create source locators for all projects in the workspace location.
	 */
	@Override
	public List<SourceLocator> createSourceLocators(SetupTask task, List<IProject> projects) {
		// One locator covers the whole workspace location, limited to the given projects. The
		// workspace's ".metadata" folder is excluded from it.
		SourceLocator sourceLocator = SourceLocatorProvider.Helper.createSourceLocator("${workspace.location}", null,
				projects);
		sourceLocator.getExcludedPaths().add(".metadata");
		return Collections.singletonList(sourceLocator);
	}

	@Override
	public String getTaskIdPart(SetupTask setupTask) {
		// The id does not depend on the task passed in.
		return TASK_ID;
	}

	@Override
	protected String generateTaskId(SetupTask setupTask) {
		return TASK_ID;
	}
}

package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesProjectSetImportTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksFactory;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.URIishUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.ProjectSetCapability;
import org.eclipse.team.core.ProjectSetSerializationContext;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.core.TeamPlugin;
import org.eclipse.team.internal.ui.TeamCapabilityHelper;
import org.eclipse.ui.PlatformUI;

/**
 * Oomph setup task implementation to import Eclipse projects from Team project references, without creating an intermediate .psf file.<br />
 * 
 *         <!-- begin-user-doc-->
 *         An implementation of the model object '<em><b>Profiles Project Set Import Task</b></em>
 *         '.
 *         <!-- end-user-doc-->
 *         <p>
 *         The following features are implemented:
 *         </p>
 *         <ul>
 *         <li>{@link de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesProjectSetImportTaskImpl#getProjectReferences
 *         <em>Project References</em>}</li>
 *         </ul>
 * @generated
 */
@SuppressWarnings("restriction")
public class ProfilesProjectSetImportTaskImpl extends SetupTaskImpl implements ProfilesProjectSetImportTask {
	/**
	 * The cached value of the '{@link #getProjectReferences() <em>Project References</em>}' containment reference list.
	 * 
	 * @see #getProjectReferences()
	 * @generated
	 */
	protected EList<TeamProjectReference> projectReferences;

	/**
	 * Offset between the runtime feature ID and the static feature ID of the project references.
	 * 
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = ProfilesTasksPackage.Literals.PROFILES_PROJECT_SET_IMPORT_TASK
			.getFeatureID(ProfilesTasksPackage.Literals.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES)
			- ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES;

	protected ProfilesProjectSetImportTaskImpl() {
		super();
	}

	@Override
	public int getProgressMonitorWork() {
		return 50 * getProjectReferences().size();
	}

	@Override
	public boolean isNeeded(SetupTaskContext context) throws Exception {
		if (getProjectReferences().isEmpty()) {
			return false;
		}

		Map<RepositoryProviderType, List<String>> neededReferencesByProvider = new LinkedHashMap<>();
		collectNeededReferencesByProvider(neededReferencesByProvider);

		return !neededReferencesByProvider.isEmpty();
	}

	private List<TeamProjectReference> collectNeededProjectReferences(MultiStatus errors) {
		Set<String> existingProjectReferences = collectExistingProjectReferences(errors);

		final List<TeamProjectReference> neededProjectReferences;
		if (existingProjectReferences.isEmpty()) {
			neededProjectReferences = getProjectReferences();
		} else {
			neededProjectReferences = collectNeededProjectReferences(existingProjectReferences);
		}
		return neededProjectReferences;
	}

	private List<TeamProjectReference> collectNeededProjectReferences(Set<String> existingProjectReferences) {
		List<TeamProjectReference> neededProjectReferences = new ArrayList<>();
		for (TeamProjectReference reference : getProjectReferences()) {
			String key = getReferenceKey(reference);
			if (!existingProjectReferences.contains(key)) {
				neededProjectReferences.add(reference);
			}
		}
		return neededProjectReferences;
	}

	private Set<String> collectExistingProjectReferences(MultiStatus errors) {
		MultiStatus status = new MultiStatus(ProfilesTasksPlugin.INSTANCE.getSymbolicName(), 0, "Team references for some existing projects could not be determined.", null);
		IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		if (allProjects.length == 0) {
			return Collections.emptySet();
		}
		Set<String> existingProjectReferences = new HashSet<>();
		for (IProject project : allProjects) {
			if (!project.exists() || !project.isOpen()) {
				continue;
			}
			try {
				TeamProjectReference reference = getProjectReference(project, false);
				if (reference != null) {
					// Also check the unsanitized version
					String key = getReferenceKey(reference);
					existingProjectReferences.add(key);

					// Add the sanitised version
					String noCredentialsReference = removeCredentials(reference.getProvider(), reference.getReference());
					reference.setReference(noCredentialsReference);
					key = getReferenceKey(reference);
					existingProjectReferences.add(key);
				}
			} catch (CoreException e) {
				status.add(new Status(IStatus.WARNING, ProfilesTasksPlugin.INSTANCE.getSymbolicName(), project.getName(), e));
			}
		}

		if (!status.isOK()) {
			errors.add(status);
		}

		return existingProjectReferences;
	}

	public void perform(SetupTaskContext context) throws Exception {
		IStatus status = importProjectSet(context);
		ProfilesTasksPlugin.INSTANCE.coreException(status);
	}

	protected IStatus importProjectSet(SetupTaskContext context) {
		MultiStatus status = new MultiStatus(ProfilesTasksPlugin.INSTANCE.getSymbolicName(), 0, "The following errors occurred while importing projects. Some projects may not be loaded.",
				null);

		ProjectSetSerializationContext serializationContext = createSerializationContext();

		Map<RepositoryProviderType, List<String>> referencesByProvider = new LinkedHashMap<>();
		IStatus refStatus = collectNeededReferencesByProvider(referencesByProvider);

		if (!refStatus.isOK()) {
			status.merge(refStatus);
		}

		// Set up total work for all children
		SubMonitor progress = SubMonitor.convert(context.getProgressMonitor(true), getProjectReferences().size());
		int totalWork = 0;
		for (List<String> references : referencesByProvider.values()) {
			totalWork += references.size();
		}
		progress.setWorkRemaining(totalWork);

		// Process every RepositoryProviderType
		for (Map.Entry<RepositoryProviderType, List<String>> entry : referencesByProvider.entrySet()) {
			RepositoryProviderType providerType = entry.getKey();
			List<String> references = entry.getValue();
			SubMonitor providerProgress = progress.newChild(references.size());
			TeamCapabilityHelper.getInstance().processRepositoryId(providerType.getID(), PlatformUI.getWorkbench().getActivitySupport());
			ProjectSetCapability serializer = providerType.getProjectSetCapability();
			ProjectSetCapability.ensureBackwardsCompatible(providerType, serializer);

			for (String reference : references) {
				try {
					serializer.addToWorkspace(new String[] { reference }, serializationContext, providerProgress.newChild(1));
				} catch (TeamException e) {
					status.add(e.getStatus());
				} catch (RuntimeException e) {
					status.add(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(),
							MessageFormat.format("Error importing Team reference {0} from provider {1}", reference, providerType.getID()), e));
				}
			}

			providerProgress.done();
		}

		if (!status.isOK()) {
			return status;
		}
		return Status.OK_STATUS;
	}

	private IStatus collectNeededReferencesByProvider(Map<RepositoryProviderType, List<String>> referencesByProvider) {
		MultiStatus errors = new MultiStatus(ProfilesTasksPlugin.INSTANCE.getSymbolicName(), 0, "The following errors occurred while importing projects. Some projects may not be loaded.",
				null);

		List<TeamProjectReference> neededProjectReferences = collectNeededProjectReferences(errors);

		for (TeamProjectReference reference : neededProjectReferences) {
			String providerId = reference.getProvider();
			RepositoryProviderType providerType = getProviderType(providerId);

			if (providerType == null) {
				errors.add(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(), 0,
						NLS.bind("Projects for repository type {0} could not be loaded as the type could not be found.", providerId), null));
				continue;
			}

			if (providerType.getProjectSetCapability() == null) {
				errors.add(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(), 0,
						NLS.bind("Projects for repository type {0} could not be loaded as the type does not support ProjectSet capabilities.", providerId), null));
				continue;
			}

			List<String> references = referencesByProvider.get(providerType);
			if (references == null) {
				references = new ArrayList<>();
				referencesByProvider.put(providerType, references);
			}

			references.add(reference.getReference());
		}

		if (!errors.isOK()) {
			return errors;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Retrieves the {@link TeamProjectReference} for the {@link IProject}.
	 * 
	 * @see #getProjectReference(IProject, boolean)
	 */
	public static TeamProjectReference getProjectReference(IProject project) throws CoreException {
		return getProjectReference(project, true);
	}

	/**
	 * Retrieves the {@link TeamProjectReference} for the {@link IProject}.
	 * This method decouples the representation in oomph that contains the provider and reference separately from the TeamReferenceCapability.
	 * 
	 * @see ProjectSetCapability#asReference(IProject[], ProjectSetSerializationContext, IProgressMonitor)
	 */
	@SuppressWarnings("deprecation")
	public static TeamProjectReference getProjectReference(IProject project, boolean removeCredentials) throws CoreException {
		RepositoryProviderType providerType = getProviderType(project);
		if (providerType == null || providerType.getProjectSetCapability() == null) {
			return null;
		}

		final String[] referenceStrings;
		try {
			referenceStrings = providerType.getProjectSetCapability().asReference(new IProject[] { project }, createSerializationContext(), new NullProgressMonitor());
		} catch (TeamException ex) {
			LogHelper.create(ProfilesProjectSetImportTaskImpl.class).log().debug("Failed to create Team Project Set reference for project ''{0}''", project.getName(), ex);
			return null;
		}
		if (referenceStrings.length == 0) {
			return null;
		}

		// Only the first reference is used
		String referenceString = referenceStrings[0];
		if (removeCredentials) {
			referenceString = removeCredentials(providerType.getID(), referenceString);
		}

		TeamProjectReference reference = ProfilesTasksFactory.eINSTANCE.createTeamProjectReference();
		reference.setProvider(providerType.getID());
		reference.setReference(referenceString);
		return reference;
	}

	private static String removeCredentials(String providerId, String referenceString) {
		if (!referenceString.contains("@")) {
			return referenceString;
		}

		StringBuilder sanitizedReference = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(referenceString, ",;|", true);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			String sanitized = token;
			if (token.contains("@")) {
				try {
					sanitized = URIishUtil.removeCredentials(providerId, token);
				} catch (RuntimeException e) {
					// Keep the token unchanged if it cannot be parsed
				}
			}

			sanitizedReference.append(sanitized);
		}

		return sanitizedReference.toString();
	}

	public static RepositoryProviderType getProviderType(IProject project) {
		if (project.isOpen()) {
			RepositoryProvider provider = RepositoryProvider.getProvider(project);
			if (provider != null) {
				String id = provider.getID();
				RepositoryProviderType providerType = getProviderType(id);
				return providerType;
			}
		}
		return null;
	}

	public static RepositoryProviderType getProviderType(String providerId) {
		RepositoryProviderType providerType = RepositoryProviderType.getProviderType(providerId);
		if (providerType == null) {
			providerType = TeamPlugin.getAliasType(providerId);
		}
		return providerType;
	}

	private static ProjectSetSerializationContext createSerializationContext() {
		return new ProjectSetSerializationContext();
	}

	@Override
	public void consolidate() {
		Map<String, TeamProjectReference> projectReferences = new HashMap<>();
		for (TeamProjectReference reference : getProjectReferences()) {
			projectReferences.put(getReferenceKey(reference), reference);
		}

		if (getProjectReferences().size() > projectReferences.size()) {
			getProjectReferences().retainAll(projectReferences.values());
		}
	}

	private String getReferenceKey(TeamProjectReference reference) {
		return new StringBuilder(String.valueOf(reference.getProvider())).append("|").append(reference.getReference()).toString();
	}

	@Override
	public Object getOverrideToken() {
		return ProfilesProjectSetImportTask.class;
	}

	@Override
	public void overrideFor(SetupTask overriddenSetupTask) {
		super.overrideFor(overriddenSetupTask);
		ProfilesProjectSetImportTask overriddenProjectSetTask = (ProfilesProjectSetImportTask) overriddenSetupTask;
		getProjectReferences().addAll(overriddenProjectSetTask.getProjectReferences());
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProfilesTasksPackage.Literals.PROFILES_PROJECT_SET_IMPORT_TASK;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public EList<TeamProjectReference> getProjectReferences() {
		if (projectReferences == null) {
			projectReferences = new EObjectContainmentEList<TeamProjectReference>(TeamProjectReference.class, this,
					ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES + EOFFSET_CORRECTION);
		}
		return projectReferences;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
			return ((InternalEList<?>) getProjectReferences()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
			return getProjectReferences();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
			getProjectReferences().clear();
			getProjectReferences().addAll((Collection<? extends TeamProjectReference>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
			getProjectReferences().clear();
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
		case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
			return projectReferences != null && !projectReferences.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == ProfilesProjectSetImportTask.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
			case ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES:
				return ProfilesTasksPackage.PROFILES_PROJECT_SET_IMPORT_TASK__PROJECT_REFERENCES + EOFFSET_CORRECTION;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

}

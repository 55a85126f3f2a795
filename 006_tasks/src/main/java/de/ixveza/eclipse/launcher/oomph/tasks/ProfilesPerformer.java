/*
 * Extends the Oomph setup task performer so that the task list is rewritten around construction
 * and around execution. Construction first runs a static pre-pass before the superclass sees the
 * triggered tasks. That pass records requirement keys into a map and swaps plain p2 and
 * eclipse.ini tasks for their profiles variants. A post-pass then runs over the superclass's task
 * list and reads the same map. During perform, a FailTask is appended to the needed tasks, and a
 * wrapping error handler plus the currentTask field let its failure end the run quietly; the list
 * and the handler are restored afterwards. Each stream's setup tasks are topped up with
 * bootstrap-only eclipse.ini options, a network preference copy and preference recorder settings.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.internal.setup.SetupErrorHandler;
import org.eclipse.oomph.internal.setup.SetupPrompter;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.p2.core.P2Util;
import org.eclipse.oomph.p2.core.Profile;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.ResourceCopyTask;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Package;
import org.eclipse.oomph.util.ReflectUtil;

/**
 * Augments the default setup task performer to perform several custom
 * operations:
 * <ul>
 * <li>Recording the requirements we have before the triggered tasks are
 * processed.</li>
 * <li>Replacing p2 and eclipse.ini tasks with their profiles variants.</li>
 * <li>Marking any p2 requirements that were not among the recorded ones as
 * optional.</li>
 * <li>Adding bootstrap tasks for network configuration, release redirection,
 * memory settings and the preference recorder.</li>
 * </ul>
 */
public class ProfilesPerformer extends SetupTaskPerformer {
	/**
	 * Enabling depends only on whether this system property is set; its value is then forwarded
	 * unchanged as the value of the matching -D option in eclipse.ini.
	 */
	public static final String FORCE_NTLM_PROP = "org.eclipse.ecf.provider.filetransfer.httpclient4.options.ForceNTLMProxy";
	/**
	 * When this system property has any non-null value, the product gets a -D option that excludes
	 * the httpclient4 file transfer contributor.
	 */
	public static final String FORCE_JRE_HTTPCLIENT_PROP = "de.ixveza.eclipse.launcher.oomph.options.ForceJREHttpClient";

	/**
	 * Key in the pre-processing map for the set of recorded requirement keys; it is absent when no
	 * p2 task had a named requirement.
	 */
	private static final String ORIGINAL_REQUIREMENTS_KEY = "ORIGINAL_REQUIREMENTS";

	/**
	 * Annotation source that initLauncherName looks up on a task to find launcher details.
	 */
	@Deprecated
	public static final String ECLIPSE_LAUNCHER_ANNOTATION = "EclipseLauncher";
	/**
	 * Used both as a detail key inside that annotation and as a key in the performer's own map.
	 */
	@Deprecated
	public static final String ECLIPSE_LAUNCHER_INI_KEY = "eclipse.ini";
	/**
	 * Has the same two uses as the ini key; getLauncherName falls back to the map value stored
	 * under it.
	 */
	@Deprecated
	public static final String ECLIPSE_LAUNCHER_EXECUTABLE_KEY = "eclipse.executable";

	/**
	 * Caches the superclass launcher name, which is only asked for once a profile is available;
	 * while null, the lookup is retried on each call.
	 */
	private String launcherName;

	/**
	 * The currently running task.
	 */
	private SetupTask currentTask;

	/**
	 * Delegates with an empty map that carries results from pre-processing over to
	 * post-processing.
	 */
	public ProfilesPerformer(URIConverter uriConverter, SetupPrompter prompter,
			Trigger trigger, SetupContext setupContext,
			EList<SetupTask> triggeredSetupTasks) {
		this(uriConverter, prompter, trigger, setupContext,
				triggeredSetupTasks, new HashMap<String, Object>());
	}

	// The private constructor carries the pre-processing results from before
	// the super constructor call over to the post-processing after it.
	private ProfilesPerformer(URIConverter uriConverter, SetupPrompter prompter,
			Trigger trigger, SetupContext setupContext,
			EList<SetupTask> triggeredSetupTasks,
			Map<String, Object> preProcessResults) {
		// preProcess runs inside the argument expression, so it executes before the superclass
		// constructor and therefore has to be static; it rewrites the given list in place and
		// returns that same list.
		super(uriConverter, prompter, trigger, setupContext, preProcess(
				triggeredSetupTasks, preProcessResults));

		// The list is read back from the superclass rather than taken from the argument, so
		// post-processing sees whatever the superclass holds once construction is done.
		EList<SetupTask> newTriggeredSetupTasks = getTriggeredSetupTasks();
		postProcess(trigger, newTriggeredSetupTasks, preProcessResults);
	}

	/**
	 * Go through the tasks being performed and update their requirements so
	 * they're all optional requirements if they weren't required before setup
	 * began
	 * 
	 * @param trigger
	 *            the trigger
	 * @param triggeredSetupTasks
	 *            all the tasks to go through
	 * @param preProcessResults
	 *            the original requirements and any other information from
	 *            pre-processing
	 */
	private void postProcess(Trigger trigger,
			EList<SetupTask> triggeredSetupTasks,
			Map<String, Object> preProcessResults) {
		// A value that is not a collection is treated as missing; with no recorded set, no
		// requirement is made optional below.
		Object option = preProcessResults.get(ORIGINAL_REQUIREMENTS_KEY);
		if ((option != null) && !(option instanceof Collection<?>)) {
			option = null;
		}
		Collection<String> originalRequirements = (Collection<String>) option;

		// Example: if only ns:a was recorded and a task now requires ns:a and ns:b, ns:b becomes
		// optional and ns:a keeps its setting. Unnamed requirements give a null key, which is
		// never in the set, so they also become optional whenever a set exists.
		for (SetupTask setupTask : triggeredSetupTasks) {
			if (setupTask instanceof P2Task) {
				P2Task p2Task = (P2Task) setupTask;
				EList<Requirement> requirements = p2Task.getRequirements();
				for (Requirement requirement : requirements) {
					String requirementKey = requirementKey(requirement);
					boolean isExtraRequirement = (originalRequirements != null)
							&& !originalRequirements.contains(requirementKey);
					if (isExtraRequirement) {
						requirement.setOptional(true);
					}
				}
			} else if (trigger == Trigger.BOOTSTRAP
					&& (setupTask instanceof InstallationTask)) {
				// Under bootstrap, installation tasks that are not p2 tasks may supply launcher
				// details through their annotation.
				initLauncherName(setupTask);
			}

			// Update launcher name from installation or work space scope.
			if (trigger == Trigger.BOOTSTRAP) {
				// Runs once per level, from the task's scope up through its parents;
				// initLauncherName only writes keys that are still empty, so repeated calls keep
				// the first values stored.
				for (Scope scope = setupTask.getScope(); scope != null; scope = scope
						.getParentScope()) {

					initLauncherName(setupTask);
				}
			}
		}
	}

	/**
	 * Order matters here: requirements are recorded from the original p2 tasks before replacement,
	 * and the replacement copies carry the same name, namespace and range, so their keys match
	 * again in postProcess.
	 */
	private static EList<SetupTask> preProcess(
			EList<SetupTask> triggeredSetupTasks,
			Map<String, Object> preProcessOptions) {
		recordRequirements(triggeredSetupTasks, preProcessOptions);
		replaceSetupTasks(triggeredSetupTasks);
		return triggeredSetupTasks;
	}

	/**
	 * Replace p2 tasks and eclipse.ini tasks with the corresponding
	 * ProfilesP2Task and ProfilesEclipseIniTask tasks.
	 * 
	 * @param triggeredSetupTasks
	 *            the setup tasks we were given from the task context
	 */
	private static void replaceSetupTasks(EList<SetupTask> triggeredSetupTasks) {
		// Set up a copier that will create a different type when it is
		// encountered
		final Set<EClass> oldClasses = new HashSet<EClass>();
		// Replacement classes with their supertypes; after copying, any also found in oldClasses
		// are removed, leaving only types the list did not hold before.
		final Set<EClass> newClasses = new HashSet<EClass>();
		// One-element array, so the anonymous copier can report that a replacement happened.
		final boolean[] changed = new boolean[1];
		EcoreUtil.Copier copier = new EcoreUtil.Copier() {
			@Override
			protected EClass getTarget(EClass eClass) {
				// Collects every EClass the copier meets, with all its supertypes; the add check
				// skips re-adding supertypes of a class already seen.
				if (oldClasses.add(eClass)) {
					EList<EClass> eAllSuperTypes = eClass.getEAllSuperTypes();
					oldClasses.addAll(eAllSuperTypes);
				}

				// The comparison is by identity, so only exact P2Task instances are swapped and
				// subclasses such as ProfilesP2Task are copied as they are; this is what lets the
				// recursive call below stop.
				if (SetupP2Package.Literals.P2_TASK == eClass) {
					changed[0] = true;
					if (newClasses
							.add(ProfilesTasksPackage.Literals.PROFILES_P2_TASK)) {
						newClasses
								.addAll(ProfilesTasksPackage.Literals.PROFILES_P2_TASK
										.getEAllSuperTypes());
					}

					return ProfilesTasksPackage.Literals.PROFILES_P2_TASK;
				}

				// Applies the same exact-class swap to eclipse.ini tasks.
				if (SetupPackage.Literals.ECLIPSE_INI_TASK == eClass) {
					changed[0] = true;
					if (newClasses
							.add(ProfilesTasksPackage.Literals.PROFILES_ECLIPSE_INI_TASK)) {
						newClasses
								.addAll(ProfilesTasksPackage.Literals.PROFILES_ECLIPSE_INI_TASK
										.getEAllSuperTypes());
					}

					return ProfilesTasksPackage.Literals.PROFILES_ECLIPSE_INI_TASK;
				}

				// Any other class is copied as itself.
				return super.getTarget(eClass);
			}
		};
		// Save results into a temporary collection
		Collection<SetupTask> result = copier.copyAll(triggeredSetupTasks);
		// When nothing was replaced, the copies are dropped and the caller keeps the original task
		// objects.
		if (changed[0]) {
			// copyAll copies only containment, so this step points references between copied
			// objects at their copies.
			copier.copyReferences();

			// The list is refilled in place because the caller passes this same list on to the
			// superclass constructor.
			triggeredSetupTasks.clear();
			triggeredSetupTasks.addAll(result);
			// Leaves only classes new to the task list, for example ProfilesP2Task itself when the
			// list held plain P2Tasks.
			newClasses.removeAll(oldClasses);

			boolean hasEnablements = false;
			for (EClass eClass : newClasses) {
				// Only setup task types are asked for enablement tasks, which are inserted at the
				// front of the list, ahead of the existing tasks.
				if (SetupPackage.Literals.SETUP_TASK.isSuperTypeOf(eClass)) {
					EList<SetupTask> enablementTasks = createEnablementTasks(
							eClass, false);
					if (enablementTasks != null) {
						triggeredSetupTasks.addAll(0, enablementTasks);
						hasEnablements = true;
					}
				}
			}

			// Enablement tasks may themselves contain plain p2 or eclipse.ini tasks, so the list
			// is processed again. Recursion ends once a pass replaces nothing, or introduces no
			// new type that yields enablement tasks.
			if (hasEnablements) {
				replaceSetupTasks(triggeredSetupTasks);
			}
		}
	}

	private static void recordRequirements(EList<SetupTask> triggeredSetupTasks,
			Map<String, Object> preProcessOptions) {
		// Insertion-ordered set; equal keys from different tasks collapse to one entry.
		Set<String> originalRequirements = new LinkedHashSet<String>();
		for (SetupTask setupTask : triggeredSetupTasks) {
			if (setupTask instanceof P2Task) {
				P2Task p2Task = (P2Task) setupTask;
				EList<Requirement> requirements = p2Task.getRequirements();
				for (Requirement requirement : requirements) {
					String requirementString = requirementKey(requirement);
					if (requirementString != null) {
						originalRequirements.add(requirementString);
					}
				}
			}
		}

		// Nothing is stored when no named requirement exists, which leaves postProcess marking
		// nothing optional.
		if (!originalRequirements.isEmpty()) {
			preProcessOptions.put(ORIGINAL_REQUIREMENTS_KEY,
					originalRequirements);
		}
	}

	/**
	 * Generates a string that represents a particular requirement.
	 * 
	 * @param requirement
	 *            the requirement to save as a string
	 * @return the unique name of the requirement
	 */
	private static String requirementKey(Requirement requirement) {
		// Example: namespace ns and name a with no version range give ns:a, and a range appends /
		// followed by the range text. A null namespace gives :a, and a null name gives null.
		String name = requirement.getName();
		if (name == null) {
			return null;
		} else {
			StringBuffer bldr = new StringBuffer();
			String namespace = requirement.getNamespace();
			if (namespace != null) {
				bldr.append(namespace);
			}

			bldr.append(":").append(name);
			VersionRange versionRange = requirement.getVersionRange();
			if (versionRange != null) {
				bldr.append("/");
				versionRange.toString(bldr);
			}

			String requirementString = bldr.toString();
			return requirementString;
		}
	}

	public Profile getProfile() {
		// Looks in the performer's map under Profile.class, then under IProfile.class. Only
		// outside bootstrap does it fall back to the current p2 agent's current profile, so under
		// bootstrap the result can be null.
		Profile profile = (Profile) get(Profile.class);
		if (profile == null) {
			profile = (Profile) get(IProfile.class);
			if (profile == null && getTrigger() != Trigger.BOOTSTRAP) {
				profile = P2Util.getAgentManager().getCurrentAgent()
						.getCurrentProfile();
			}
		}

		return profile;
	}

	@Override
	public String getLauncherName() {
		// The superclass lookup is only tried when a profile exists. If there is none, or the
		// lookup yields null, the map value under the executable key is returned without being
		// cached, and eclipse is the last default.
		if (launcherName == null) {
			if (getProfile() != null) {
				launcherName = super.getLauncherName();
			}
			if (launcherName == null) {
				String annotatedName = (String) get(ECLIPSE_LAUNCHER_EXECUTABLE_KEY);
				if (annotatedName != null) {
					return annotatedName;
				}
			}
		}

		return launcherName == null ? "eclipse" : launcherName;
	}

	/**
	 * Copies the executable and ini details from the task's launcher annotation into the
	 * performer's map, unless an executable value is already stored. Each value is written only
	 * while its key is empty, so the first task that supplies it wins.
	 */
	public void initLauncherName(SetupTask installationTask) {
		Object eclipseExeValue = get(ECLIPSE_LAUNCHER_EXECUTABLE_KEY);
		if (eclipseExeValue == null) {
			Annotation launcherAnnotation = installationTask
					.getAnnotation(ECLIPSE_LAUNCHER_ANNOTATION);
			if (launcherAnnotation != null) {
				String executable = launcherAnnotation.getDetails().get(
						ECLIPSE_LAUNCHER_EXECUTABLE_KEY);
				if (executable != null
						&& get(ECLIPSE_LAUNCHER_EXECUTABLE_KEY) == null) {

					put(ECLIPSE_LAUNCHER_EXECUTABLE_KEY, executable);
				}

				String ini = launcherAnnotation.getDetails().get(
						ECLIPSE_LAUNCHER_INI_KEY);
				if (ini != null && get(ECLIPSE_LAUNCHER_INI_KEY) == null) {
					put(ECLIPSE_LAUNCHER_INI_KEY, ini);
				}

				eclipseExeValue = ini;
			}
		}
	}

	@Override
	public void task(SetupTask setupTask) {
		// Recorded before delegating, so perform and log can tell when the end task is the one
		// running.
		currentTask = setupTask;
		super.task(setupTask);
	}

	@Override
	public void redirectTriggeredSetupTasks() {
		// The superclass redirection runs first. Then each triggered task gets a redirectStrings
		// pass, with the method looked up by reflection by its name and its single EObject
		// parameter.
		super.redirectTriggeredSetupTasks();
		Method redirectStrings = ReflectUtil.getMethod(this, "redirectStrings",
				new Class<?>[] { EObject.class });

		for (SetupTask setupTask : getTriggeredSetupTasks()) {
			// Apply the inherited redirectStrings reflectively to each task
			ReflectUtil.invokeMethod(redirectStrings, this,
					new Object[] { setupTask });
		}
	}

	@Override
	public void perform(IProgressMonitor progress) throws Exception {
		// Allocates 102 ticks under bootstrap and 101 otherwise: one for computing the needed
		// tasks and 100 for the superclass run.
		SubMonitor monitor = SubMonitor.convert(progress,
				getTrigger() == Trigger.BOOTSTRAP ? 102 : 101);

		EList<SetupTask> neededTasks = initNeededSetupTasks(monitor.newChild(1));

		// Add an end task to the mix
		FailTask endTask = createEndTask();
		// Appended last, so the end task follows every other needed task.
		neededTasks.add(endTask);

		// Installs a handler that fails the end task, and keeps the previous handler so it can be
		// restored in the finally block.
		Object errorHandler = initErrorHandler(endTask);
		try {
			// Cleared so that a value left over from an earlier task cannot match endTask.
			currentTask = null;

			try {
				super.perform(monitor.newChild(100));
			} catch (Exception ex) {
				// If the exception is thrown by the fake task, swallow it.
				// We just use it to end execution of the setup tool.
				if (currentTask != endTask) {
					// Only an exception raised while the end task is current is swallowed;
					// failures from any other task propagate to the caller.
					throw ex;
				}
			}

		} finally {
			currentTask = null;
			// The needed list is fetched again rather than reusing the local reference, then the
			// end task is removed so the performer's list holds only real tasks.
			neededTasks = getNeededTasks();
			neededTasks.remove(endTask);
			resetErrorHandler(errorHandler);
		}
	}

	private void resetErrorHandler(Object errorHandler) {
		// Undoes the Object typing used by initErrorHandler; if there was no previous handler,
		// null is restored.
		setErrorHandler((SetupErrorHandler) errorHandler);
	}

	private Object initErrorHandler(final FailTask endTask) {
		// The previous handler is captured so the wrapper can delegate to it.
		final SetupErrorHandler errorHandler = getErrorHandler();

		SetupErrorHandler wrapper = new SetupErrorHandler() {
			public ErrorStatus handleError(SetupTaskContext context,
					SetupTask setupTask, Object taskDetail, Throwable error)
					throws CoreException {
				// Errors from the end task always report FAIL, whatever the previous handler would
				// decide.
				if (setupTask == endTask) {
					return ErrorStatus.FAIL;
				}

				// Without a previous handler, every error reports FAIL.
				return errorHandler == null ? ErrorStatus.FAIL : errorHandler
						.handleError(context, setupTask, taskDetail, error);
			}
		};

		setErrorHandler(wrapper);
		return errorHandler;
	}

	@Override
	public void log(Throwable t) {
		// Any core exception with an OK status from the end task is ignored
		if (currentTask instanceof FailTask && t instanceof CoreException) {
			CoreException ce = (CoreException) t;
			// An OK-severity CoreException raised while a FailTask is current is dropped; every
			// other throwable goes to the superclass log.
			if (ce.getStatus().getSeverity() == IStatus.OK) {
				return;
			}
		}
		super.log(t);
	}

	private FailTask createEndTask() {
		FailTask endTask = ProfilesTasksFactory.eINSTANCE.createFailTask();
		return endTask;
	}

	@Override
	public EList<SetupTask> getSetupTasks(Stream stream) {
		EList<SetupTask> setupTasks = super.getSetupTasks(stream);
		// Every stream's list gets the additions appended in this order: network, release
		// redirection, memory, preference recorder.
		addBootstrapTasks(setupTasks);
		return setupTasks;
	}

	private void addBootstrapTasks(EList<SetupTask> setupTasks) {
		// Runs before the memory check, and adds only a resource copy and -D options, none of
		// which counts as a heap option there.
		addNetworkConfigurationTasks(setupTasks);
		addOomphReleaseRedirection(setupTasks);
		addMemoryTask(setupTasks);
		addPreferenceRecorderTasks(setupTasks);
	}

	private void addPreferenceRecorderTasks(EList<SetupTask> setupTasks) {
		PreferenceTask enableRecorderTask = null;
		PreferenceTask recorderTargetTask = null;

		// If several tasks share a key, the last one in the list is kept; only the fact that a
		// task exists matters below.
		for (SetupTask setupTask : setupTasks) {
			if (setupTask instanceof PreferenceTask) {
				PreferenceTask preferenceTask = (PreferenceTask) setupTask;
				if ("/instance/org.eclipse.oomph.setup.ui/enable.preference.recorder"
						.equals(preferenceTask.getKey())) {
					enableRecorderTask = preferenceTask;
				} else {
					if ("/instance/org.eclipse.oomph.setup.ui/preference.recorder.target"
							.equals(preferenceTask.getKey())) {
						recorderTargetTask = preferenceTask;
					}
				}
			}
		}

		// Added only when no task sets this key, so an existing value, even false, is left alone.
		if (enableRecorderTask == null) {
			enableRecorderTask = SetupFactory.eINSTANCE
					.createPreferenceTask();
			enableRecorderTask
					.setKey("/instance/org.eclipse.oomph.setup.ui/enable.preference.recorder");
			enableRecorderTask.setValue("true");
			setupTasks.add(enableRecorderTask);
		}

		if (recorderTargetTask == null) {
			recorderTargetTask = SetupFactory.eINSTANCE
					.createPreferenceTask();
			recorderTargetTask
					.setKey("/instance/org.eclipse.oomph.setup.ui/preference.recorder.target");
			// A variable expression that combines workspace.location with
			// SetupContext.WORKSPACE_SETUP_RELATIVE_URI and ends in the #/ fragment.
			recorderTargetTask.setValue("${workspace.location/"
					+ SetupContext.WORKSPACE_SETUP_RELATIVE_URI + "|uri}#/");
			setupTasks.add(recorderTargetTask);
		}
	}

	/**
	 * Adds a default -Xmx eclipse.ini option unless a VM memory option is
	 * already configured.
	 */
	private void addMemoryTask(EList<SetupTask> setupTasks) {
		boolean hasMemTask = false;

		for (SetupTask setupTask : setupTasks) {
			if (!(setupTask instanceof EclipseIniTask)) {
				continue;
			}

			EclipseIniTask iniTask = (EclipseIniTask) setupTask;
			// Only VM options whose text starts with -mx or -Xmx count; for example, an -Xms
			// option does not suppress the default.
			if (iniTask.isVm() && (iniTask.getOption() != null)
					&& (iniTask.getOption().startsWith("-mx")
					|| iniTask.getOption().startsWith("-Xmx"))) {
				hasMemTask = true;
				break;
			}
		}

		if (!hasMemTask) {
			int memSize = 1024;
			// Example: on a 64-bit OS the added option is -Xmx2048m, and on any other bitness
			// -Xmx1024m, each with an empty value.
			if (getOS().getBitness() == 64) {
				// 64-bit systems start with 2048
				memSize = 2048;
			}
			addEclipseIniTask(setupTasks, true, "-Xmx" + memSize + "m", "");
		}
	}

	private void addNetworkConfigurationTasks(EList<SetupTask> setupTasks) {
		// Segments of the network preference file, relative to a configuration folder.
		final String[] networkPreferences = {".settings",
				"org.eclipse.core.net.prefs"};
		final URI sourceLocation = SetupContext.CONFIGURATION_LOCATION_URI
				.appendSegments(networkPreferences);
		// The copy task is added only if the source file exists when the task list is built.
		if (getURIConverter().exists(sourceLocation, null)) {
			// The target is the same relative path under the product configuration location.
			URI targetURI = URI.createFileURI(
					getProductConfigurationLocation().toString())
					.appendSegments(networkPreferences);
			ResourceCopyTask resourceCopyTask = SetupFactory.eINSTANCE
					.createResourceCopyTask();
			resourceCopyTask.setSourceURL(sourceLocation.toString());
			resourceCopyTask.setTargetURL(targetURI.toString());
			setupTasks.add(resourceCopyTask);
		}

		if (isForceNTLM()) {
			// Example: with the property set to true, eclipse.ini gets the option -D plus the
			// property name and =, with the value true.
			addEclipseIniTask(setupTasks, true, "-D" + FORCE_NTLM_PROP + "=",
					System.getProperty(FORCE_NTLM_PROP));
		}
		if (isForceJreHttpClient()) {
			// Added whenever the JRE-client property is set, whether or not the NTLM property is
			// also set.
			addEclipseIniTask(setupTasks, true,
					"-Dorg.eclipse.ecf.provider.filetransfer.excludeContributors=",
					"org.eclipse.ecf.provider.filetransfer.httpclient4");
		}
	}

	private static boolean isForceNTLM() {
		// Any non-null value counts as set.
		if (System.getProperty(FORCE_NTLM_PROP) != null) {
			return true;
		}

		return false;
	}

	private static boolean isForceJreHttpClient() {
		if (System.getProperty(FORCE_JRE_HTTPCLIENT_PROP) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Finds any Oomph properties relating to how Oomph should pull down a new
	 * release version and pipes them through to any subsequent launches.
	 * 
	 * @param setupTasks
	 *            the tasks to add the eclipse.ini tasks to
	 */
	private void addOomphReleaseRedirection(EList<SetupTask> setupTasks) {
		// System properties are copied first and the performer's map is laid over them. A key
		// found in both takes the map's value but keeps the position of the system property.
		Map<Object, Object> properties = new LinkedHashMap<Object, Object>(
				System.getProperties());
		properties.putAll(getMap());
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			// Each matching property becomes one bootstrap-only -D option.
			if (isReleaseRedirectProperty(entry)) {
				addEclipseIniTask(setupTasks, true, "-D" + entry.getKey() + "=",
						(String) entry.getValue());
			}
		}
	}

	/**
	 * Determines whether a property deals with Oomph release redirection.
	 * 
	 * @param entry
	 *            the entry describing the property and its value
	 * @return true if the URL deals with the Oomph release redirection
	 */
	private boolean isReleaseRedirectProperty(Map.Entry<Object, Object> entry) {
		Object key = entry.getKey();
		if (key instanceof String) {
			String keyString = (String) key;
			// Example: a key starting with oomph.redirection.release. whose value contains
			// /oomph-redirect/ matches; a key or value that is not a String never matches.
			if (keyString.startsWith("oomph.redirection.release.")) {
				Object value = entry.getValue();
				if (value instanceof String) {
					String valueString = (String) value;
					if (valueString.contains("/oomph-redirect/")) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private void addEclipseIniTask(EList<SetupTask> result, boolean vm,
			String option, String value) {
		EclipseIniTask task = SetupFactory.eINSTANCE.createEclipseIniTask();
		task.setVm(vm);
		// The option carries the text up to and including any =, and the value is stored
		// separately.
		task.setOption(option);
		task.setValue(value);
		// Excluding the STARTUP and MANUAL triggers leaves these options to bootstrap runs.
		task.setExcludedTriggers(new HashSet<Trigger>(Arrays.asList(
				Trigger.STARTUP, Trigger.MANUAL)));
		result.add(task);
	}
}

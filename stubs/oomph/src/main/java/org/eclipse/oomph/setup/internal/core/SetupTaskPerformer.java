// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.internal.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.internal.setup.SetupErrorHandler;
import org.eclipse.oomph.internal.setup.SetupPrompter;
import org.eclipse.oomph.p2.P2Factory;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.log.ProgressLogMonitor;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Factory;

/**
 * Performs setup tasks for one trigger. The constructor takes the triggered tasks into a list of
 * its own (compounds are replaced by their tasks; disabled tasks and tasks excluded for the
 * trigger are left out), takes
 * the values of the variable tasks and the installation and workspace locations as variables, and
 * applies the URI redirections. {@link #perform(IProgressMonitor)} checks the tasks in ascending
 * priority, performs the needed ones in that order and ends the run at the first failure. Lines
 * go to standard output.
 */
public class SetupTaskPerformer extends AbstractSetupTaskContext {
	private static final String ENABLEMENT = "http://www.eclipse.org/oomph/setup/Enablement";

	private static final String BRANDING = "http://www.eclipse.org/oomph/setup/BrandingInfo";

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}/|]+)([^}|]*)(\\|([^}]*))?\\}");

	private final EList<SetupTask> triggeredSetupTasks;

	private EList<SetupTask> neededSetupTasks;

	private SetupErrorHandler errorHandler;

	private IProgressMonitor monitor;

	public SetupTaskPerformer(URIConverter uriConverter, SetupPrompter prompter, Trigger trigger, SetupContext setupContext, EList<SetupTask> triggeredSetupTasks) {
		super(uriConverter, prompter, trigger, setupContext);
		this.triggeredSetupTasks = new BasicEList<>();
		addTriggeredSetupTasks(triggeredSetupTasks);
		redirectTriggeredSetupTasks();
	}

	private void addTriggeredSetupTasks(EList<SetupTask> setupTasks) {
		for (SetupTask setupTask : setupTasks) {
			if (setupTask.isDisabled() || setupTask.getExcludedTriggers().contains(getTrigger())) {
				continue;
			}

			if (setupTask instanceof CompoundTask) {
				addTriggeredSetupTasks(((CompoundTask)setupTask).getSetupTasks());
				continue;
			}

			triggeredSetupTasks.add(setupTask);
			if (setupTask instanceof VariableTask) {
				VariableTask variableTask = (VariableTask)setupTask;
				getMap().putIfAbsent(variableTask.getName(), variableTask.getValue() != null ? variableTask.getValue() : variableTask.getDefaultValue());
			} else if (setupTask instanceof InstallationTask && ((InstallationTask)setupTask).getLocation() != null) {
				put("installation.location", ((InstallationTask)setupTask).getLocation());
			} else if (setupTask instanceof WorkspaceTask && ((WorkspaceTask)setupTask).getLocation() != null) {
				put("workspace.location", ((WorkspaceTask)setupTask).getLocation());
			}
		}
	}

	public EList<SetupTask> getTriggeredSetupTasks() {
		return triggeredSetupTasks;
	}

	public EList<SetupTask> getNeededTasks() {
		return neededSetupTasks;
	}

	/**
	 * The triggered tasks that apply to the stream (those not restricted to other scopes).
	 */
	public EList<SetupTask> getSetupTasks(Stream stream) {
		EList<SetupTask> setupTasks = new BasicEList<>();
		for (SetupTask setupTask : triggeredSetupTasks) {
			EList<Scope> restrictions = setupTask.getRestrictions();
			if (restrictions.isEmpty() || stream != null && (restrictions.contains(stream) || restrictions.contains(stream.getProject()))) {
				setupTasks.add(setupTask);
			}
		}

		return setupTasks;
	}

	/**
	 * Collects the tasks of the workspace's first stream, fills in their variables and keeps the
	 * needed ones, in ascending priority.
	 */
	public EList<SetupTask> initNeededSetupTasks(IProgressMonitor monitor) throws Exception {
		this.monitor = monitor;
		Stream stream = getWorkspace() == null || getWorkspace().getStreams().isEmpty() ? null : getWorkspace().getStreams().get(0);
		List<SetupTask> setupTasks = new ArrayList<>(getSetupTasks(stream));
		setupTasks.sort(Comparator.comparingInt(SetupTask::getPriority));
		neededSetupTasks = new BasicEList<>();
		for (SetupTask setupTask : setupTasks) {
			expandStrings(setupTask);
			if (setupTask.isNeeded(this)) {
				neededSetupTasks.add(setupTask);
			}
		}

		return neededSetupTasks;
	}

	public void perform(IProgressMonitor monitor) throws Exception {
		this.monitor = monitor;
		if (neededSetupTasks == null) {
			initNeededSetupTasks(monitor);
		}

		SubMonitor progress = SubMonitor.convert(monitor, neededSetupTasks.size());
		for (int i = 0; i < neededSetupTasks.size(); i++) {
			if (isCanceled()) {
				throw new OperationCanceledException();
			}

			SetupTask setupTask = neededSetupTasks.get(i);
			task(setupTask);
			try {
				setupTask.perform(this);
			} catch (Exception ex) {
				// Every answer of the handler fails the run.
				if (errorHandler != null) {
					errorHandler.handleError(this, setupTask, null, ex);
				}

				log(ex);
				throw ex;
			}

			progress.worked(1);
		}
	}

	public void task(SetupTask setupTask) {
		log("Performing " + setupTask.eClass().getName() + (setupTask.getID() == null ? "" : " " + setupTask.getID()));
	}

	public void log(String line, boolean filter, Severity severity) {
		System.out.println(severity == Severity.ERROR || severity == Severity.WARNING ? severity + ": " + line : line);
	}

	public boolean isCanceled() {
		return monitor != null && monitor.isCanceled();
	}

	public IProgressMonitor getProgressMonitor(boolean working) {
		return new ProgressLogMonitor(this);
	}

	public SetupErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(SetupErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Applies the URI converter's redirections to the strings of the triggered tasks.
	 */
	public void redirectTriggeredSetupTasks() {
		for (SetupTask setupTask : triggeredSetupTasks) {
			redirectStrings(setupTask);
		}
	}

	private void redirectStrings(EObject eObject) {
		for (EObject object : allContents(eObject)) {
			for (EAttribute attribute : stringAttributes(object)) {
				String value = (String)object.eGet(attribute);
				if (value != null && value.contains(":/") && getURIConverter() != null) {
					String redirected = getURIConverter().normalize(URI.createURI(value)).toString();
					if (!redirected.equals(value)) {
						object.eSet(attribute, redirected);
					}
				}
			}
		}
	}

	/**
	 * Replaces ${name}, ${name/path} and ${name|uri} by the variable's value (a context variable,
	 * else a system property); unknown variables stay.
	 */
	private void expandStrings(EObject eObject) {
		for (EObject object : allContents(eObject)) {
			for (EAttribute attribute : stringAttributes(object)) {
				String value = (String)object.eGet(attribute);
				String expanded = expand(value);
				if (expanded != null && !expanded.equals(value)) {
					object.eSet(attribute, expanded);
				}
			}
		}
	}

	private String expand(String value) {
		if (value == null) {
			return null;
		}

		StringBuffer result = new StringBuffer();
		Matcher matcher = VARIABLE.matcher(value);
		while (matcher.find()) {
			Object variable = get(matcher.group(1));
			if (variable == null) {
				variable = System.getProperty(matcher.group(1));
			}

			String replacement = matcher.group();
			if (variable != null) {
				replacement = variable + matcher.group(2);
				if ("uri".equals(matcher.group(4))) {
					replacement = URI.createFileURI(replacement).toString();
				}
			}

			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The names of the variables the triggered tasks still refer to.
	 */
	public Set<String> getUnresolvedVariables() {
		Set<String> unresolved = new LinkedHashSet<>();
		for (SetupTask setupTask : triggeredSetupTasks) {
			for (EObject object : allContents(setupTask)) {
				for (EAttribute attribute : stringAttributes(object)) {
					String value = expand((String)object.eGet(attribute));
					for (Matcher matcher = VARIABLE.matcher(value == null ? "" : value); matcher.find();) {
						unresolved.add(matcher.group(1));
					}
				}
			}
		}

		return unresolved;
	}

	private static List<EObject> allContents(EObject eObject) {
		List<EObject> result = new ArrayList<>();
		result.add(eObject);
		for (Iterator<EObject> it = eObject.eAllContents(); it.hasNext();) {
			result.add(it.next());
		}

		return result;
	}

	private static List<EAttribute> stringAttributes(EObject eObject) {
		List<EAttribute> result = new ArrayList<>();
		for (EAttribute attribute : eObject.eClass().getEAllAttributes()) {
			if (attribute.getEType() == EcorePackage.Literals.ESTRING && !attribute.isMany() && attribute.isChangeable() && !attribute.isTransient()) {
				result.add(attribute);
			}
		}

		return result;
	}

	/**
	 * The installation location (of the installation task or the variable) with the relative
	 * product folder; without one, the running product (osgi.install.area); else null.
	 */
	public File getProductLocation() {
		Object location = get("installation.location");
		if (location != null) {
			return new File(location.toString(), getRelativeProductFolder());
		}

		String installArea = System.getProperty("osgi.install.area");
		return installArea == null ? null : new File(installArea.startsWith("file:") ? URI.createURI(installArea).toFileString() : installArea);
	}

	public File getProductConfigurationLocation() {
		File productLocation = getProductLocation();
		return productLocation == null ? null : new File(productLocation, "configuration");
	}

	/**
	 * The installation task's relative product folder, else "eclipse".
	 */
	public String getRelativeProductFolder() {
		for (SetupTask setupTask : triggeredSetupTasks) {
			if (setupTask instanceof InstallationTask && ((InstallationTask)setupTask).getRelativeProductFolder() != null) {
				return ((InstallationTask)setupTask).getRelativeProductFolder();
			}
		}

		return "eclipse";
	}

	/**
	 * The launcher name of the installed product version's branding, else "eclipse".
	 */
	public String getLauncherName() {
		ProductVersion productVersion = getInstallation() == null ? null : getInstallation().getProductVersion();
		for (Scope scope = productVersion; scope != null; scope = scope.getParentScope()) {
			Annotation branding = scope.getAnnotation(BRANDING);
			if (branding != null && branding.getDetails().get("launcherName") != null) {
				return branding.getDetails().get("launcherName");
			}
		}

		return "eclipse";
	}

	/**
	 * True when the product being set up is the one running (osgi.install.area).
	 */
	public boolean isSelfHosting() {
		return get("installation.location") == null && System.getProperty("osgi.install.area") != null;
	}

	/**
	 * The tasks that install the bundles of the class's model, from the Enablement annotation of
	 * the class or its package (repository, installableUnits, variableName); null without one.
	 * With variables, the repository is kept in a variable task named variableName.
	 */
	public static EList<SetupTask> createEnablementTasks(EClass eClass, boolean withVariables) {
		EAnnotation annotation = eClass.getEAnnotation(ENABLEMENT);
		if (annotation == null) {
			annotation = eClass.getEPackage().getEAnnotation(ENABLEMENT);
		}

		String installableUnits = annotation == null ? null : annotation.getDetails().get("installableUnits");
		if (installableUnits == null) {
			return null;
		}

		EList<SetupTask> enablementTasks = new BasicEList<>();
		P2Task p2Task = SetupP2Factory.eINSTANCE.createP2Task();
		for (String installableUnit : installableUnits.trim().split("\\s+")) {
			p2Task.getRequirements().add(P2Factory.eINSTANCE.createRequirement(installableUnit));
		}

		String repository = annotation.getDetails().get("repository");
		String variableName = annotation.getDetails().get("variableName");
		if (repository != null) {
			if (withVariables && variableName != null) {
				VariableTask variableTask = SetupFactory.eINSTANCE.createVariableTask();
				variableTask.setName(variableName);
				variableTask.setValue(repository);
				enablementTasks.add(variableTask);
				repository = "${" + variableName + "}";
			}

			p2Task.getRepositories().add(P2Factory.eINSTANCE.createRepository(repository));
		}

		enablementTasks.add(p2Task);
		return enablementTasks;
	}
}

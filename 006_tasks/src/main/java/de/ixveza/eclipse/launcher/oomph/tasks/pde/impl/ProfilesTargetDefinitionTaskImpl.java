/*
 * Implements an Oomph setup task that makes a PDE target platform the workspace's active target.
 * isNeeded compares the task's handle with the workspace target's handle, normalized by the static
 * getHandle(ITargetHandle); perform resolves the target through findTarget, creates and saves it
 * from the XML definition when a local one is absent, and then loads it. Both methods acquire the
 * target platform service from the plug-in's bundle context and release it in a finally block.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.pde.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesTasksPlugin;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesPDEPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.pde.ProfilesTargetDefinitionTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;
import org.eclipse.oomph.util.ServiceUtil;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.pde.internal.core.target.TargetDefinitionPersistenceHelper;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Target Definition Task</b></em>'. Its
 * features use reflective feature delegation: like the inherited setup task features they are kept in EMF's
 * dynamic settings. <!-- end-user-doc -->
 */
@SuppressWarnings("restriction")
public class ProfilesTargetDefinitionTaskImpl extends SetupTaskImpl implements ProfilesTargetDefinitionTask {
	/**
	 * Marks a local target: such handles are matched by target name, e.g. a local target named Dev
	 * has the handle "local:Dev" whatever its generated memento.
	 */
	private static final String LOCAL_HANDLE_SCHEME = "local:";

	protected ProfilesTargetDefinitionTaskImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesPDEPackage.Literals.PROFILES_TARGET_DEFINITION_TASK;
	}

	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@Override
	public String getHandle() {
		return (String) eGet(ProfilesPDEPackage.Literals.PROFILES_TARGET_DEFINITION_TASK__HANDLE, true);
	}

	@Override
	public void setHandle(String newHandle) {
		eSet(ProfilesPDEPackage.Literals.PROFILES_TARGET_DEFINITION_TASK__HANDLE, newHandle);
	}

	@Override
	public String getDefinition() {
		return (String) eGet(ProfilesPDEPackage.Literals.PROFILES_TARGET_DEFINITION_TASK__DEFINITION, true);
	}

	@Override
	public void setDefinition(String newDefinition) {
		eSet(ProfilesPDEPackage.Literals.PROFILES_TARGET_DEFINITION_TASK__DEFINITION, newDefinition);
	}

	/**
	 * Needed when the workspace's active target is another one. The installer (bootstrap) has no
	 * workspace and so no target platform.
	 */
	@Override
	public boolean isNeeded(SetupTaskContext context) throws Exception {
		// Checked before the service is acquired, so the bootstrap case never reaches PDE.
		if (context.getTrigger() == Trigger.BOOTSTRAP) {
			return false;
		}

		ITargetPlatformService service = ServiceUtil.getService(ProfilesTasksPlugin.INSTANCE.getBundleContext(), ITargetPlatformService.class);
		try {
			ITargetHandle workspaceHandle = service.getWorkspaceTargetHandle();
			// Example: task handle "local:Dev" and a workspace target with a local memento whose
			// definition is named Dev give equal strings, so the task is not needed; no workspace
			// target at all makes it needed.
			return workspaceHandle == null || !getHandle().equals(getHandle(workspaceHandle));
		} finally {
			// Runs on both return and exception, so each acquisition is matched by exactly one
			// release.
			ServiceUtil.ungetService(ProfilesTasksPlugin.INSTANCE.getBundleContext(), service);
		}
	}

	/**
	 * Activates the target the handle names. A "local:" target that does not exist yet is created
	 * from the definition and saved first.
	 */
	@Override
	public void perform(SetupTaskContext context) throws Exception {
		ITargetPlatformService service = ServiceUtil.getService(ProfilesTasksPlugin.INSTANCE.getBundleContext(), ITargetPlatformService.class);
		try {
			IProgressMonitor monitor = context.getProgressMonitor(true);
			// Null only for a local handle with no matching target; non-local handles resolve
			// straight through the service.
			ITargetDefinition target = findTarget(service, monitor);
			if (target == null) {
				// A missing local target cannot be created without a definition, so the task fails
				// with an error status naming the handle.
				if (getDefinition() == null) {
					throw new CoreException(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(), "No target definition for " + getHandle()));
				}

				target = service.newTarget();
				TargetDefinitionPersistenceHelper.initFromXML(target, new ByteArrayInputStream(getDefinition().getBytes(StandardCharsets.UTF_8)));
				// Saved before loading so that later runs find it; the name inside the XML has to
				// equal the handle after "local:", or findTarget and isNeeded will not match it
				// next time.
				service.saveTargetDefinition(target);
				context.log("Created target definition " + target.getName());
			}

			context.log("Activating target platform " + target.getName());
			IStatus status = new LoadTargetDefinitionJob(target).runInWorkspace(monitor);
			// IStatus.CANCEL (8) is above ERROR (4), so a cancelled load also throws; OK, INFO and
			// WARNING pass.
			if (status.getSeverity() >= IStatus.ERROR) {
				throw new CoreException(status);
			}
		} finally {
			ServiceUtil.ungetService(ProfilesTasksPlugin.INSTANCE.getBundleContext(), service);
		}
	}

	/**
	 * A handle without the "local:" prefix is passed to service.getTarget as a memento; a local
	 * handle means scanning all targets and comparing normalized handles.
	 */
	private ITargetDefinition findTarget(ITargetPlatformService service, IProgressMonitor monitor) throws CoreException {
		String handle = getHandle();
		if (!handle.startsWith(LOCAL_HANDLE_SCHEME)) {
			return service.getTarget(handle).getTargetDefinition();
		}

		for (ITargetHandle targetHandle : service.getTargets(monitor)) {
			// Only local mementos are candidates, and the first whose target name matches wins, so
			// of two local targets sharing a name the one the service lists first is used.
			if (targetHandle.getMemento().startsWith(LOCAL_HANDLE_SCHEME) && handle.equals(getHandle(targetHandle))) {
				return targetHandle.getTargetDefinition();
			}
		}

		return null;
	}

	/**
	 * The handle as the target platform builder records it: the memento, with a local target named
	 * "local:" plus its name instead of its generated ID.
	 */
	private static String getHandle(ITargetHandle targetHandle) throws CoreException {
		String memento = targetHandle.getMemento();
		// Reading the name loads the target definition, which can throw CoreException; non-local
		// mementos are returned unchanged.
		return memento.startsWith(LOCAL_HANDLE_SCHEME) ? LOCAL_HANDLE_SCHEME + targetHandle.getTargetDefinition().getName() : memento;
	}

	@Override
	public String toString() {
		// Attribute values are not read from a proxy, so only the base description is printed.
		if (eIsProxy())
			return super.toString();

		return super.toString() + " (handle: " + getHandle() + ')';
	}
} //ProfilesTargetDefinitionTaskImpl

package de.ixveza.eclipse.launcher.oomph.tasks.wst.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesTasksPlugin;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ProfilesWSTPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.Server;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerRuntime;
import de.ixveza.eclipse.launcher.oomph.tasks.wst.ServerTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>ServerTask</b></em>'. Its features use
 * reflective feature delegation: they are kept in EMF's dynamic settings. <!-- end-user-doc -->
 */
public class ServerTaskImpl extends SetupTaskImpl implements ServerTask {
	protected ServerTaskImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ProfilesWSTPackage.Literals.SERVER_TASK;
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<ServerRuntime> getRuntimes() {
		return (EList<ServerRuntime>) eGet(eClass().getEStructuralFeature("runtimes"), true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public EList<Server> getServers() {
		return (EList<Server>) eGet(eClass().getEStructuralFeature("servers"), true);
	}

	@Override
	public ServerRuntime getRuntime(String runtimeId) {
		for (ServerRuntime runtime : getRuntimes()) {
			if (runtimeId.equals(runtime.getRuntimeId())) {
				return runtime;
			}
		}

		return null;
	}

	/**
	 * Needed in the IDE when there are runtimes or servers to set up; the installer (bootstrap) has
	 * no server view.
	 */
	@Override
	public boolean isNeeded(SetupTaskContext context) throws Exception {
		return context.getTrigger() != Trigger.BOOTSTRAP && !(getRuntimes().isEmpty() && getServers().isEmpty());
	}

	/**
	 * Creating runtimes and servers needs the Web Tools server core (org.eclipse.wst.server.core),
	 * which is not part of this product, so the task fails with that reason.
	 */
	@Override
	public void perform(SetupTaskContext context) throws Exception {
		throw new CoreException(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(),
				"Setting up servers needs the Web Tools server core (org.eclipse.wst.server.core), which is not installed"));
	}
} //ServerTaskImpl

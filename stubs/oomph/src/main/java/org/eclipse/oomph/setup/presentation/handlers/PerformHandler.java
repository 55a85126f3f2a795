// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.presentation.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;

/**
 * "Perform Setup Tasks": performs the manual tasks of the running IDE's setup (the installed
 * product version, the workspace's streams, the installation, the workspace and the user, each
 * with the scopes above it), one run at a time.
 */
public class PerformHandler extends AbstractHandler {
	private static boolean performing;

	@Override
	public boolean isEnabled() {
		return !performing;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		performing = true;
		try {
			ResourceSet resourceSet = SetupCoreUtil.createResourceSet();
			SetupContext context = SetupContext.create(resourceSet);
			List<Scope> scopes = new ArrayList<>();
			addScopes(scopes, context.getInstallation().getProductVersion());
			for (Stream stream : context.getWorkspace().getStreams()) {
				addScopes(scopes, stream);
			}

			scopes.add(context.getInstallation());
			scopes.add(context.getWorkspace());
			scopes.add(context.getUser());
			EList<SetupTask> setupTasks = new BasicEList<>();
			scopes.forEach(scope -> setupTasks.addAll(scope.getSetupTasks()));
			new SetupTaskPerformer(resourceSet.getURIConverter(), null, Trigger.MANUAL, context, setupTasks).perform(new NullProgressMonitor());
			return null;
		} catch (Exception ex) {
			throw new ExecutionException("Performing the setup tasks failed", ex);
		} finally {
			performing = false;
		}
	}

	private static void addScopes(List<Scope> scopes, Scope scope) {
		if (scope != null) {
			addScopes(scopes, scope.getParentScope());
			scopes.add(scope);
		}
	}
}

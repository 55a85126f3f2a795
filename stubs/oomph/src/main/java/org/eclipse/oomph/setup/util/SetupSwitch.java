// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.EclipseIniTask;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.User;
import org.eclipse.oomph.setup.VariableTask;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.WorkspaceTask;

/**
 * Calls the case of the object's own setup class first, then the more general ones, until one
 * answers non-null; then defaultCase.
 */
public class SetupSwitch<T> extends Switch<T> {
	@Override
	protected boolean isSwitchFor(EPackage ePackage) {
		return ePackage == SetupPackage.eINSTANCE;
	}

	/**
	 * Ignores classifierID and tests the object's Java type against nine interfaces, stopping at
	 * the first match. The EMF-generated Oomph switch instead dispatches on the ID and also calls
	 * the scope and model element supertype cases. Here those cases do not exist, and setup
	 * classes outside the nine, such as a Stream, go straight to defaultCase.
	 */
	@Override
	protected T doSwitch(int classifierID, EObject eObject) {
		T result = null;
		if (eObject instanceof CompoundTask) {
			result = caseCompoundTask((CompoundTask)eObject);
		} else if (eObject instanceof EclipseIniTask) {
			result = caseEclipseIniTask((EclipseIniTask)eObject);
		} else if (eObject instanceof PreferenceTask) {
			result = casePreferenceTask((PreferenceTask)eObject);
		} else if (eObject instanceof VariableTask) {
			result = caseVariableTask((VariableTask)eObject);
		} else if (eObject instanceof InstallationTask) {
			result = caseInstallationTask((InstallationTask)eObject);
		} else if (eObject instanceof WorkspaceTask) {
			result = caseWorkspaceTask((WorkspaceTask)eObject);
		} else if (eObject instanceof Installation) {
			result = caseInstallation((Installation)eObject);
		} else if (eObject instanceof Workspace) {
			result = caseWorkspace((Workspace)eObject);
		} else if (eObject instanceof User) {
			result = caseUser((User)eObject);
		}

		if (result == null && eObject instanceof SetupTask) {
			result = caseSetupTask((SetupTask)eObject);
		}

		return result == null ? defaultCase(eObject) : result;
	}

	public T caseSetupTask(SetupTask object) {
		return null;
	}

	public T caseCompoundTask(CompoundTask object) {
		return null;
	}

	public T caseEclipseIniTask(EclipseIniTask object) {
		return null;
	}

	public T casePreferenceTask(PreferenceTask object) {
		return null;
	}

	public T caseVariableTask(VariableTask object) {
		return null;
	}

	public T caseInstallationTask(InstallationTask object) {
		return null;
	}

	public T caseWorkspaceTask(WorkspaceTask object) {
		return null;
	}

	public T caseInstallation(Installation object) {
		return null;
	}

	public T caseWorkspace(Workspace object) {
		return null;
	}

	public T caseUser(User object) {
		return null;
	}
}

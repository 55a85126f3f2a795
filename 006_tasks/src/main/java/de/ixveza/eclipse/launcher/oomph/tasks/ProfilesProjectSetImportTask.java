package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.SetupTask;

/**
 * Setup task that holds a containment list of team project references.
 */
public interface ProfilesProjectSetImportTask extends SetupTask {
	/**
	 * Returns the value of the '<em><b>Project References</b></em>' containment
	 * reference list. The list contents are of type
	 * {@link de.ixveza.eclipse.launcher.oomph.tasks.TeamProjectReference}.
	 */
	EList<TeamProjectReference> getProjectReferences();
}

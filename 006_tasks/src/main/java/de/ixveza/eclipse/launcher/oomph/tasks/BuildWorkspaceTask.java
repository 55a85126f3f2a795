/*
 * Declares a setup task model type with flags for refreshing before or after a build, cleaning, or
 * only refreshing, plus the list of setup tasks that trigger it.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.SetupTask;

public interface BuildWorkspaceTask extends SetupTask {
	boolean isRefreshBeforeBuild();

	void setRefreshBeforeBuild(boolean refreshBeforeBuild);

	boolean isRefreshAfterBuild();

	void setRefreshAfterBuild(boolean refreshAfterBuild);

	boolean isClean();

	void setClean(boolean clean);

	boolean isRefreshOnly();

	void setRefreshOnly(boolean refreshOnly);

	EList<SetupTask> getTriggeredBy();
}

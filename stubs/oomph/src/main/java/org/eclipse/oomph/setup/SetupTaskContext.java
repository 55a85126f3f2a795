// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.oomph.setup.log.ProgressLog;
import org.eclipse.oomph.util.OS;

/**
 * What a task sees while it is checked and performed: the trigger, the scopes, the product's
 * location and a map of variables and services.
 */
public interface SetupTaskContext extends ProgressLog {
	Trigger getTrigger();

	Installation getInstallation();

	Workspace getWorkspace();

	User getUser();

	Object get(Object key);

	Object put(Object key, Object value);

	File getProductLocation();

	String getLauncherName();

	boolean isSelfHosting();

	boolean isOffline();

	boolean isMirrors();

	OS getOS();

	IProgressMonitor getProgressMonitor(boolean working);
}

package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.SetupTask;

/**
 * Sets up the server runtimes and servers of the Web Tools server view.
 */
public interface ServerTask extends SetupTask {
	EList<ServerRuntime> getRuntimes();

	EList<Server> getServers();

	/**
	 * The runtime whose runtimeId is the given one, or null.
	 */
	ServerRuntime getRuntime(String runtimeId);
}

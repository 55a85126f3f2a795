package de.ixveza.eclipse.launcher.che;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.che.install.CheProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.install.impl.DockerNativeProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.install.impl.VirtualBoxVagrantProvisioningStrategy;
import de.ixveza.eclipse.launcher.che.server.CheServer;
import de.ixveza.eclipse.launcher.utils.NullProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

/**
 * This class is used to communicate with the {@link CheServer}.
 */
public class CheManagement {

	/**
	 * Built lazily on first detection. Its order sets priority: Docker native is tried before
	 * VirtualBox/Vagrant.
	 */
	private List<CheProvisioningStrategy> allProvisioningStrategy;

	/**
	 * This future is resolved with the detected provisioning strategy once it
	 * has been run. Callers must use {@link FutureTask#get()} to load the
	 * strategy, before using it.
	 */
	private final FutureTask<CheProvisioningStrategy> provisioningStrategyFuture = new FutureTask<>(
			new Callable<CheProvisioningStrategy>() {

				@Override
				public CheProvisioningStrategy call() throws Exception {
					return detectProvisioningStrategy();
				}
			});

	/**
	 * Current provisioning strategy. This strategy is never <code>null</code>
	 * unless no strategy is applicable. As soon as {@link FutureTask#get()} has
	 * been invoked on
	 * {@link #provisioningStrategyFuture}, accessing this strategy is
	 * considered safe. Any other use, like invoking
	 * {@link #getProvisioningStrategy()}, demands
	 * waiting for the detection to complete.
	 */
	private CheProvisioningStrategy provisioningStrategy;
	private ApplicationInterface application;

	private CheServer server;

	public CheManagement(ApplicationInterface application) {
		this.application = application;
	}

	/**
	 * Blocks until detection has finished. Returns null when no strategy applies or detection
	 * threw; the error is then logged.
	 */
	public CheProvisioningStrategy getProvisioningStrategy() {
		if (provisioningStrategy == null) {
			try {
				provisioningStrategy = provisioningStrategyFuture.get();
			} catch (Exception e) {
				application.log(Level.SEVERE, "An error occured while detecting the Che provisioning strategy", e);
			}
		}
		return provisioningStrategy;
	}

	/**
	 * Returns a prepared task. The task, if not cancelled, should be executed
	 * before any other interaction with {@link FutureTask#get()}.
	 */
	public FutureTask<?> prepareTask() {
		return provisioningStrategyFuture;
	}

	public CheServer getServer() {
		if (server == null) {
			server = new CheServer(application);
		}
		return server;
	}

	/**
	 * Returns the first strategy whose applicability check passes, or null when none does.
	 */
	private CheProvisioningStrategy detectProvisioningStrategy() {
		application.log(Level.INFO, "Detecting applicable {0}...", CheProvisioningStrategy.class.getSimpleName());
		for (CheProvisioningStrategy strategy : getAllProvisioningStrategies()) {
			application.log(Level.FINER, "Checking {0}", strategy.getClass().getSimpleName());
			// A NullProgressMonitor is used because detection reports no progress to the user.
			if (strategy.isApplicable(new NullProgressMonitor())) {
				application.log(Level.FINER, "Found applicable {0}: {1}", CheProvisioningStrategy.class.getSimpleName(),
						strategy.getClass().getSimpleName());
				return strategy;
			}
		}
		application.log(Level.WARNING, "No applicable {0} has been found!",
				CheProvisioningStrategy.class.getSimpleName());
		return null;
	}

	private List<CheProvisioningStrategy> getAllProvisioningStrategies() {
		if (allProvisioningStrategy == null) {
			allProvisioningStrategy = new ArrayList<>();
			allProvisioningStrategy.add(new DockerNativeProvisioningStrategy(application));
			allProvisioningStrategy.add(new VirtualBoxVagrantProvisioningStrategy(application));
		}
		return allProvisioningStrategy;
	}

}

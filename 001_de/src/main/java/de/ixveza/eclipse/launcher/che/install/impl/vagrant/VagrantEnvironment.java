package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.events.CheSetupErrorEvent;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.util.List;

/**
 * Context object holding the vagrant tools and the discovered machines, boxes
 * and plugins.
 *
 */
public class VagrantEnvironment {

	private final ApplicationInterface application;

	private final Vagrant vagrant;

	private final VBoxManage vboxManage;

	private final File vagrantProfileDir;

	private final File workspaceDataDir;

	/**
	 * machines, boxes and plugins stay null until their setters are called, and the getters return
	 * the stored lists as given.
	 */
	private List<Machine> machines;

	private List<String> boxes;

	private List<String> plugins;

	public VagrantEnvironment(ApplicationInterface application,
			Vagrant vagrant, VBoxManage vboxManage, File vagrantProfileDir,
			File workspaceDataDir) {
		this.application = application;
		this.vagrant = vagrant;
		this.vboxManage = vboxManage;
		this.vagrantProfileDir = vagrantProfileDir;
		this.workspaceDataDir = workspaceDataDir;
	}

	/**
	 * @return the application
	 */
	public ApplicationInterface getApplication() {
		return application;
	}

	/**
	 * @return the vagrant
	 */
	public Vagrant getVagrant() {
		return vagrant;
	}

	/**
	 * @return the vboxManage
	 */
	public VBoxManage getVboxManage() {
		return vboxManage;
	}

	/**
	 * @return the vagrantProfileDir
	 */
	public File getVagrantProfileDir() {
		return vagrantProfileDir;
	}

	/**
	 * @return the workspaceDataDir
	 */
	public File getWorkspaceDataDir() {
		return workspaceDataDir;
	}

	/**
	 * @return the machines
	 */
	public List<Machine> getMachines() {
		return machines;
	}

	/**
	 * @param machines
	 *            the machines to set
	 */
	public void setMachines(List<Machine> machines) {
		this.machines = machines;
	}

	/**
	 * @return the boxes
	 */
	public List<String> getBoxes() {
		return boxes;
	}

	/**
	 * @param boxes
	 *            the boxes to set
	 */
	public void setBoxes(List<String> boxes) {
		this.boxes = boxes;
	}

	/**
	 * @return the plugins
	 */
	public List<String> getPlugins() {
		return plugins;
	}

	/**
	 * @param plugins
	 *            the plugins to set
	 */
	public void setPlugins(List<String> plugins) {
		this.plugins = plugins;
	}

	/**
	 * Fetches the vagrant machine for che.
	 * 
	 * @return <code>null</code> if no machine was found. 
	 */
	public Machine getCheMachine() {
		// setMachines must have been called first, since a null list throws NullPointerException.
		// Locations are compared with File.equals, so both paths must be spelled the same way; the
		// first match wins.
		for (Machine machine : getMachines()) {
			if (vagrantProfileDir.equals(machine.getLocation())) {
				return machine;
			}
		}
		return null;
	}
	
	public void showMessage(MessageType messageType, String message, Object... parameters) {
		// The message and its parameters are passed to the application unchanged.
		application.displayMessage(messageType, message, parameters);
	}
	
	public void postEvent(CheSetupErrorEvent cheSetupErrorEvent) {
		EventBus eventBus = application.getEventBus();
		// Without an event bus the event is dropped and no error is raised.
		if (eventBus != null) {
			eventBus.post(cheSetupErrorEvent);
		}
    }
	
}

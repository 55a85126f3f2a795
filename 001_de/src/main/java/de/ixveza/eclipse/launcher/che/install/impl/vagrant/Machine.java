package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import java.io.File;

/**
 * Data holder for one vagrant machine as listed by "vagrant global-status".
 */
public class Machine {

	/**
	 * Machine states as vagrant prints them for the virtualbox provider.
	 */
	public static enum MachineStatus {

		NOT_CREATED("not created"),
		RUNNING("running"),
		POWEROFF("poweroff"),
		SAVED("saved"),
		ABORTED("aborted");

		private final String label;

		private MachineStatus(String label) {
			this.label = label;
		}

		/**
		 * Ignores case and treats '_' like a space, so "not_created" and "Not Created" both give
		 * NOT_CREATED. Null or an unknown state gives null.
		 */
		public static MachineStatus match(String status) {
			if (status == null) {
				return null;
			}
			String normalized = status.trim().replace('_', ' ');
			for (MachineStatus machineStatus : values()) {
				if (machineStatus.label.equalsIgnoreCase(normalized)) {
					return machineStatus;
				}
			}
			return null;
		}

	}

	private String id;
	private String name;
	private String provider;
	private MachineStatus status;
	private File location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public MachineStatus getStatus() {
		return status;
	}

	public void setStatus(MachineStatus status) {
		this.status = status;
	}

	/**
	 * @return the vagrant directory of the machine
	 */
	public File getLocation() {
		return location;
	}

	public void setLocation(File location) {
		this.location = location;
	}

}

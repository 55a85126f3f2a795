package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

import java.util.Map;

/**
 * Data holder for one VirtualBox machine. The properties are only filled by "showvminfo".
 */
public class VirtualBoxVM {

	private String name;
	private String uuid;
	private Map<String, Object> properties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Null until setProperties is called.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

}

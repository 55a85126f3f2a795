package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

/**
 * Data holder for one DHCP server as listed by "VBoxManage list dhcpservers". The listing sets
 * the values through these setters by reflection, matching "set" plus the printed key while
 * ignoring case, so each printed key needs a setter.
 */
public class VirtualBoxDhcpServer {

	private String networkName;
	private String ip;
	private String networkMask;
	private String lowerIPAddress;
	private String upperIPAddress;
	private boolean enabled;

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(String networkMask) {
		this.networkMask = networkMask;
	}

	public String getLowerIPAddress() {
		return lowerIPAddress;
	}

	public void setLowerIPAddress(String lowerIPAddress) {
		this.lowerIPAddress = lowerIPAddress;
	}

	public void setUpperIPAddress(String upperIPAddress) {
		this.upperIPAddress = upperIPAddress;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}

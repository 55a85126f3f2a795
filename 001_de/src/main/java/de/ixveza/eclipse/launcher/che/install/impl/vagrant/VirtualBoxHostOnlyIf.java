package de.ixveza.eclipse.launcher.che.install.impl.vagrant;

/**
 * Data holder for one host-only network interface as listed by "VBoxManage list hostonlyifs".
 * The listing sets the values through these setters by reflection, matching "set" plus the
 * printed key while ignoring case, so each printed key needs a setter.
 */
public class VirtualBoxHostOnlyIf {

	private String name;
	private String guid;
	private String dhcp;
	private String ipAddress;
	private String networkMask;
	private String ipv6Address;
	private Integer ipv6NetworkMaskPrefixLength;
	private String hardwareAddress;
	private String mediumType;
	private String status;
	private String vboxNetworkName;

	public void setName(String name) {
		this.name = name;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setDhcp(String dhcp) {
		this.dhcp = dhcp;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(String networkMask) {
		this.networkMask = networkMask;
	}

	public void setIpv6Address(String ipv6Address) {
		this.ipv6Address = ipv6Address;
	}

	public void setIpv6NetworkMaskPrefixLength(Integer ipv6NetworkMaskPrefixLength) {
		this.ipv6NetworkMaskPrefixLength = ipv6NetworkMaskPrefixLength;
	}

	public void setHardwareAddress(String hardwareAddress) {
		this.hardwareAddress = hardwareAddress;
	}

	public void setMediumType(String mediumType) {
		this.mediumType = mediumType;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the name of the VirtualBox network, e.g. "HostInterfaceNetworking-vboxnet0"; a DHCP
	 *         server serves this interface when its network name is the same.
	 */
	public String getVboxNetworkName() {
		return vboxNetworkName;
	}

	public void setVboxNetworkName(String vboxNetworkName) {
		this.vboxNetworkName = vboxNetworkName;
	}

}

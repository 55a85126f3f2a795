/*
 * Holds one container as reported by docker, together with parsers for its status text.
 * ContainerStatus maps a status word to a constant, ignoring case. ContainerStatusInfo splits text
 * such as "Exited (0) 2 hours ago" into status, exit code and elapsed text, and falls back to the
 * first word alone when that shape does not match. PortMapping records a container port, protocol
 * and host binding. The names, labels and ports collections are created on first access, and
 * getReference picks the id or the first name for use in commands.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerContainer {

	public static enum ContainerStatus {

		CREATED("created"),
		RESTARTING("restarting"),
		/**
		 * Only UP has two values: parse matches "up", while filterLabel() returns "running".
		 */
		UP("up", "running"),
		PAUSED("paused"),
		EXITED("exited"),
		DEAD("dead");

		private final String label;
		private final String filterLabel;

		private ContainerStatus(String label) {
			this.label = label;
			this.filterLabel = label;
		}

		private ContainerStatus(String label, String filterLabel) {
			this.label = label;
			this.filterLabel = filterLabel;
		}

		public String label() {
			return label;
		}

		public String filterLabel() {
			return filterLabel;
		}

		/**
		 * Compares against label only, so "running" is not accepted here. Null gives null, and any
		 * other unknown word throws IllegalArgumentException.
		 */
		public static ContainerStatus parse(String status) {
			if (status == null) {
				return null;
			}
			for (ContainerStatus containerStatus : values()) {
				if (containerStatus.label.equalsIgnoreCase(status)) {
					return containerStatus;
				}
			}
			throw new IllegalArgumentException("Unknown container status: " + status);
		}

	}

	public static class ContainerStatusInfo {

		/**
		 * Groups: the status word, the digits in parentheses, and everything after them.
		 */
		private static final Pattern STATUS_PATTERN = Pattern.compile("(\\w+)\\s*\\((\\d+)\\)\\s*(.*)");

		/**
		 * Stays 0 and since stays null when the fallback path in parse is taken.
		 */
		private int code;
		private String since;
		private ContainerStatus status;

		/**
		 * Example: "Exited (0) 2 hours ago" gives EXITED, code 0 and since "2 hours ago". "Up 5
		 * minutes" does not match the pattern and goes to the fallback.
		 */
		public static ContainerStatusInfo parse(String status) {
			Matcher matcher = STATUS_PATTERN.matcher(status);
			try {
				if (matcher.matches()) {
					ContainerStatusInfo info = new ContainerStatusInfo();
					info.setStatus(ContainerStatus.parse(matcher.group(1)));
					info.setCode(Integer.parseInt(matcher.group(2)));
					info.setSince(matcher.group(3));
					return info;
				}
			} catch (Exception ex) {
				LogManager.get().log(Level.FINE, "Error parsing container status \"{0}\"", status, ex);
			}

			// Splits on whitespace and keeps the first word: "Up 5 minutes" gives UP. An unknown
			// first word still makes ContainerStatus.parse throw, this time out of the method.
			String[] parts = status.split("\\s");
			ContainerStatus containerStatus = ContainerStatus.parse(parts[0]);
			ContainerStatusInfo info = new ContainerStatusInfo();
			info.setStatus(containerStatus);
			return info;
		}

		/**
		 * @return the code
		 */
		public int getCode() {
			return code;
		}

		/**
		 * @param code
		 *            the code to set
		 */
		public void setCode(int code) {
			this.code = code;
		}

		/**
		 * @return the since
		 */
		public String getSince() {
			return since;
		}

		/**
		 * @param since
		 *            the since to set
		 */
		public void setSince(String since) {
			this.since = since;
		}

		/**
		 * @return the status
		 */
		public ContainerStatus getStatus() {
			return status;
		}

		/**
		 * @param status
		 *            the status to set
		 */
		public void setStatus(ContainerStatus status) {
			this.status = status;
		}

	}

	public static class PortMapping {

		public static enum NetworkProtocol {
			TCP, UDP;
		}

		private int containerPort;

		private NetworkProtocol protocol;

		/**
		 * Host address and port the container port is published on.
		 */
		private InetSocketAddress hostBinding;

		/**
		 * @return the containerPort
		 */
		public int getContainerPort() {
			return containerPort;
		}

		/**
		 * @param containerPort
		 *            the containerPort to set
		 */
		public void setContainerPort(int containerPort) {
			this.containerPort = containerPort;
		}

		/**
		 * @return the protocol
		 */
		public NetworkProtocol getProtocol() {
			return protocol;
		}

		/**
		 * @param protocol
		 *            the protocol to set
		 */
		public void setProtocol(NetworkProtocol protocol) {
			this.protocol = protocol;
		}

		/**
		 * @return the hostBinding
		 */
		public InetSocketAddress getHostBinding() {
			return hostBinding;
		}

		/**
		 * @param hostBinding
		 *            the hostBinding to set
		 */
		public void setHostBinding(InetSocketAddress hostBinding) {
			this.hostBinding = hostBinding;
		}

	}

	private String id;
	private String image;
	private ContainerStatusInfo status;
	private long size;
	private List<String> names;
	private Map<String, String> labels;
	private Date created;
	private long runningFor;
	private List<PortMapping> ports;
	private String command;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return the status
	 */
	public ContainerStatusInfo getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(ContainerStatusInfo status) {
		this.status = status;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the created
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param createdAt
	 *            the created to set
	 */
	public void setCreated(Date createdAt) {
		this.created = createdAt;
	}

	public long getRunningFor() {
		return runningFor;
	}

	public void setRunningFor(long runningFor) {
		this.runningFor = runningFor;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Never returns null. The list returned is the stored one, so callers add names by changing it
	 * in place; the same holds for getLabels and getPorts.
	 */
	public List<String> getNames() {
		if (names == null) {
			names = new ArrayList<>();
		}
		return names;
	}

	/**
	 * A LinkedHashMap keeps labels in the order they were added.
	 */
	public Map<String, String> getLabels() {
		if (labels == null) {
			labels = new LinkedHashMap<>();
		}
		return labels;
	}

	public List<PortMapping> getPorts() {
		if (ports == null) {
			ports = new ArrayList<>();
		}
		return ports;
	}

	/**
	 * The id wins when it is not empty; otherwise the first name is used. With neither,
	 * UnsupportedOperationException is thrown. It reads the names field directly, so calling it
	 * never creates the list.
	 */
	public String getReference() {
		if (!Commons.isEmpty(id)) {
			return id;
		}
		if (names != null && !names.isEmpty()) {
			return names.get(0);
		}
		throw new UnsupportedOperationException();
	}

}

/*
 * Performs host-side tasks for a Docker instance: it turns host paths into paths the daemon
 * understands, works out the IP address at which the daemon side can be reached, and picks a free
 * host port. Address and port lookups run commands in a throw-away admin-image container (or exec
 * into a given container) and parse the `ip addr` or `netstat` output line by line. An address is
 * looked up only on Windows. From version 1.12 on it comes from the parsed output; for older
 * versions it is read from DOCKER_HOST. All other cases return null.
 */
package de.ixveza.eclipse.launcher.che.install.impl.docker;

import de.ixveza.eclipse.launcher.che.install.impl.commands.Command;
import de.ixveza.eclipse.launcher.che.install.impl.docker.commands.RunCommand;
import de.ixveza.eclipse.launcher.che.util.NetworkUtil;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerMachine {

	public static final String ADMIN_IMAGE_NAME = "alpine";
	public static final String ADMIN_IMAGE_TAG = "latest";
	public static final String ADMIN_IMAGE = ADMIN_IMAGE_NAME + ":" + ADMIN_IMAGE_TAG;

	/**
	 * The version from which ip() parses interface output instead of reading DOCKER_HOST.
	 */
	private static final OSGiVersion DOCKER_NATIVE_VERSION = new OSGiVersion(1, 12, 0, null);

	private final Docker docker;

	public DockerMachine(Docker docker) {
		this.docker = docker;
	}

	/**
	 * @return the docker
	 */
	public Docker getDocker() {
		return docker;
	}

	/**
	 * Converts the given path into a path that the docker daemon will understand
	 *
	 * @param hostPath
	 *            the file or directory to be mapped to the docker daemon filesystem
	 * @return the path for the docker daemon
	 */
	public String mapHostPath(File hostPath) {
		// Example on Windows: D:\work\che becomes D:/work/che and then /D/work/che. The substring
		// length of "C:/" is 3, which drops any single-letter drive prefix.
		if (OSUtils.get().IS_OS_WINDOWS) {
			String mappedPath = hostPath.getAbsolutePath().replaceAll("\\\\", "/");
			Matcher driveMatcher = Pattern.compile("^([A-Za-z]):/").matcher(mappedPath);
			if (driveMatcher.find()) {
				// Rebuilt as "/" plus the drive letter, followed by the rest of the path.
				mappedPath = "/" + driveMatcher.group(1) + "/" + mappedPath.substring("C:/".length());
			}
			return mappedPath;
		} else {
			return hostPath.getAbsolutePath();
		}
	}

	public DockerMachine initEnv() {
		if (OSUtils.get().IS_OS_WINDOWS) {
		}
		return this;
	}

	public String hostNetIp() throws IOException, InterruptedException {
		// Runs `ip addr` in a container that uses the host network, so the output lists the host's
		// interfaces.
		return ip(adminImageCommand().net("host").args("ip", "addr"));
	}

	public String ip(DockerContainer container) throws IOException, InterruptedException {
		// Runs `ip addr` inside the given, already existing container.
		Command<?, String> ipsCommand = docker.exec().container(container).command("ip", "addr");
		return ip(ipsCommand);
	}

	private String ip(Command<?, String> ipsCommand) throws IOException, InterruptedException {
		if (OSUtils.get().IS_OS_WINDOWS) {
			// True when the reported version is 1.12 or later.
			if (DOCKER_NATIVE_VERSION.compareTo(docker.getVersion()) <= 0) {
				String ips = ipsCommand.exec(null);
				IOUtils.OutputProcessorWithResult<String> processor = new IOUtils.OutputProcessorWithResult<String>() {

					// State shared across lines: ifName and mac describe the current interface
					// block, and done stops all further parsing once a result is recorded.
					String ifName = null;
					String mac = null;
					boolean done = false;

					@Override
					public void line(String line) throws IOException {
						if (done) {
							return;
						}
						// An interface header such as "2: eth0: <...>" starts a new block and
						// clears the MAC; lines before the first header are ignored.
						Matcher matcher = Pattern.compile("^\\d+:\\s+(\\w+):.*").matcher(line);
						if (matcher.matches()) {
							ifName = matcher.group(1);
							mac = null;
							return;
						} else if (ifName == null) {
							return;
						}

						// Lines after a header are ignored until a "link/ether" MAC line appears.
						matcher = Pattern.compile("^\\s*link/ether ((?:[0-9a-fA-F]{2}:)*[0-9a-fA-F]{2})\\b.*$").matcher(line);
						if (matcher.matches()) {
							mac = matcher.group(1);
							if (NetworkUtil.hasAdapter(mac)) {
								// the MAC belongs to a local adapter, stop without an address
								addResult(null);
								done = true;
							}
							return;
						} else if (mac == null) {
							return;
						}

						matcher = Pattern.compile("^\\s*inet (\\d+\\.\\d+\\.\\d+\\.\\d+)(?:/(\\d+)| netmask (\\d+\\.\\d+\\.\\d+\\.\\d+))( .*)?$").matcher(line);
						if (matcher.matches()) {
							String ip = matcher.group(1);
							try {
								// Skips addresses for which NetworkUtil finds no system network,
								// and keeps reading further inet lines.
								if (NetworkUtil.getSystemNetwork(ip) == null) {
									return;
								}
								addResult(ip);
								done = true;
								return;
							} catch (SocketException e) {
								LogManager.get().log(Level.WARNING, "Error enumerating network devices", e);
								return;
							}
						}
					}
				};
				IOUtils.get().processLines(ips, processor);
				// The first result can be null when the local-adapter branch fired, so null is
				// returned in that case as well.
				if (!processor.getResultList().isEmpty()) {
					return processor.first();
				}
			} else {
				String host = docker.env().get("DOCKER_HOST");
				if (host == null) {
					host = System.getenv("DOCKER_HOST");
				}
				if (host != null) {
					if (host.startsWith("tcp://")) {
						host = host.substring("tcp://".length());
					}
					int portIndex = host.lastIndexOf(":");
					if (portIndex != -1) {
						host = host.substring(0, portIndex);
					}
					return host;
				}
			}
		}
		return null;
	}

	public int getFreeHostPort(int start, int end) throws IOException, InterruptedException {
		// Lists TCP and UDP sockets from inside a host-network container, so the ports listed
		// belong to the host.
		RunCommand run = adminImageCommand().net("host").args("netstat", "-n", "-a", "-t", "-u");
		String result = run.exec(null);

		final Set<Integer> usedPorts = new HashSet<>();
		IOUtils.get().processLines(result, new IOUtils.OutputProcessor() {

			Matcher matcher = Pattern.compile("^(tcp|udp)\\s+.*?:(\\d+)\\s.*$").matcher("");

			@Override
			public void line(String line) {
				if (matcher.reset(line).matches()) {
					String port = matcher.group(2);
					int portNumber = Integer.parseInt(port);
					usedPorts.add(portNumber);
				}
			}
		});

		// An end of -1 means no upper bound. Example: with ports 8080 and 8081 in use, start 8080
		// and end 8090 return 8082.
		for (int i = start; end == -1 || i <= end; i++) {
			if (!usedPorts.contains(i)) {
				return i;
			}
		}
		// 0 signals that every port in the range is in use.
		return 0;
	}

	/**
	 * A container with rm set on the admin image, which the lookups above use for one-off
	 * commands.
	 */
	public RunCommand adminImageCommand() {
		return docker.run().rm(true).image(ADMIN_IMAGE);
	}

	/**
	 * Prints the host IP and a free port in 8080..8090 as "ip:port"; the IP part prints as null on
	 * systems other than Windows.
	 */
	public static void main(String[] args) throws Exception {
		Docker docker = new Docker();
		String hostNetIp = docker.machine().hostNetIp();
		int hostPort = docker.machine().getFreeHostPort(8080, 8090);
		System.out.println(String.format("%s:%s", hostNetIp, hostPort));
	}
}

/*
 * Detects whether downloading the executable archive is filtered on the current network and
 * reports changes to the launcher. update takes a NetworkInfo fingerprint of the local interfaces
 * and runs the costly check only when the fingerprint differs from the last one or no status is
 * stored. check downloads the archive into a temporary file through checkDownloadBlocked, then
 * validates it with checkValidExecutableArchive. Results are tri-state: true means filtered, false
 * not filtered, null undetermined. lastStatus and lastNetwork carry state between calls, and
 * getInstance keeps one instance per launcher.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.utils.DownloadEclipseExecutableArchiveRequest;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.client.HttpResponseException;

public class CheckExecutableDownloadFilteredTask {

	/**
	 * Shared instance handed out by getInstance; replaced whenever a different launcher object is
	 * passed.
	 */
	private static CheckExecutableDownloadFilteredTask instance;

	private Launcher launcher;
	/**
	 * Result of the last check: true filtered, false not filtered, null never checked or
	 * undetermined; a null forces the next update to check again.
	 */
	private Boolean lastStatus;
	/**
	 * Fingerprint from the last update that ran a check; null before that and after
	 * resetLastNetwork.
	 */
	private NetworkInfo lastNetwork;

	public CheckExecutableDownloadFilteredTask(Launcher launcher) {
		this.launcher = launcher;
	}

	public void update() {
		if (!launcher.isOnline()) {
			return; // if we are offline we do not check network changes
		}
		NetworkInfo networkInfo = getCurrentNetworkInfo();
		// Both must be non-null, so an undetermined result is retried even on an unchanged
		// network.
		if (lastNetwork != null && lastStatus != null && lastNetwork.equals(networkInfo)) {
			return; // no action required if network state is the same still the same
		}
		Boolean status = check();
		if (status != null) {
			// Prompts only on entering the filtered state: after a not-filtered result, on the
			// first check, or when the local network prefix changed; true after true on the same
			// localNet updates silently.
			boolean prompt = Boolean.TRUE.equals(status)
					&& (Boolean.FALSE.equals(lastStatus) || (lastNetwork == null || !lastNetwork.isSameNet(networkInfo)));
			updateStatus(status, prompt);
		}
		// Stored even when null, so an undetermined check is repeated next time whatever the
		// network.
		this.lastStatus = status;
		this.lastNetwork = networkInfo;
	}

	protected NetworkInfo getCurrentNetworkInfo() {
		return new NetworkInfo();
	}

	protected void updateStatus(Boolean status, boolean prompt) {
		launcher.setFilteringExecutableDownloads(status, prompt);
	}

	protected Boolean check() {
		try (IOUtils.TempFile tempFile = IOUtils.get().createTempFile(".eclipse-executable-", ".zip")) {
			File executableArchive = tempFile.getFile();

			Boolean downloadBlocked = checkDownloadBlocked(executableArchive);
			// Both true (blocked) and null (undetermined) end the check here; only a completed
			// download goes on to validation.
			if (!Boolean.FALSE.equals(downloadBlocked)) {
				return downloadBlocked;
			}

			// A download that arrives but is not the expected archive counts as filtered.
			if (!checkValidExecutableArchive(executableArchive)) {
				return true;
			}
		} catch (Exception e) {
			launcher.log(Level.WARNING, "Executable Download Check - Failed to check executable download", e);
			return null;
		}
		return false;
	}

	/**
	 * Returns true only when the file opens as a zip and holds an executable named "eclipse" whose
	 * content reads to the end; otherwise logs diagnostics and returns false.
	 */
	protected boolean checkValidExecutableArchive(File executableArchive) {
		String validationErrorDescription = null;
		Exception validationError = null;
		try (ZipFile zipFile = new ZipFile(executableArchive)) {
			// Matches the last path segment of each entry with the platform's executable file type
			// removed, so an entry in any folder qualifies; the first match wins.
			Optional<? extends ZipEntry> eclipseExecutable = zipFile.stream().filter(ze -> {
				return !ze.isDirectory() && "eclipse".equals(OSUtils.get().removeFileTypeOfExecutable(Paths.get(ze.getName()).getFileName().toString()));
			}).findFirst();

			if (eclipseExecutable.isPresent()) {
				try (InputStream in = zipFile.getInputStream(eclipseExecutable.get())) {
					// Reading the entry fully forces decompression, so a truncated or corrupt
					// entry surfaces here as an IOException.
					IOUtils.get().exhaust(in);
				}
				launcher.log(Level.FINE, "Executable Download Check - Validation of executable archive succeeded. Found executable {0} in archive.", eclipseExecutable.get().getName());
				return true;
			} else {
				validationErrorDescription = "No Eclipse executable found in archive";
			}
		} catch (ZipException ex) {
			validationError = ex;
			validationErrorDescription = "File is not a Zip file";
		} catch (IOException ex) {
			validationError = ex;
			validationErrorDescription = "Failed to extract Zip file";
		}

		// Defaults kept when collecting diagnostics fails; -1 marks an unknown size.
		String checksum = "<unavailable>";
		String firstBytes = "<unavailable>";
		String lastBytes = "<unavailable>";
		long fileSize = -1;
		try {
			fileSize = executableArchive.length();
			checksum = new String(Commons.sha1Chars(executableArchive));
			try (RandomAccessFile raf = new RandomAccessFile(executableArchive, "r")) {
				int readLength = 8;
				// Files shorter than 8 bytes get a smaller buffer: a 3-byte file reads 3 bytes and
				// leaves lastBytes unavailable.
				int readable = (int) Math.min(readLength, fileSize);
				byte[] buffer = new byte[readable];
				raf.read(buffer);
				firstBytes = new String(Commons.toHexChars(buffer, true));

				if (fileSize > readLength) {
					// For a 100-byte file this seeks to offset 92 and reuses the 8-byte buffer for
					// the tail.
					raf.seek(fileSize - readLength);
					raf.read(buffer);
					lastBytes = new String(Commons.toHexChars(buffer, true));
				}

			}
		} catch (IOException ex) {
			launcher.log(Level.WARNING, "Executable Download Check - Failed to collect infos about downloaded file", ex);
		}
		// validationError stays null when the zip opened but held no matching executable.
		launcher.log(Level.WARNING, "Executable Download Check - Validation of executable archive failed. {0}.\n"
			+ "   Archive checksum: {1}\n"
			+ "   Size: {2}\n"
			+ "   First and last bytes:\n"
			+ "      {3}\n"
			+ "      ...\n"
			+ "      {4}", validationErrorDescription, checksum, fileSize, firstBytes, lastBytes, validationError);

		return false;
	}

	/**
	 * Returns true when blocked, false when a non-empty file arrived, null when the outcome is
	 * unclear.
	 */
	protected Boolean checkDownloadBlocked(File executableArchive) {
		DownloadEclipseExecutableArchiveRequest request = createRequest(launcher, executableArchive);
		try {
			request.execute();
			// A request that threw nothing but left a missing or zero-length file counts as
			// blocked.
			boolean succeeded = executableArchive.isFile() && executableArchive.length() > 0;
			if (!succeeded) {
				launcher.log(Level.WARNING, "Executable Download Check - Failed to download executable. File is empty or missing.");
			}
			return !succeeded;
		} catch (FileNotFoundException ex) {
			launcher.log(Level.WARNING, "Executable Download Check - Executable download not found.", ex);
			return null;
		} catch (HttpResponseException ex) {
			int statusCode = ex.getStatusCode();
			// Status 403 or 502 counts as filtering; 404 or 500 falls through to null.
			if (isFilterStatusCode(statusCode)) {
				launcher.log(Level.WARNING, "Executable Download Check - Executable download was filtered with status code {0}.", statusCode);
				return true; // download is filtered
			}
			launcher.log(Level.WARNING, "Executable Download Check - Unexpected problem with download.", ex);
		} catch (IOException ex) {
			launcher.log(Level.WARNING, "Executable Download Check - Download attempt failed. Maybe we are offline?", ex);
		}
		// Reached for unexpected HTTP statuses and general I/O failures.
		return null;
	}

	protected DownloadEclipseExecutableArchiveRequest createRequest(Launcher launcher, File executableArchive) {
		return launcher.getRequestFactory().createDownloadEclipseExecutableArchiveRequest(null, executableArchive);
	}

	protected boolean isFilterStatusCode(int statusCode) {
		switch (statusCode) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				return true;
			case HttpURLConnection.HTTP_BAD_GATEWAY:
				return true;
		}
		return false;
	}

	/**
	 * Clearing both forces the next update to check, and a filtered result then prompts because
	 * lastNetwork is null.
	 */
	public void resetLastNetwork() {
		lastNetwork = null;
		lastStatus = null;
	}

	public NetworkInfo getLastNetwork() {
		return lastNetwork;
	}

	public Boolean getLastStatus() {
		return lastStatus;
	}

	/**
	 * Builds a NetworkInfo whose localNet comes from the given address and prefix length instead
	 * of from a matching interface.
	 */
	protected static NetworkInfo create(byte[] localAddress, short netmask) {
		return new NetworkInfo(localAddress, netmask);
	}

	/**
	 * Fingerprint of the network state: the local host address, the prefix it belongs to, and a
	 * count and hash over the addresses of all up, non-loopback interfaces.
	 */
	public static class NetworkInfo {

		private byte[] localAddress;
		private byte[] localNet;

		private int interfaceCount;
		/**
		 * Order-dependent hash folded over hardware addresses and interface addresses.
		 */
		private long addressesHash;

		NetworkInfo(byte[] localAddress, short netmask) {
			this.localAddress = localAddress;
			// updateNetworks may set localNet from an interface, but the next line overwrites it
			// with the prefix of the given address.
			updateNetworks();
			this.localNet = getNetworkBytes(localAddress, netmask);
		}

		public NetworkInfo() {
			this.interfaceCount = 0;
			this.addressesHash = 0L;
			try {
				InetAddress localHost = InetAddress.getLocalHost();
				// Loopback, link-local and wildcard addresses leave localAddress null, so no
				// localNet is derived.
				this.localAddress = localHost != null && !localHost.isLoopbackAddress() && !localHost.isLinkLocalAddress() && !localHost.isAnyLocalAddress()
					? localHost.getAddress()
					: null;
			} catch (Exception ex) {
				LogManager.get().log(Level.SEVERE, "Failed to determine host IP", ex);
			}
			updateNetworks();
		}

		private void updateNetworks() {
			List<NetworkInterface> networkInterfaces;
			try {
				networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			} catch (Exception ex) {
				// On failure the fingerprint reduces to the local address with zero count and
				// hash.
				networkInterfaces = Collections.emptyList();
				LogManager.get().log(Level.SEVERE, "Failed to list network interfaces", ex);
			}

			// A failing interface is logged and skipped so the others still count.
			for (NetworkInterface networkInterface : networkInterfaces) {
				try {
					parse(networkInterface);
				} catch (SocketException ex) {
					LogManager.get().log(Level.SEVERE, "Failed to collect network interface details for {0}", networkInterface.getName(), ex);
				}
			}
		}

		private void parse(NetworkInterface networkInterface) throws SocketException {
			if (networkInterface.isLoopback() || !networkInterface.isUp()) {
				return; // only include up and non-loopback network interfaces
			}

			byte[] hardwareAddress = networkInterface.getHardwareAddress();

			// Interfaces without a hardware address contribute Arrays.hashCode(null), which is 0.
			addressesHash = addressesHash * 31 + Arrays.hashCode(hardwareAddress);
			List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
			for (InterfaceAddress interfaceAddress : interfaceAddresses) {
				interfaceCount++;
				addressesHash = addressesHash * 13 + interfaceAddress.hashCode();
				// The first interface address that equals the local address or shares its prefix
				// fixes localNet; later matches are ignored.
				if (localNet == null && localAddress != null) {
					InetAddress ipAddress = interfaceAddress.getAddress();
					short mask = interfaceAddress.getNetworkPrefixLength(); // e.g. 23 (or 255.255.254.0)
					byte[] addressBytes = ipAddress.getAddress();
					if (Arrays.equals(ipAddress.getAddress(), localAddress) || isSameNetwork(localAddress, addressBytes, mask)) {
						localNet = getNetworkBytes(addressBytes, mask);
					}
				}
			}
		}

		/**
		 * Compares the first mask bits of two equal-length addresses; IPv4 against IPv6 or a
		 * prefix longer than the address never match, and prefix 0 always matches.
		 */
		private static boolean isSameNetwork(byte[] addressBytes1, byte[] addressBytes2, short mask) {
			if (addressBytes1.length != addressBytes2.length) {
				return false;
			}
			if (mask > addressBytes1.length * 8) {
				return false;
			}

			int remaining = mask;
			for (int i = 0; i < addressBytes1.length && remaining > 0; i++, remaining -= 8) {
				byte octet1 = addressBytes1[i];
				byte octet2 = addressBytes2[i];

				// In the partial octet only the top remaining bits count: with remaining 7, octets
				// 2 and 3 both shift to 1 and compare equal.
				if (remaining < 8 && octet1 != octet2) {
					int shift = 8 - remaining;
					octet1 = (byte) (octet1 >> shift);
					octet2 = (byte) (octet2 >> shift);
				}

				if (octet1 != octet2) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns the address with all bits past the prefix cleared; octets after the prefix stay
		 * zero.
		 */
		private static byte[] getNetworkBytes(byte[] addressBytes, short mask) {
			byte[] networkBytes = new byte[addressBytes.length];


			int remaining = mask;
			for (int i = 0; i < networkBytes.length && remaining > 0; i++, remaining -= 8) {
				if (remaining >= 8) {
					networkBytes[i] = addressBytes[i];
				} else {
					// For remaining 7 the mask is 0xFF ^ 0x01 = 0xFE, so octet 3 becomes 2.
					byte octetMask = (byte) (0xFF ^ (0xFF >> remaining));
					networkBytes[i] = (byte) (addressBytes[i] & octetMask);
				}
			}

			return networkBytes;
		}

		public byte[] getLocalAddress() {
			return localAddress;
		}

		public byte[] getLocalNet() {
			return localNet;
		}

		/**
		 * Uses the same four fields as equals, keeping both consistent.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (addressesHash ^ (addressesHash >>> 32));
			result = prime * result + interfaceCount;
			result = prime * result + Arrays.hashCode(localAddress);
			result = prime * result + Arrays.hashCode(localNet);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NetworkInfo other = (NetworkInfo) obj;
			// Any change in interfaces, addresses, local address or prefix makes update treat the
			// network as changed.
			if (addressesHash != other.addressesHash) {
				return false;
			}
			if (interfaceCount != other.interfaceCount) {
				return false;
			}
			if (!Arrays.equals(localAddress, other.localAddress)) {
				return false;
			}
			if (!Arrays.equals(localNet, other.localNet)) {
				return false;
			}
			return true;
		}

		/**
		 * Two fingerprints without a prefix never count as the same net, so update prompts on a
		 * filtered result then.
		 */
		public boolean isSameNet(NetworkInfo other) {
			return localNet != null && other.localNet != null
				&& Arrays.equals(localNet, other.localNet);
		}
	}

	/**
	 * Synchronized so concurrent callers share one instance; a different launcher object replaces
	 * it and discards stored state.
	 */
	public static synchronized CheckExecutableDownloadFilteredTask getInstance(Launcher launcher) {
		if (instance == null || instance.launcher != launcher) {
			instance = new CheckExecutableDownloadFilteredTask(launcher);
		}
		return instance;
	}
}

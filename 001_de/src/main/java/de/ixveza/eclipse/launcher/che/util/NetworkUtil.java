package de.ixveza.eclipse.launcher.che.util;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;

/**
 * Network utility functions
 *
 */
public abstract class NetworkUtil {

	/**
	 * no public constructor
	 */
	private NetworkUtil() {
	}

	/**
	 * Transform a network prefix length to a byte array representing an IPv4
	 * netmask
	 * 
	 * @param networkPrefixLength the network prefix length to transform. If set
	 *            to -1, {@code null} will be returned
	 * @return byte array with netmask representation
	 */
	public static byte[] getNetMask(short networkPrefixLength) {
		// Callers treat a null mask as "no usable prefix" and skip the address.
		if (networkPrefixLength == -1) {
			return null;
		}
		// Expects a prefix of 1 to 32. For 24: (1 << 24) - 1 = 0xFFFFFF, and shifting by 8 gives
		// 0xFFFFFF00, which is 255.255.255.0. With 0 the value is 0, toByteArray yields a single
		// byte, and the copy below throws.
		long mask = (1L << networkPrefixLength) - 1;
		long shiftedMask = mask << (32 - networkPrefixLength);
		final byte[] toBytes = BigInteger.valueOf(shiftedMask).toByteArray();
		final byte[] maskBytes = new byte[4]; // consider ipv4 only
		// BigInteger prepends a zero sign byte for values with the top bit set. For 0xFFFFFF00 it
		// returns 00 FF FF FF 00, so only the last four bytes are kept.
		System.arraycopy(toBytes, toBytes.length - 4, maskBytes, 0, 4);
		return maskBytes;
	}

	/**
	 * Retrieves the local system network in which the given IP address lies.
	 * 
	 * @param ip the IP address to check
	 * @return the address information of the network the given IP address is in,
	 *         otherwise {@code null}.
	 * @throws SocketException if an exception occurs while determining the
	 *             system network
	 */
	public static InterfaceAddress getSystemNetwork(String ip) throws SocketException {
		try {
			final byte[] addr = getAddressBytes(ip);
			return getSystemNetwork(addr);
		}
		catch (final UnknownHostException e) {
			// An unresolvable address is logged and treated the same as "not in any local
			// network".
			LogManager.get().log(Level.FINEST, "Unknown IP in container: {0}", ip, e);
		}
		return null;
	}

	private static InterfaceAddress getSystemNetwork(final byte[] addr)
			throws SocketException {
		Enumeration<NetworkInterface> ifs;
		ifs = NetworkInterface.getNetworkInterfaces();
		while (ifs.hasMoreElements()) {
			final NetworkInterface nif = ifs.nextElement();
			final InterfaceAddress systemNetwork = getSystemNetwork(addr, nif);
			if (systemNetwork != null) {
				return systemNetwork;
			}
		}
		return null;
	}

	private static InterfaceAddress getSystemNetwork(final byte[] addr,
			final NetworkInterface nif) {
		for (final InterfaceAddress interfaceAddress : nif.getInterfaceAddresses()) {
			final InetAddress address = interfaceAddress.getAddress();
			// Only IPv4 addresses are compared, because getNetMask always builds a four-byte mask.
			if (!(address instanceof Inet4Address)) {
				continue;
			}
			final short networkPrefixLength = interfaceAddress.getNetworkPrefixLength();
			final byte[] networkAddress = address.getAddress();
			final byte[] netMask = getNetMask(networkPrefixLength);
			// The first matching address wins, in the order the interfaces and addresses are
			// enumerated.
			if (netMask != null && addr.length == networkAddress.length
					&& isInNetwork(addr, networkAddress, netMask)) {
				return interfaceAddress;
			}
		}
		// Sub-interfaces are searched recursively, only after all addresses of the parent
		// interface.
		final Enumeration<NetworkInterface> subInterfaces = nif.getSubInterfaces();
		while (subInterfaces.hasMoreElements()) {
			final NetworkInterface subIf = subInterfaces.nextElement();
			final InterfaceAddress systemNetwork = getSystemNetwork(addr, subIf);
			if (systemNetwork != null) {
				return systemNetwork;
			}
		}
		return null;
	}

	/**
	 * Determines if the given IP address lies in the network represented by the
	 * given network IP address and network mask.
	 * 
	 * @param ip the IP address to check
	 * @param netIp the network IP address
	 * @param netMask the network mask
	 * @return true, if the given IP address is in the given network, otherwise
	 *         false.
	 */
	public static boolean isInNetwork(String ip, String netIp, String netMask) {
		try {
			final byte[] inetBytes = getAddressBytes(ip);
			final byte[] netBytes = getAddressBytes(netIp);
			final byte[] netMaskBytes = getAddressBytes(netMask);
			return isInNetwork(inetBytes, netBytes, netMaskBytes);
		}
		catch (final UnknownHostException e) {
			LogManager.get().log(Level.FINEST, "Unknown IP in container: {0}", ip, e);
		}
		return false;
	}

	/**
	 * Determines if the given IP address lies in the network represented by the
	 * given network IP address and network mask.
	 * 
	 * @param inetAddr the IP address to check as a byte array
	 * @param networkAddr the network IP address as a byte array
	 * @param networkMask the network mask as a byte array
	 * @return true, if the given IP address is in the given network, otherwise
	 *         false.
	 */
	public static boolean isInNetwork(byte[] inetAddr, byte[] networkAddr,
			byte[] networkMask) {
		for (int i = 0; i < inetAddr.length; i++) {
			final int inetPart = inetAddr[i] & networkMask[i];
			final int netPart = networkAddr[i] & networkMask[i];
			if (inetPart != netPart) {
				// no match at all
				return false;
			}
		}
		// everything has been matched
		return true;
	}

	/**
	 * Returns the byte array representation of the given IP address.
	 * 
	 * @param ip the IP address to convert
	 * @return the byte array representation of the given IP address.
	 * @throws UnknownHostException in case an invalid IP address is passed.
	 */
	private static byte[] getAddressBytes(String ip) throws UnknownHostException {
		// Literal addresses are parsed directly. A host name triggers a name lookup and resolves
		// to its first address.
		final InetAddress inetAddr = InetAddress.getByName(ip);
		return inetAddr.getAddress();
	}

	/**
	 * Determines if a network adapter with the given MAC address is present on
	 * this system.
	 * 
	 * @param mac the MAC address to check.
	 * @return true, if a network adapter with the given MAC address is present
	 *         on this system, otherwise false.
	 * @throws SocketException if an unexpected error occurs while querying
	 *             network adapters
	 */
	public static boolean hasAdapter(final String mac) throws SocketException {
		final byte[] addr = getMacBytes(mac);
		return hasAdapter(addr, NetworkInterface.getNetworkInterfaces());
	}

	/**
	 * Returns the byte array representation of the given MAC address.
	 * 
	 * @param mac the MAC address to convert
	 * @return the byte array representation of the given MAC address
	 */
	private static byte[] getMacBytes(String mac) {
		// Accepts ':' or '-' as separators, so "0A:1B:…" and "0A-1B-…" give the same bytes. A
		// non-hex part throws NumberFormatException, which propagates out of hasAdapter.
		final String[] parts = mac.split("[:\\-]");
		final byte[] addr = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			final String part = parts[i];
			final int addrPart = Integer.parseInt(part, 16);
			// The cast keeps the low eight bits, so "FF" becomes the byte -1, matching the signed
			// bytes of getHardwareAddress.
			addr[i] = (byte) addrPart;
		}
		return addr;
	}

	private static boolean hasAdapter(final byte[] mac,
			final Enumeration<NetworkInterface> networkInterfaces)
					throws SocketException {
		while (networkInterfaces.hasMoreElements()) {
			final NetworkInterface nif = networkInterfaces.nextElement();
			// Interfaces without a hardware address return null here, which never equals the
			// parsed non-null array.
			final byte[] hardwareAddress = nif.getHardwareAddress();
			if (Arrays.equals(mac, hardwareAddress)) {
				return true;
			}
			final Enumeration<NetworkInterface> subInterfaces = nif.getSubInterfaces();
			if (hasAdapter(mac, subInterfaces)) {
				return true;
			}
		}
		return false;
	}
}

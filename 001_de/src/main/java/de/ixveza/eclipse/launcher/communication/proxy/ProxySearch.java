package de.ixveza.eclipse.launcher.communication.proxy;

import com.github.markusbernhardt.proxy.util.ProxyException;

import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProxySearch {
	
	/**
	 * Fixed URIs for asking a selector which proxy applies to HTTP and HTTPS. Both stay null if
	 * parsing fails.
	 */
	public static final URI HTTP_TEST_URI;
	public static final URI HTTPS_TEST_URI;
	
	static {
		URI httpUri = null;
		URI httpsUri = null;
		try {
			httpUri = new URI("http://test-host.example");
			httpsUri = new URI("https://test-host.example");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		HTTP_TEST_URI = httpUri;
		HTTPS_TEST_URI = httpsUri;
	}
	
	/**
	 * Returns the {@link ProxySelector} for the system corresponding to the given configuration data. 
	 * Will use configuration from system if non is given.
	 * 
	 * @param proxyConfiguration contains the configuration as a string. In case this is <code>null</code> the system settings will be used.
	 * @return the given or system proxy selector depending if a given configuration is available
	 * @throws ProxyException in case the detection for a given configuration fails or no proxy selector is available from the system. 
	 */
	public static ProxySelector getProxySelector(String proxyConfiguration) throws ProxyException {
		ProxySelector selectorForSystem;
		if (proxyConfiguration != null) {
			Map<String, String> proxyConfigMap = new LinkedHashMap<String, String>();
			// The configuration string is handed over under the key "proxy".
			proxyConfigMap.put("proxy", proxyConfiguration);
			selectorForSystem = OSUtils.get().getProxySelectorForSystem(proxyConfigMap);
		} else {
			// use system provided configuration
			try {
				// A null map requests the system settings.
				selectorForSystem  = OSUtils.get().getProxySelectorForSystem(null);
			} catch (UnsupportedOperationException e) {
				// might be the case for default system configuration
				throw new ProxyException(e);
			}
		}
		return selectorForSystem;
	}

	/**
	 * @param proxy a proxy instance as given e.g. by {@link ProxySelector}
	 * @return the host name to which the actual proxy host name, without resolving to the canonical host name.
	 */
	public static String getProxyHost(Proxy proxy) {
		// DIRECT proxies and null have no host.
		if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
			return null;
		}
		SocketAddress address = proxy.address();
		if (address instanceof InetSocketAddress) {
			InetSocketAddress inetAddr = (InetSocketAddress) address;
			String host = getUnresolvedHostName(inetAddr);
			return host;
		} else {
			return null;
		}
	}

	/**
	 * @param proxy a proxy instance as given e.g. by {@link ProxySelector}
	 * @return the proxy port of the given proxy instance, or unsupported (0 or -1).
	 */
	public static int getProxyPort(Proxy proxy) {
		// -1 for no proxy or a non-inet address. A real address may still report port 0.
		if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
			return -1;
		}
		SocketAddress address = proxy.address();
		if (address instanceof InetSocketAddress) {
			InetSocketAddress inetAddr = (InetSocketAddress) address;
			int port = inetAddr.getPort();
			return port;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the host name of the given {@link InetSocketAddress} without resolving to a canonical host name. 
	 * In case the IP address was provided, this will directly be returned.
	 * @return the unresolved (canonical) host name or the provided host name
	 */
	private static String getUnresolvedHostName(InetSocketAddress inetAddr) {
		String host;
		if (hasHostName(inetAddr)) {
			host = inetAddr.getHostName();
		} else {
			host = inetAddr.getAddress().getHostAddress();
		}
		return host;
	}

	private static boolean hasHostName(InetSocketAddress inetAddr) {
		// An unresolved address keeps the name it was created with, so getHostName does no lookup.
		if (inetAddr.isUnresolved()) {
			return true;
		} else {
			InetAddress address = inetAddr.getAddress();
			return (address != null && !address.toString().startsWith("/"));
		}
	}
}

/*
 * Turns proxy configuration into java.net.ProxySelector instances and sets JVM proxy system
 * properties. A Windows-style config map goes through getProxySettings and then a chain of
 * fallbacks: a PAC selector from the auto-config URL, then a protocol-dispatch selector built from
 * the proxy list, then the no-proxy selector. A ProxyContext set by hand gives a fixed HTTP or
 * SOCKS selector. Both paths end in guard, which wraps the selector in TypeFilteredProxySelector
 * so a proxy is only offered for URI schemes its type can serve.
 */
package de.ixveza.eclipse.launcher.core.utils;

import com.btr.proxy.search.browser.ie.IEProxySearchHelper;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedSocksSelector;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.github.markusbernhardt.proxy.selector.pac.ProxyEvaluationException;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;

import de.ixveza.eclipse.launcher.communication.proxy.ProxySettings;
import de.ixveza.eclipse.launcher.model.ProxyContext;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ProxyUtilities {

	/**
	 * Captured once when the class is initialized, so later ProxySelector.setDefault calls do not
	 * change what getSystemDefaultProxySelector returns.
	 */
	private static final ProxySelector SYSTEM_DEFAULT_PROXY_SELECTOR = ProxySelector.getDefault();
	private static final String DEFAULT_PROXY_KEY = "default"; //$NON-NLS-1$
	/**
	 * These are the protocol keys probed by hasDispatchSelector, including the "default" key.
	 */
	private static final String[] DEFAULT_PROXY_PROTOCOLS = {DEFAULT_PROXY_KEY, "http", "https", "ftp", "socks",
			"gopher"};

	private ProxyUtilities() {
		throw new UnsupportedOperationException();
	}

	public static ProxySettings getProxySettings(Map<String, String> proxyConfigMap) throws ProxyException {
		ProxySettings proxySettings = new ProxySettings();

		String proxy = proxyConfigMap.get("proxy"); //$NON-NLS-1$
		String bypassList = proxyConfigMap.get("proxy-bypass"); //$NON-NLS-1$
		String autoConfigURL = proxyConfigMap.get("auto-config-url"); //$NON-NLS-1$

		if (proxy != null) {
			// Without a "proxy" entry the properties stay null; createSystemProxySelector later
			// replaces them with an empty set.
			proxySettings.setProxyProperties(IEProxySearchHelper.parseProxyList(proxy));
		}
		proxySettings.setBypassList(bypassList);
		proxySettings.setAutoConfigURL(autoConfigURL);
		return proxySettings;
	}

	public static ProxySelector retrieveSelectorFromWindowsConfiguration(Map<String, String> proxyConfigMap)
			throws ProxyException {
		ProxySelector selector = null;

		ProxySettings proxySettings = getProxySettings(proxyConfigMap);

		String pacUrl = proxySettings.getAutoConfigURL();
		try {
			// A failure is only logged, not rethrown; selector stays null and the next fallback
			// runs.
			selector = IEProxySearchHelper.createPacSelector(pacUrl);
		} catch (ProxyEvaluationException e1) {
			LogManager.get().log(Level.WARNING, "Failed to initialize Pac Scripting Engine. Probably no engine in classpath.", e1); //$NON-NLS-1$
		} catch (Exception e1) {
			LogManager.get().log(Level.WARNING, "Failed to create Proxy Pac selector for Windows configuration.", e1); //$NON-NLS-1$
		}
		// Reached when the PAC step failed or returned null.
		if (selector == null) {
			try {
				selector = createSystemProxySelector(proxySettings);
			} catch (Exception e2) {
				LogManager.get().log(Level.WARNING, "Failed to create Proxy selector for Windows configuration.", e2); //$NON-NLS-1$
			}
		}
		// no proxy
		if (selector == null) {
			selector = NoProxySelector.getInstance();
		}

		// NoProxySelector passes through guard unchanged, so only real selectors get the type
		// filter.
		return guard(selector);
	}

	private static ProxySelector createSystemProxySelector(ProxySettings proxySettings) {
		Properties proxyProperties = proxySettings.getProxyProperties();

		if (proxyProperties == null) {
			// The empty set is stored back into the settings so the finally block restores the
			// default key into the same object the settings hold.
			proxyProperties = new Properties();
			proxySettings.setProxyProperties(proxyProperties);
		}

		// Temporarily remove the default key if it holds no usable proxy
		String defaultProxySetting = proxyProperties.getProperty(DEFAULT_PROXY_KEY);
		// For example, a "default" value that ProxyUtil cannot parse gives hasDefaultSelector
		// false, and the key is removed so the helper does not see it.
		boolean hasDefaultSelector = !isDefaultProxySettingsNullOrEmpty(proxyProperties);
		if (!hasDefaultSelector && defaultProxySetting != null) {
			proxyProperties.remove(DEFAULT_PROXY_KEY);
		}

		try {
			ProtocolDispatchSelector systemSelector = IEProxySearchHelper.createProxySelectorForSystem(proxyProperties);

			// Returns null when there is neither a usable default nor any per-protocol selector,
			// which lets the caller fall back to no proxy.
			if (hasDefaultSelector || hasDispatchSelector(systemSelector)) {
				return IEProxySearchHelper.setByPassListOnSelector(proxySettings.getBypassList(), systemSelector);
			}
			return null;
		} finally {
			// restore default field
			if (defaultProxySetting != null) {
				proxyProperties.setProperty(DEFAULT_PROXY_KEY, defaultProxySetting);
			}
		}
	}

	/**
	 * Checks, whether a selector is registered for any of the known protocols.
	 */
	private static boolean hasDispatchSelector(ProtocolDispatchSelector systemSelector) {
		for (String proto : DEFAULT_PROXY_PROTOCOLS) {
			// The first protocol that has a selector registered gives true.
			ProxySelector dispatch = systemSelector.getSelector(proto);
			if (dispatch != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks, if default proxy is empty or null.
	 */
	public static boolean isDefaultProxySettingsNullOrEmpty(Properties proxyProperties) {
		String proxy = proxyProperties.getProperty(DEFAULT_PROXY_KEY);
		if (proxy != null) {
			// A set value counts as empty when ProxyUtil cannot parse it into proxy settings.
			return null == ProxyUtil.parseProxySettings(proxy);
		}
		return true;
	}

	public static ProxySelector getProxySelectorForProxyContext(ProxyContext proxyContext) {
		ProxySelector proxySelector = null;

		// With automatic detection, or a type other than HTTP or SOCKS, the selector stays null
		// and guard returns null to the caller.
		if (!proxyContext.isProxyDetectionAutomatically()) {
			if (Proxy.Type.HTTP.equals(proxyContext.getProxy().getType())) {
				proxySelector = new FixedProxySelector(proxyContext.getProxy().getHost(), proxyContext.getProxy().getPortAsInt());
			} else if (Proxy.Type.SOCKS.equals(proxyContext.getProxy().getType())) {
				proxySelector = new FixedSocksSelector(proxyContext.getProxy().getHost(), proxyContext.getProxy().getPortAsInt());
			}
		}
		return guard(proxySelector);
	}

	public static ProxySelector getSystemDefaultProxySelector() {
		return SYSTEM_DEFAULT_PROXY_SELECTOR;
	}

	public static void setSystemProxy(Proxy proxy) {
		// A null proxy is treated as DIRECT, which clears all six properties.
		Proxy.Type proxyType = (proxy == null) ? Proxy.Type.DIRECT : proxy.type();
		String proxyHost = "";
		String proxyPort = "";
		if (proxyType != Proxy.Type.DIRECT) {
			SocketAddress address = proxy.address();
			// A non-inet address is logged and the method returns without changing any property.
			if (address != null && address instanceof InetSocketAddress) {
				InetSocketAddress inetAddress = (InetSocketAddress) address;
				proxyHost = inetAddress.getHostName();
				final int portNumber = inetAddress.getPort();
				// Port 0 is written as an empty string.
				proxyPort = (portNumber == 0) ? "" : String.valueOf(portNumber);
			} else {
				LogManager.get().log(Level.WARNING, "Unable to get Proxy address from {0}. Socket address is {1}", proxy, address); //$NON-NLS-1$
				return;
			}
		}
		switch (proxyType) {
			case HTTP:
				// HTTP sets both the http and https pairs and clears the SOCKS pair, so only one
				// kind of proxy is configured at a time.
				System.setProperty("http.proxyHost", proxyHost); //$NON-NLS-1$
				System.setProperty("http.proxyPort", proxyPort); //$NON-NLS-1$
				System.setProperty("https.proxyHost", proxyHost); //$NON-NLS-1$
				System.setProperty("https.proxyPort", proxyPort); //$NON-NLS-1$
				System.getProperties().remove("socksProxyHost"); //$NON-NLS-1$
				System.getProperties().remove("socksProxyPort"); //$NON-NLS-1$
				break;
			case SOCKS:
				System.getProperties().remove("http.proxyHost"); //$NON-NLS-1$
				System.getProperties().remove("http.proxyPort"); //$NON-NLS-1$
				System.getProperties().remove("https.proxyHost"); //$NON-NLS-1$
				System.getProperties().remove("https.proxyPort"); //$NON-NLS-1$
				System.setProperty("socksProxyHost", proxyHost); //$NON-NLS-1$
				System.setProperty("socksProxyPort", proxyPort); //$NON-NLS-1$
				break;
			case DIRECT:
				System.getProperties().remove("http.proxyHost"); //$NON-NLS-1$
				System.getProperties().remove("http.proxyPort"); //$NON-NLS-1$
				System.getProperties().remove("https.proxyHost"); //$NON-NLS-1$
				System.getProperties().remove("https.proxyPort"); //$NON-NLS-1$
				System.getProperties().remove("socksProxyHost"); //$NON-NLS-1$
				System.getProperties().remove("socksProxyPort"); //$NON-NLS-1$
				break;
			default:
				LogManager.get().log(Level.WARNING, "Unknown proxy type {0} for proxy {1}", proxyType, proxy); //$NON-NLS-1$
		}
	}

	/**
	 * Make sure we have a proxy selector that only ever returns proxies that can actually handle a given URI protocol.
	 * I.e. proxies of type HTTP can only be returned for http(s) or ftp, while proxies of type SOCKS can only be
	 * returned for socket URIs.
	 */
	public static ProxySelector guard(ProxySelector selector) {
		if (selector == null) {
			return null;
		}
		// Compared by identity with the library singleton, which is returned without wrapping.
		if (selector == NoProxySelector.getInstance()) {
			return selector;
		}
		// Returning an existing wrapper as it is prevents filters from stacking on repeated guard
		// calls.
		if (selector instanceof TypeFilteredProxySelector) {
			return selector;
		}
		return new TypeFilteredProxySelector(selector);
	}

	public static final class TypeFilteredProxySelector extends ProxySelector {

		private static final List<Proxy> NO_PROXY = ProxyUtil.noProxyList();

		private final ProxySelector delegate;

		public TypeFilteredProxySelector(ProxySelector delegate) {
			this.delegate = delegate;
		}

		@Override
		public List<Proxy> select(URI uri) {
			List<Proxy> selected = this.delegate.select(uri);
			// The delegate's list is filtered by the URI scheme; connectFailed is forwarded
			// without filtering.
			return filter(uri, selected);
		}

		private static List<Proxy> filter(URI uri, List<Proxy> selected) {
			// A null or empty list, or a single DIRECT entry, is returned as it is.
			if (isDirect(selected)) {
				return selected;
			}
			Proxy.Type type = getType(uri);
			return filter(selected, type);
		}

		private static boolean isDirect(List<Proxy> selected) {
			return selected == null || selected.isEmpty() || selected.size() == 1 && selected.get(0).type() == Proxy.Type.DIRECT;
		}

		private static List<Proxy> filter(List<Proxy> selected, Proxy.Type type) {
			// A URI whose scheme has no known type gets the delegate's list unfiltered.
			if (type == null) {
				return selected;
			}

			// common case: exactly one element
			if (selected.size() == 1) {
				// For example, a single SOCKS proxy selected for an https URI is replaced by the
				// no-proxy list.
				return accept(selected.get(0), type) ? selected : TypeFilteredProxySelector.NO_PROXY;
			}

			// general case: N elements
			// - only create a new list if we need to (i.e. we filter at least one element)
			// - if all are right type, return input unmodified
			List<Proxy> filtered = selected;
			boolean filtering = false;
			// Trace for an http URI and [HTTP A, SOCKS B, HTTP C]: A passes; B fails, so a copy
			// holding subList(0, 1) = [A] is made; C is appended, giving [A, C]. If every entry
			// fails, the result is an empty list rather than NO_PROXY.
			for (ListIterator<Proxy> i = selected.listIterator(); i.hasNext();) {
				Proxy proxy = i.next();
				if (accept(proxy, type)) {
					if (filtering) {
						// need to filter, add proxy to new list
						filtered.add(proxy);
					}
				} else if (!filtering) {
					// copy the accepted elements before this one and turn on filtering
					filtering = true;
					filtered = new ArrayList<>(selected.size());
					filtered.addAll(selected.subList(0, i.previousIndex()));
				}
			}
			return filtered;
		}

		private static boolean accept(Proxy proxy, Proxy.Type acceptedType) {
			Proxy.Type proxyType = proxy.type();
			// DIRECT entries are always kept, whatever the URI type.
			return proxyType == Proxy.Type.DIRECT || proxyType == acceptedType;
		}

		private static Proxy.Type getType(URI uri) {
			String scheme = uri.getScheme();
			if (scheme == null) {
				return null;
			}
			// Matching ignores case; ftp is served by HTTP proxies and the "socket" scheme by
			// SOCKS proxies.
			scheme = scheme.toLowerCase();
			if ("http".equals(scheme) || "https".equals(scheme)) { //$NON-NLS-1$
				return Proxy.Type.HTTP;
			} else if ("socket".equals(scheme)) { //$NON-NLS-1$
				return Proxy.Type.SOCKS;
			} else if ("ftp".equals(scheme)) { //$NON-NLS-1$
				return Proxy.Type.HTTP;
			}
			return null;
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			this.delegate.connectFailed(uri, sa, ioe);
		}

		/**
		 * Returns the wrapped selector without its filter.
		 */
		public ProxySelector getDelegate() {
			return this.delegate;
		}

	}

}

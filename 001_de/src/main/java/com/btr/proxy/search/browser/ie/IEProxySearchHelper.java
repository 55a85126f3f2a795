package com.btr.proxy.search.browser.ie;

import com.github.markusbernhardt.proxy.search.browser.ie.IEProxySearchStrategy;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.ProxyEvaluationException;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;

import java.net.ProxySelector;
import java.util.Properties;

/**
 * Static access to the Windows/IE proxy setting parsing of proxy-vole's IE search strategy
 * (com.github.markusbernhardt.proxy), for settings the launcher reads itself.
 */
public final class IEProxySearchHelper {

	private static final Strategy STRATEGY = new Strategy();

	private IEProxySearchHelper() {
	}

	/** Parses an IE proxy list ("host:port" or "http=host:port;https=host:port") into protocol keyed properties. */
	public static Properties parseProxyList(String proxyList) throws ProxyException {
		return STRATEGY.parseProxyList(proxyList);
	}

	/** A PAC selector for the script URL, or null when the URL is empty or the script is not valid. */
	public static PacProxySelector createPacSelector(String pacUrl) throws ProxyEvaluationException {
		if (pacUrl == null || pacUrl.trim().length() == 0) {
			return null;
		}
		if (pacUrl.startsWith("file://") && !pacUrl.startsWith("file:///")) {
			pacUrl = "file:///" + pacUrl.substring(7);
		}
		return ProxyUtil.buildPacSelectorForUrl(pacUrl);
	}

	/** One fixed selector per protocol of the parsed properties, "default" as fallback. */
	public static ProtocolDispatchSelector createProxySelectorForSystem(Properties proxyProperties) {
		return STRATEGY.buildProtocolDispatchSelector(proxyProperties);
	}

	/** Wraps the selector so that hosts of the IE bypass list ("<local>" included) go direct. */
	public static ProxySelector setByPassListOnSelector(String bypassList, ProtocolDispatchSelector selector) {
		return STRATEGY.setByPassListOnSelector(bypassList, selector);
	}

	private static class Strategy extends IEProxySearchStrategy {

		@Override
		public Properties parseProxyList(String proxyList) throws ProxyException {
			return super.parseProxyList(proxyList);
		}

		@Override
		public ProtocolDispatchSelector buildProtocolDispatchSelector(Properties properties) {
			return super.buildProtocolDispatchSelector(properties);
		}

		@Override
		public ProxySelector setByPassListOnSelector(String bypassList, ProtocolDispatchSelector selector) {
			return super.setByPassListOnSelector(bypassList, selector);
		}
	}
}

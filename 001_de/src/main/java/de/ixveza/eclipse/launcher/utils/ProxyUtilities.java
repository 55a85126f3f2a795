package de.ixveza.eclipse.launcher.utils;

import com.btr.proxy.search.browser.ie.IEProxySearchHelper;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedSocksSelector;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.github.markusbernhardt.proxy.selector.pac.ProxyEvaluationException;
import com.github.markusbernhardt.proxy.util.ProxyException;
import com.github.markusbernhardt.proxy.util.ProxyUtil;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.communication.proxy.ProxySettings;
import de.ixveza.eclipse.launcher.model.ProxyContext;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ProxyUtilities {

	/**
	 * Reads the "proxy", "proxy-bypass" and "auto-config-url" keys; absent keys leave the bypass
	 * list and auto-config URL null.
	 */
	public static ProxySettings getProxySettings(Map<String, String> proxyConfigs) throws ProxyException {
		final ProxySettings settings = new ProxySettings();
		final String proxy = proxyConfigs.get("proxy");
		final String bypassList = proxyConfigs.get("proxy-bypass");
		final String autoConfigURL = proxyConfigs.get("auto-config-url");
		
		if(proxy != null) {
			// Proxy properties are only parsed and set when a "proxy" value exists.
			settings.setProxyProperties(IEProxySearchHelper.parseProxyList(proxy));
		}
		settings.setBypassList(bypassList);
		settings.setAutoConfigURL(autoConfigURL);
		
		return settings;
	}
	
	/**
	 * Retrieves the proxy selector from windows configuration. The configurations
	 * are stored as (key=value) pairs where the supported key, value pairs can be
	 * <ul>
	 * <li>(proxy,<url>)
	 * <li>(proxy-bypass,<url>)
	 * <li>(auto-config-url,<url>)
	 * </ul>
	 * @param proxyConfigs A map (of key, value pairs) containing the proxy settings.
	 * @return the PAC selector, a selector for the system proxy settings, or a no-proxy selector
	 * @throws ProxyException 
	 */
	public static ProxySelector retrieveSelectorFromWindowsConfiguration(Map<String, String> proxyConfigs) throws ProxyException {
		ProxySelector selector = null;
		
		final ProxySettings settings = getProxySettings(proxyConfigs);
		final String pacUrl = settings.getAutoConfigURL();
		
		// A PAC selector is tried first; failures are logged rather than thrown so the
		// system-settings fallback below can still run.
		try {
			selector = IEProxySearchHelper.createPacSelector(pacUrl);
		} catch (ProxyEvaluationException e) {
			LogManager.get().log(Level.WARNING, "Failed to initialize Pac Scripting Engine. Probably no engine in classpath.", e);
		} catch (Exception e) {
			LogManager.get().log(Level.WARNING, "Failed to create Proxy Pac selector for Windows configuration.", e);
		}
		
		// A missing properties object is replaced by an empty one and stored back, so the get,
		// remove and setProperty calls below need no null check.
		Properties proxyProps = settings.getProxyProperties();
		if (proxyProps == null) {
			proxyProps = new Properties();
			settings.setProxyProperties(proxyProps);
		}
		
		// Saved before any removal so the exact original string can be restored afterwards.
		String defaultProxySetting = proxyProps.getProperty(DEFAULT_PROXY_KEY);
		
		// a default proxy entry that cannot be parsed is removed temporarily before creating the system selector
		if(isDefaultProxySettingsNullOrEmpty(proxyProps)) {
			if (defaultProxySetting != null) {
				proxyProps.remove(DEFAULT_PROXY_KEY);
			}
		}
		
		// The system selector is only built when no PAC selector was created and a parseable
		// "default" entry remains.
		if (selector == null && proxyProps != null && !isDefaultProxySettingsNullOrEmpty(proxyProps)) {
			//Create proxy selector from system properties
			try {
				ProtocolDispatchSelector proxySelector = IEProxySearchHelper.createProxySelectorForSystem(proxyProps);			
				// The bypass list from the same settings is applied on top of the protocol
				// dispatch selector.
				selector = IEProxySearchHelper.setByPassListOnSelector(settings.getBypassList(), proxySelector);
				
			} catch (Exception e) {
				LogManager.get().log(Level.WARNING, "Failed to create Proxy selector for Windows configuration.", e);
			}
		}
		
		// restore the original default proxy setting
		if(defaultProxySetting != null) {
			proxyProps.setProperty(DEFAULT_PROXY_KEY, defaultProxySetting);
		}
		
		// Never returns null; without PAC or usable system settings all connections go direct.
		if (selector == null) {
			selector = NoProxySelector.getInstance();
		}
		
		return selector;
	}
	
	private static String DEFAULT_PROXY_KEY = "default";
	/**
	 * Checks if the value for key 'default' is missing or cannot be parsed into proxy settings.
	 * @param proxyProps
	 * @return true if there is no usable default proxy setting
	 */
	public static boolean isDefaultProxySettingsNullOrEmpty(Properties proxyProps) {
		// True both when "default" is absent and when it is present but
		// ProxyUtil.parseProxySettings returns null for it.
		String s = proxyProps.getProperty(DEFAULT_PROXY_KEY);
		if (s != null) {
			return null == ProxyUtil.parseProxySettings(s);
		} else {
			return true;
		}
	}
	
	/**
	 * Returns null when detection is automatic or the proxy type is neither HTTP nor SOCKS, so
	 * callers must handle null.
	 */
	public static ProxySelector getProxySelectorForProxyContext(ProxyContext proxyContext) {
		ProxySelector proxySelector = null;
		
		if(!proxyContext.isProxyDetectionAutomatically()) {
			if(Proxy.Type.HTTP.equals(proxyContext.getProxy().getType())) {
				proxySelector = new FixedProxySelector(proxyContext.getProxy().getHost(), proxyContext.getProxy().getPortAsInt());
			} else if(Proxy.Type.SOCKS.equals(proxyContext.getProxy().getType())) {
				proxySelector = new FixedSocksSelector(proxyContext.getProxy().getHost(), proxyContext.getProxy().getPortAsInt());
			}
		}
		
		return proxySelector;
	}
}

/*
 * Installs JVM-wide proxy settings from the model's ProxyContext and applies them to individual
 * requests. applyProxyConfiguration chooses a ProxySelector (none, automatic search with OS
 * fallback, or one built from manual settings), guards it and sets it as the default, together
 * with a new default Authenticator. applyProxy and getProxyURI then read that default selector, so
 * they reflect whatever was installed last. getProxyURI builds a proxy URI with optional
 * URL-encoded credentials, falling back to the configured communication proxy when the default
 * selector returns a direct connection.
 */
package de.ixveza.eclipse.launcher.communication.proxy;

import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.util.ProxyException;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;
import de.ixveza.eclipse.launcher.communication.utils.RequestorTypeCredentialsProvider;
import de.ixveza.eclipse.launcher.core.utils.ProxyUtilities;
import de.ixveza.eclipse.launcher.model.PlatformModel;
import de.ixveza.eclipse.launcher.model.ProxyContext;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.fluent.Request;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;

public class JavaSystemProxyConfigurer implements ProxyConfigurer {

	/**
	 * One static provider is shared by every instance; credentials from the system default
	 * provider pass through HttpRequestContext.fixNTCredentials before they are returned.
	 */
	private static final CredentialsProvider PROXY_SYSTEM_CREDENTIALS_PROVIDER = new RequestorTypeCredentialsProvider(
			null, new SystemDefaultCredentialsProvider() {
				@Override
				public Credentials getCredentials(AuthScope authscope) {
					Credentials credentials = super.getCredentials(authscope);
					return HttpRequestContext.fixNTCredentials(credentials);
				}
			});

	@Override
	public void applyProxyConfiguration(HttpRequestContext requestContext) throws ProxyConfigurationException {
		ApplicationInterface application = requestContext.getApplication();
		PlatformModel model = application.getModel();
		// Without a model, the current JVM proxy defaults stay untouched.
		if (model == null)
			return;

		ProxyContext proxyContext = model.getProxyContext();

		// The property is cleared first, so it is set again only when automatic detection is
		// chosen below.
		System.getProperties().remove("java.net.useSystemProxies"); //$NON-NLS-1$

		try {
			// The system default selector is captured before setDefault below replaces it, so it
			// can serve as the native fallback.
			ProxySelector systemDefaultProxySelector = ProxyUtilities.getSystemDefaultProxySelector();

			ProxySelector proxySelector;
			// With the proxy disabled, every URI goes direct and the system proxy is cleared.
			if (!proxyContext.isProxyEnabled()) {
				proxySelector = NoProxySelector.getInstance();
				ProxyUtilities.setSystemProxy(null);
			} else {
				if (proxyContext.isProxyDetectionAutomatically()) {
					/* Let JRE find proxy config */
					System.setProperty("java.net.useSystemProxies", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					proxySelector = ProxySearch.getProxySelector(application.getCommunicationProxy());
					// An empty automatic search result, null or a NoProxySelector, falls back to
					// the OS selector captured above.
					if (proxySelector == null || proxySelector instanceof NoProxySelector) {
						proxySelector = systemDefaultProxySelector; // Fallback (native OS)
					}
				} else {
					proxySelector = ProxyUtilities.getProxySelectorForProxyContext(proxyContext);
				}
			}

			/* Guard against null returns */
			proxySelector = ProxyUtilities.guard(proxySelector);

			/* Apply proxy selector as new default */
			ProxySelector.setDefault(proxySelector);

			/* Apply proxy authenticator as new default */
			ProxyAuthenticator proxyAuthenticator = application.createProxyAuthenticator();
			// The selector and the authenticator are both process-wide, so they affect every
			// connection in the JVM, not only this request context.
			Authenticator.setDefault(proxyAuthenticator);

		} catch (ProxyException e) {
			// Search failures surface as ProxyConfigurationException.
			throw new ProxyConfigurationException(e);
		}

	}

	@Override
	public void applyProxy(Request request, URI uri) throws ProxyConfigurationException {
		// Relies on the default installed by applyProxyConfiguration; with no default, the request
		// is left unchanged.
		ProxySelector proxySelector = ProxySelector.getDefault();
		if (proxySelector == null)
			return;

		List<Proxy> proxies = proxySelector.select(uri);
		Proxy proxy = null;
		Proxy.Type proxyType = Proxy.Type.DIRECT;
		// Only the first proxy is used, and a DIRECT entry is treated as no proxy. For example, an
		// HTTP proxy at host:3128 leads to viaProxy(HttpHost(host, 3128, "http")), and any
		// non-HTTP type is given the "socks" scheme.
		if (proxies != null && !proxies.isEmpty()) {
			proxy = proxies.get(0);
			proxyType = proxy.type();
			if (proxyType == Proxy.Type.DIRECT)
				proxy = null;
		}

		// The system proxy is updated even when the result is direct, in which case it is set to
		// null.
		ProxyUtilities.setSystemProxy(proxy);

		SocketAddress address = proxy == null ? null : proxy.address();
		// Addresses that are not InetSocketAddress leave the request without a proxy host.
		if (address != null && address instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) address;
			String host = isa.getHostName();
			int port = isa.getPort();
			HttpHost proxyHost = new HttpHost(host, port, proxyType == Proxy.Type.HTTP ? "http" : "socks"); //$NON-NLS-1$ //$NON-NLS-2$
			request.viaProxy(proxyHost);
		}
	}

	@Override
	public CredentialsProvider getProxyCredentialsProvider() {
		return PROXY_SYSTEM_CREDENTIALS_PROVIDER;
	}

	/**
	 * Tries the default selector first; if that yields nothing or DIRECT, it tries the
	 * application's communication proxy, and returns null when that is also direct.
	 */
	public static URI getProxyURI(HttpRequestContext requestGenerator, URI url, boolean includeAuth)
			throws ProxyException, URISyntaxException {

		Proxy proxy = getProxy(url);

		if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
			String communicationProxy = requestGenerator.getApplication().getCommunicationProxy();
			if (!Commons.isEmpty(communicationProxy)) {
				ProxySelector sel = ProxySearch.getProxySelector(communicationProxy);
				proxy = getProxy(sel, url);
			}

			if (proxy == null || proxy.type() == Proxy.Type.DIRECT)
				return null;
		}

		SocketAddress address = proxy.address();
		if (address != null && address instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) address;
			String host = isa.getHostName();
			int port = isa.getPort();
			String schema;
			switch (proxy.type()) {
			case HTTP:
				schema = "http"; //$NON-NLS-1$
				break;
			case SOCKS:
				schema = "socks"; //$NON-NLS-1$
				break;
			// DIRECT has already returned null above, so only an unexpected type reaches here.
			default:
				throw new IllegalArgumentException("Invalid proxy type " + proxy.type()); //$NON-NLS-1$
			}

			String auth = null;

			if (includeAuth) {
				// Credentials are matched by proxy host and port.
				List<ProxyCredentials> credentials = requestGenerator.getApplication().getModel().getProxyContext()
						.getCredentials();
				if (credentials != null) {
					ProxyCredentials proxyCredentials = ProxyAuthenticator.findProxyCredentials(credentials, host, port, null);
					if (proxyCredentials != null) {
						String userName = proxyCredentials.getUsername();
						String password = proxyCredentials.getPassword();

						/* Fix NTLM for NTLM aware proxy */
						String defaultDomain = System.getProperty("http.auth.ntlm.domain"); //$NON-NLS-1$
						// When an NTLM domain is set and the host equals http.proxyHost, the
						// domain is prefixed. For example, domain CORP and user bob become
						// CORP\bob; a name already starting with CORP is left as it is.
						if (defaultDomain != null && !userName.startsWith(defaultDomain)) {
							String proxyHost = System.getProperty("http.proxyHost"); //$NON-NLS-1$
							if (host.equalsIgnoreCase(proxyHost)) {
								userName = String.format("%s\\%s", defaultDomain, userName); //$NON-NLS-1$
							}
						}

						// Both parts are URL-encoded and joined with a colon to form the URI
						// user-info.
						auth = String.format("%s:%s", HttpUtils.urlEncode(userName), HttpUtils.urlEncode(password)); //$NON-NLS-1$
					}
				}
			}

			return new URI(schema, auth, host, port, null, null, null);
		}

		// Reached when the proxy address is null or not an InetSocketAddress.
		throw new IllegalArgumentException("Unable to create an url for proxy address " + address); //$NON-NLS-1$
	}

	public static URI getHttpProxyURI(HttpRequestContext requestGenerator, boolean ssl, boolean includeAuth)
			throws ProxyException, URISyntaxException {
		// Selects the fixed test URI for the scheme, so the proxy is resolved for a generic HTTP
		// or HTTPS target.
		return getProxyURI(requestGenerator, ssl ? ProxySearch.HTTPS_TEST_URI : ProxySearch.HTTP_TEST_URI,
				includeAuth);
	}

	private static Proxy getProxy(URI url) {
		return getProxy(ProxySelector.getDefault(), url);
	}

	private static Proxy getProxy(ProxySelector sel, URI url) {
		// File URIs are never proxied.
		if ("file".equalsIgnoreCase(url.getScheme())) { //$NON-NLS-1$
			return Proxy.NO_PROXY;
		}

		if (sel != null) {
			List<Proxy> proxies = sel.select(url);
			// Uses the first proxy the selector returns; a null selector means a direct
			// connection.
			return proxies.get(0);
		} else {
			return Proxy.NO_PROXY;
		}
	}
}

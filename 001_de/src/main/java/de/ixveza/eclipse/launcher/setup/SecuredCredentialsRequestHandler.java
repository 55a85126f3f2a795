/*
 * Answers the installer's encrypted credential requests. The handler reads the POSTed fields and,
 * for each indexed URL, looks up stored proxy credentials, optionally prompting when none match.
 * The per-URL results are collected as form fields and passed with the session cipher and
 * encrypted parameters to respondEncryptedData. Password characters are blanked once the reply is
 * built or fails.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.communication.DHExchange;
import de.ixveza.eclipse.launcher.communication.HTTPListener;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

class SecuredCredentialsRequestHandler extends SecuredRequestHandler
{
	private final String requestUri;

	SecuredCredentialsRequestHandler(HTTPListener httpListener, DHExchange dhExchange, String requestUri)
	{
		super(httpListener, dhExchange);
		this.requestUri = requestUri;
	}

	public boolean accepts(IHTTPSession session)
	{
		// Matches the exact URI only; the handler is registered as SSL-only by the communication
		// class.
		return this.requestUri.equals(session.getUri());
	}

	Response handle(Cipher sessionCipher, byte[] encryptedParameters, IHTTPSession session) throws Exception
	{
		if (session.getMethod() != Method.POST)
		{
			// Only POST carries the fields read below.
			return HTTPListener.respondError(Response.Status.METHOD_NOT_ALLOWED);
		}

		Map<String, char[]> response = new LinkedHashMap<String, char[]>();
		try
		{
			Map<String, String> data = HTTPListener.parsePostData(session);
			String promptProperty = data.get("prompt");
			// A missing "prompt" means prompting is allowed; any value other than a
			// case-insensitive "true" turns it off.
			boolean prompt = promptProperty == null || Boolean.parseBoolean(promptProperty);
			// Entries are read as url.0, url.1, ... until the first gap; a bare "url" is used only
			// when "url.0" is absent, so "url" plus "url.1" yields two entries and "url.2" without
			// "url.1" is never read.
			for (int i = 0; true; ++i)
			{
				String suffix = "." + i;
				String requestedUrl = data.get("url" + suffix);
				if (requestedUrl == null)
				{
					/*
					 * first url parameter can be without a suffix
					 */
					if (i == 0)
					{
						requestedUrl = data.get("url");
						if (requestedUrl != null)
						{
							suffix = "";
						}
					}
					if (requestedUrl == null)
					{
						break;
					}
				}

				String requestedRealm = data.get("realm" + suffix);
				String requestedScheme = data.get("scheme" + suffix);
				String requestor = data.get("requestor" + suffix);
				String previousUser = data.get("username" + suffix);
				// Each entry's exception becomes an error entry for that suffix, so one bad URL
				// does not fail the others.
				try
				{
					PasswordAuthentication authentication = authenticate(requestedUrl, requestedRealm, requestedScheme, previousUser, prompt, requestor);
					if (authentication == null)
					{
						addNoAuthenticationResponse(response, suffix);
					}
					else
					{
						addAuthenticationResponse(response, suffix, authentication);
					}
				}
				catch (Exception e)
				{
					addAuthenticationErrorResponse(response, suffix, e);
				}
			}

			// Reply fields are "authentication<suffix>" with "success", "unavailable" or "error",
			// plus username/password or error under the same suffix.
			String plainData = HttpUtils.toFormUrlEncoded(response);
			return respondEncryptedData(sessionCipher, encryptedParameters, plainData.getBytes(LauncherHttpClient.UTF8));
		}
		finally
		{
			// Runs even when encoding or encryption throws, overwriting every value, including the
			// password arrays, before the map is cleared.
			for (char[] c : response.values())
			{
				Arrays.fill(c, ' ');
			}
			response.clear();
		}

	}

	private void addAuthenticationErrorResponse(Map<String, char[]> response, String suffix, Exception e)
	{
		response.put("authentication" + suffix, "error".toCharArray());
		response.put("error" + suffix, e.getMessage().toCharArray());
	}

	private void addAuthenticationResponse(Map<String, char[]> response, String suffix, PasswordAuthentication authentication)
	{
		response.put("authentication" + suffix, "success".toCharArray());
		response.put("username" + suffix, authentication.getUserName().toCharArray());
		response.put("password" + suffix, authentication.getPassword());
	}

	private void addNoAuthenticationResponse(Map<String, char[]> response, String suffix)
	{
		response.put("authentication" + suffix, "unavailable".toCharArray());
	}

	private PasswordAuthentication authenticate(String requestedUrl, String requestedRealm, String requestedScheme, String previousUser, boolean prompt, String requestor)
	{
		URL url;
		try
		{
			url = new URL(requestedUrl);
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("Malformed requested url " + requestedUrl + ": " + e.getMessage(), e);
		}

		RequestorType requestorType;
		// Without a requestor the lookup is a proxy lookup; a named type is matched
		// case-insensitively, and anything but PROXY is rejected, becoming an error entry.
		if (requestor == null)
		{
			requestorType = Authenticator.RequestorType.PROXY;
		}
		else
		{
			requestorType = null;
			for (RequestorType type : RequestorType.values())
			{
				if (type.name().equalsIgnoreCase(requestor))
				{
					requestorType = type;
					break;
				}
			}
			if (requestorType == null)
			{
				throw new IllegalArgumentException("Unknown requestor type " + requestor);
			}
			if (requestorType != RequestorType.PROXY)
			{
				// only proxy credentials are supported
				throw new IllegalArgumentException("Unsupported requestor type " + requestor);
			}
		}

		// A URL without an explicit port is looked up with the default port of its protocol.
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		String host = url.getHost();

		// Stored credentials are searched by host, port and realm first, and the user is prompted
		// only when none match and prompting is allowed.
		List<ProxyCredentials> proxyCredentials = httpListener.getLauncher().getModel().getProxyCredentials();

		ProxyCredentials credentials = ProxyAuthenticator.findProxyCredentials(proxyCredentials, host, port, requestedRealm);
		if (credentials != null)
		{
			return ProxyAuthenticator.newAuthenticationFromCredentials(credentials);
		}

		if (prompt)
		{
			// A null from the Authenticator ends up as an "unavailable" entry.
			return Authenticator.requestPasswordAuthentication(host, null, port, url.getProtocol(), requestedRealm, requestedScheme, url, requestorType);
		}

		return null;
	}

}

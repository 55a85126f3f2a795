package de.ixveza.eclipse.launcher.communication.proxy;

import java.util.Properties;

/**
 * Object holding information about proxy settings.
 *
 */
public class ProxySettings
{
	private Properties proxyProperties;
	private String bypassList;
	/**
	 * This defaults to an empty string only with the no-argument constructor. The three-argument
	 * constructor may store null.
	 */
	private String autoConfigURL = ""; //$NON-NLS-1$ 
	/**
	 * Creates a new ProxySettings instance
	 *
	 * @param proxyProperties
	 *            the proxy properties
	 * @param bypassList
	 *            the non proxy hosts
	 * @param autoConfigUrl
	 *            the PAC url
	 */
	public ProxySettings(Properties proxyProperties, String bypassList, String autoConfigUrl)
	{
		// The given Properties is stored as is, so later changes by the caller show through.
		setProxyProperties(proxyProperties);
		this.bypassList = bypassList;
		this.autoConfigURL = autoConfigUrl;
	}

	public ProxySettings()
	{

	}

	/**
	 * The hosts that bypass the proxy
	 *
	 * @return the non proxy hosts
	 */
	public String getBypassList()
	{
		return bypassList;
	}

	/**
	 * @param bypassList
	 *            the bypassList to set
	 */
	public void setBypassList(String bypassList)
	{
		this.bypassList = bypassList;
	}

	public Properties getProxyProperties()
	{
		return proxyProperties;
	}

	public void setProxyProperties(Properties proxyProperties)
	{
		this.proxyProperties = proxyProperties;
	}

	public void setAutoConfigURL(String autoConfigURL)
	{
		this.autoConfigURL = autoConfigURL;
	}
	
	public String getAutoConfigURL()
	{
		return autoConfigURL;
	}

}

package de.ixveza.eclipse.launcher.communication.proxy;

/**
 * Exception thrown if the resolution of proxy settings and configuration failed.
 * 
 */
public class ProxyConfigurationException extends Exception
{
	/**
	 * This is a checked exception, so callers of the configurer methods must catch or declare it.
	 */
	public ProxyConfigurationException()
	{
		super();
	}

	public ProxyConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ProxyConfigurationException(String message)
	{
		super(message);
	}

	public ProxyConfigurationException(Throwable cause)
	{
		super(cause);
	}

}

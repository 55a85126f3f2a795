package de.ixveza.eclipse.launcher.model;

import java.io.Serializable;

/**
 * User name and password for one proxy. The proxy is the identity "host:port&realm" built by
 * HttpUtils.getIdentity; an empty realm matches every realm of that host and port.
 */
public class ProxyCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	private String proxy;
	private String username;
	private String password;

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

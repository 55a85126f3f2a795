/*
 * Holds the proxy settings: whether a proxy is used, whether it is detected automatically, the
 * manual proxy and stored credentials. Repeated calls to proxyAuthWasClosed switch the proxy off,
 * and re-enabling resets that count. fireChanged sets the changed flag and posts an event.
 */
package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.events.ProxyConfigurationChangedEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProxyContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private int closeProxyAuthCounter = 0;

	/**
	 * After the third call the proxy stays off. Later calls keep counting, and only
	 * setProxyEnabled(true) brings the count back to zero.
	 */
	public void proxyAuthWasClosed() {
		closeProxyAuthCounter++;
		if (closeProxyAuthCounter >= 3) {
			isProxyEnabled = false;
		}
	}

	private boolean isProxyEnabled = true;

	public boolean isProxyEnabled() {
		return isProxyEnabled;
	}

	/**
	 * Disabling leaves the counter as it is, so after re-enabling it again takes three closes to
	 * switch off.
	 */
	public void setProxyEnabled(boolean isProxyEnabled) {
		this.isProxyEnabled = isProxyEnabled;
		if (isProxyEnabled) {
			closeProxyAuthCounter = 0;
		}
	}

	private boolean isProxyDetectionAutomatically = true;

	private Proxy proxy;

	private List<ProxyCredentials> proxyCredentials;

	public boolean isProxyDetectionAutomatically() {
		return isProxyDetectionAutomatically;
	}

	public void setProxyDetectionAutomatically(boolean isProxyDetectionAutomatically) {
		this.isProxyDetectionAutomatically = isProxyDetectionAutomatically;
	}

	/**
	 * The Proxy is created lazily on first read, so this never returns null, even after
	 * setProxy(null).
	 */
	public Proxy getProxy() {
		if (proxy == null) {
			proxy = new Proxy();
		}
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Returns the live list, created on first use, so entries the caller adds stay in this
	 * context.
	 */
	public List<ProxyCredentials> getCredentials() {
		if (proxyCredentials == null) {
			proxyCredentials = new ArrayList<>();
		}
		return proxyCredentials;
	}

	public void setCredentials(List<ProxyCredentials> proxyCredentials) {
		this.proxyCredentials = proxyCredentials;
	}

	private boolean wasChanged = false;

	public void setWasChanged(boolean wasChanged) {
		this.wasChanged = wasChanged;
	}

	public boolean wasChanged() {
		return wasChanged;
	}

	/**
	 * Marks the settings as changed and tells the listeners (ProxyConfigurationChangedEvent).
	 */
	public void fireChanged(ApplicationInterface application) {
		// The flag is set even without an event bus, so the change still shows through
		// wasChanged().
		setWasChanged(true);
		if (application.getEventBus() != null) {
			application.getEventBus().post(new ProxyConfigurationChangedEvent());
		}
	}
}

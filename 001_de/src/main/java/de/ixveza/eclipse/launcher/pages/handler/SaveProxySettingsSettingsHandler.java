/*
 * Validates proxy settings sent from a settings page, then stores them in the model's ProxyContext
 * and the JVM system properties before activating the page given at construction. Parameters
 * arrive as strings in a fixed order: enabled, automatic, host, port, username, password and, for
 * manual setup, the type. A failed check returns the result of showMessage with a validation error
 * and does not activate the next page. Values written before that check stay in the context, and
 * fireChanged runs only on the success path.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.core.utils.ProxyUtilities;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Proxy;
import de.ixveza.eclipse.launcher.model.ProxyContext;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.net.InetAddress;
import java.net.Proxy.Type;

public class SaveProxySettingsSettingsHandler extends SimpleActionHandler{

	private Page<?> nextPage;
	
	public SaveProxySettingsSettingsHandler(Page<?> nextPage) {
		this.nextPage = nextPage;
	}

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		// Any value other than the exact string "true" counts as false.
		boolean isEnabled = "true".equals(parameters[0]);
		boolean isAutomatic = "true".equals(parameters[1]);
		String host = parameters[2];
		String port = parameters[3];
		String username = parameters[4];
		String password = parameters[5];
		
		Model model = launcher.getModel();
		ProxyContext proxyContext = model.getProxyContext();
		proxyContext.setProxyEnabled(isEnabled);
		
		if(isEnabled){
			ProxyUtilities.setSystemProxy(null);
			proxyContext.setProxyDetectionAutomatically(isAutomatic);
			if(isAutomatic == false){
				// Seven or more parameters are needed here because the type is the seventh one.
				if(parameters.length < 7){
					return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("ProxySettingsPage.ValidationError.NoTypeSelected")); //$NON-NLS-1$
				}
				String type = parameters[6];
				try {
					if (host == null || host.isEmpty()) {
						throw new Exception();
					}
					// A host that can't be resolved, like an empty one, is reported with the
					// invalid-hostname message.
					InetAddress.getByName(host);
				} catch (Exception e) {
					return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("ProxySettingsPage.ValidationError.InvalidHostnameSpecification")); //$NON-NLS-1$
				}
				try {
					if (port == null || port.isEmpty()) {
						throw new Exception();
					}
					int portNumber = Integer.parseInt(port);
					// Ports 0 through 65535 pass, e.g. "8080"; "70000" or "abc" fail.
					if(portNumber < 0 || portNumber > 65535){
						throw new Exception();
					}
					ProxyCredentials proxyCredentials = ProxyAuthenticator.setProxyCredentials(proxyContext.getCredentials(), host, portNumber, username, password);
					Proxy proxy = proxyContext.getProxy();
					proxy.setHost(host);
					proxy.setPort(portNumber);
					// Type.valueOf throws for an unknown name, and that exception, like any from
					// the credential or proxy setters, is reported as an invalid port.
					proxy.setType(Type.valueOf(type));
					proxy.setProxyCredentials(proxyCredentials);
					handle(proxy);
					
				} catch (Exception e) {
					return launcher.showMessage(MessageType.VALIDATION_ERROR, Messages.getString("ProxySettingsPage.ValidationError.InvalidPortSpecification")); //$NON-NLS-1$
				}
			}	
		}
		proxyContext.fireChanged(launcher);
		return nextPage.activate();
	}
	
	private void handle(Proxy proxy){
		
		// HTTP settings fill both the http and https properties, SOCKS fills only the socks pair,
		// and any other type sets nothing.
		if(Type.HTTP.equals(proxy.getType())){
			System.setProperty("http.proxyHost", proxy.getHost()); //$NON-NLS-1$
			System.setProperty("http.proxyPort", proxy.getPort()); //$NON-NLS-1$
			System.setProperty("https.proxyHost", proxy.getHost()); //$NON-NLS-1$
			System.setProperty("https.proxyPort", proxy.getPort()); //$NON-NLS-1$
		}else if(Type.SOCKS.equals(proxy.getType())){
			System.setProperty("socksProxyHost", proxy.getHost()); //$NON-NLS-1$
			System.setProperty("socksProxyPort", proxy.getPort()); //$NON-NLS-1$
		}
	}
}

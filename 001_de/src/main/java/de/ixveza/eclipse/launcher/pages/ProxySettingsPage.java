/*
 * Settings page for the network proxy. init fills the form from the model's proxy context and
 * registers the save and cancel actions. The nested SaveSettingsHandler reads the submitted form
 * fields in a fixed order, validates manual settings, updates the proxy context and proxy, sets
 * the matching Java proxy system properties and then activates the page it was given.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProxyContext;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.SaveProxySettingsSettingsHandler;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.net.Proxy;

public class ProxySettingsPage extends Page<ProxySettingsPage> {

	@Override
	public void init() {
		super.init();
		// Handlers are registered here rather than in the constructor because they need the
		// launcher and nextPage, which are only available once the page is initialized.
		registerHandlers();

		Launcher launcher = getLauncher();
		ProxyContext proxyContext = launcher.getModel().getProxyContext();
		Proxy.Type type = proxyContext.getProxy().getType();
		// The field order is enabled, automatic, host, port, username, password, type. A null type
		// is sent as empty text, and a set type is sent as its name, such as HTTP.
		setInputFieldValues(launcher, proxyContext.isProxyEnabled(), proxyContext.isProxyDetectionAutomatically(),
				proxyContext.getProxy().getHost(), proxyContext.getProxy().getPort(),
				proxyContext.getProxy().getProxyCredentials().getUsername(),
				proxyContext.getProxy().getProxyCredentials().getPassword(), type == null ? "" : type);

	}

	private void registerHandlers() {
		registerAction("save", new SaveProxySettingsSettingsHandler(nextPage));
		// Replaces Page's default cancel handler, which has no target page, with one returning to
		// SettingsPage.
		registerAction("cancel", new CancelHandler(getLauncher().getPage(SettingsPage.class)));
	}

	private class SaveSettingsHandler extends SimpleActionHandler {
		private Page<?> nextPage;

		public SaveSettingsHandler(Page<?> nextPage) {
			this.nextPage = nextPage;
		}

		@Override
		public Object action(Launcher launcher, String id, String... parameters) throws Exception {
			// The parameters arrive in the same order init writes the fields; only the exact
			// string "true" counts as true.
			boolean isEnabled = "true".equals(parameters[0]);
			boolean isAutomatic = "true".equals(parameters[1]);
			String host = parameters[2];
			String port = parameters[3];
			String username = parameters[4];
			String password = parameters[5];

			Model model = launcher.getModel();
			// Host and port are required only for an enabled manual proxy. For example, enabled
			// and not automatic with an empty port shows the validation error, and nothing is
			// stored.
			if (isEnabled && !isAutomatic && (host == null || host.isEmpty() || port == null || port.isEmpty())) {
				return launcher.showMessage(MessageType.VALIDATION_ERROR,
						Messages.getString("ProxySettingsPage.ValidationError"));
			}
			// Disabling stores only the flag; the host, port and type kept from earlier saves stay
			// in the model.
			model.getProxyContext().setProxyEnabled(isEnabled);
			model.getProxyContext().setWasChanged(true);
			if (isEnabled) {
				model.getProxyContext().setProxyDetectionAutomatically(isAutomatic);
				if (!isAutomatic) {
					String type = parameters[6];
					ProxyCredentials proxyCredentials = new ProxyCredentials();
					proxyCredentials.setPassword(password);
					proxyCredentials.setUsername(username);
					proxyCredentials.setProxy(HttpUtils.getIdentity(host, Integer.valueOf(port), null));
					// Each manual save appends a new credentials entry to the context's list.
					model.getProxyContext().getCredentials().add(proxyCredentials);
					de.ixveza.eclipse.launcher.model.Proxy proxy = model.getProxyContext().getProxy();
					proxy.setHost(host);
					proxy.setPort(Integer.valueOf(port));
					// The type text must be a Proxy.Type constant name such as HTTP or SOCKS;
					// valueOf throws for anything else, as Integer.valueOf does for a non-numeric
					// port.
					proxy.setType(Proxy.Type.valueOf(type));
					proxy.setProxyCredentials(proxyCredentials);
					handle(proxy);

				}
			}

			return nextPage.activate();
		}

		private void handle(de.ixveza.eclipse.launcher.model.Proxy proxy) {
			// HTTP sets both the http and https properties to the same host and port, SOCKS sets
			// the socks properties, and any other type sets none.
			if (Proxy.Type.HTTP.equals(proxy.getType())) {
				System.setProperty("http.proxyHost", proxy.getHost());
				System.setProperty("http.proxyPort", proxy.getPort());

				System.setProperty("https.proxyHost", proxy.getHost());
				System.setProperty("https.proxyPort", proxy.getPort());
			} else if (Proxy.Type.SOCKS.equals(proxy.getType())) {
				System.setProperty("socksProxyHost", proxy.getHost());
				System.setProperty("socksProxyPort", proxy.getPort());
			}
		}
	}
}

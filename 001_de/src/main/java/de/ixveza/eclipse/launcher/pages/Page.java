/*
 * Base class for launcher pages whose HTML runs in an embedded browser. Each page keeps a map from
 * JavaScript action ids to handlers; the constructor fills it with shared defaults, and subclass
 * constructors add or replace entries. action() dispatches a call from the page's script to the
 * matching handler. Scripts go the other way through the launcher's executeScript, which refresh,
 * setUIEnabled, the spinner helpers and setInputFieldValues build on. The launcher is stored by
 * init(Launcher, JavascriptBridge), so calls that use getLauncher need that to have happened
 * first.
 */
package de.ixveza.eclipse.launcher.pages;

import com.teamdev.jxbrowser.chromium.JSValue;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.events.UsageEvent;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.BrowseHandler;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.CloseHandler;
import de.ixveza.eclipse.launcher.pages.handler.CloseMessagePaneHandler;
import de.ixveza.eclipse.launcher.pages.handler.DebugHandler;
import de.ixveza.eclipse.launcher.pages.handler.HandlerMethodHandler;
import de.ixveza.eclipse.launcher.pages.handler.LoginPageHandler;
import de.ixveza.eclipse.launcher.pages.handler.LogoutHandler;
import de.ixveza.eclipse.launcher.pages.handler.NotificationHandler;
import de.ixveza.eclipse.launcher.pages.handler.OpenExternalLinkHandler;
import de.ixveza.eclipse.launcher.pages.handler.QuitHandler;
import de.ixveza.eclipse.launcher.pages.handler.RegisterPageHandler;
import de.ixveza.eclipse.launcher.pages.handler.ReportHandler;
import de.ixveza.eclipse.launcher.pages.handler.UninstallLauncherHandler;
import de.ixveza.eclipse.launcher.pages.handler.confirmationPage.ProxySettingsHandler;
import de.ixveza.eclipse.launcher.pages.handler.confirmationPage.SettingsHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.CreateHandler;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javafx.concurrent.Task;

public abstract class Page<P extends Page<P>> {
	private Launcher launcher;

	/**
	 * One handler per id, because put replaces any earlier entry. The wildcard lets handlers
	 * written for a supertype page serve this page too.
	 */
	private Map<String, ActionHandler<? super P>> actionHandlerRegister = new HashMap<String, ActionHandler<? super P>>();

	protected Page<?> nextPage; // TODO: refactor to local variable where
								// needed?

	/** Return name of file loaded for this page. By default, Subclass name is used. **/
	public String getFileName() {
		// For example, LoginPage loads "/html/LoginPage.html". Subclasses change only the middle
		// part through getSimpleNameForFile.
		return "/html/" + getSimpleNameForFile() + ".html";
	}

	protected String getSimpleNameForFile() {
		return getClass().getSimpleName();
	}

	/**
	 * Runs before the subclass constructor body, so ids registered there, such as close in
	 * LicensePage, replace these defaults. The launcher is still null at this point, so these
	 * handlers cannot be given launcher-dependent arguments.
	 */
	public Page() {
		registerAction("browse", new BrowseHandler());
		registerAction("quit", new QuitHandler());
		registerAction("close", new CloseHandler());
		registerAction("uninstall-launcher", new UninstallLauncherHandler());
		registerAction("debug", new DebugHandler());
		registerAction("report", new ReportHandler());
		registerAction("cancel", new CancelHandler(null));
		registerAction("login-page", new LoginPageHandler());
		registerAction("register-page", new RegisterPageHandler());
		registerAction("open-external-link", new OpenExternalLinkHandler());
		registerAction("logout", new LogoutHandler());
		registerAction("closeMessagePane", new CloseMessagePaneHandler());
		registerAction("settings", new SettingsHandler());
		registerAction("proxy-settings", new ProxySettingsHandler());
		registerAction("create", new CreateHandler());
		registerAction("notification", new NotificationHandler());
		HandlerMethodHandler.register(this);
	}

	/**
	 * Called once when the launcher creates the page.
	 */
	public void init(Launcher launcher, JavascriptBridge javascriptBridge) {
		// The bridge argument is not kept; only the launcher is stored for later calls.
		setLauncher(launcher);
	}

	/**
	 * Called after init() each time the page's HTML has loaded; subclasses fill the page here.
	 */
	public void onLoad() {
	}

	/**
	 * Marks the body for Linux-specific styling before the first refresh fills the page.
	 */
	public void init() {
		if (OSUtils.get().IS_OS_LINUX) {
			getLauncher().executeScript("$('body').toggleClass('linux', true);");
		}
		refresh();
	}

	public void refresh() {
		try {
			// Shows the account area: the escaped e-mail plus the login state, or an empty account
			// marked not logged in when no e-mail is stored.
			String eMail = this.getLauncher().getModel().getSession().getEmail();
			boolean loggedIn = this.getLauncher().getCommunication().hasLogin();
			if (eMail != null) {
				this.getLauncher().executeScript(
						"showAccount('" + JavascriptBridge.escapeSingleQuote(eMail) + "'," + loggedIn + ")");
			} else {
				this.getLauncher().executeScript("showAccount('',false)");
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, so a page still loads when the session or
			// communication state cannot be read.
			launcher.log(Level.SEVERE, "Error while refreshing the model ", e);
		}
	}

	/** Refreshes the page asynchronously. **/
	public void refreshLater() {
		getLauncher().start(new Runnable() {
			public void run() {
				refresh();
			}
		}, true);
	}

	public Launcher getLauncher() {
		return launcher;
	}

	public Object action(String id, String... parameters) throws Exception {
		ActionHandler<? super P> handler = actionHandlerRegister.get(id);
		if (handler != null) {
			// The raw cast is needed because the handler is typed for a supertype of P while this
			// is only known as Page; the register's generic bound makes it hold.
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Object result = ((ActionHandler) handler).action(this, id, parameters);
			return result;
		}

		// Unknown actions whose first parameter is "ga" are ignored
		if (parameters.length > 0 && parameters[0].equals("ga")) {
			return null;
		}

		// Any other unregistered id fails loudly, naming the id and its parameters.
		throw new RuntimeException("Unknown JavaScript action '" + id + "(" + Arrays.asList(parameters) + ")'.");
	}

	public void registerAction(String id, ActionHandler<? super P> handler) {
		actionHandlerRegister.put(id, handler);
	}

	public Future<? extends Page<?>> activate() {
		return getLauncher().switchPage(this);
	}

	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	/**
	 * Each focus posts a UsageEvent. The null return means there is no follow-up work to wait for.
	 */
	public Future<?> focused() {
		launcher.getEventBus().post(new UsageEvent());
		return null;
	}

	public void leave() { // do nothing
	}

	/**
	 * nextPage is the page about to be shown, null when the launcher quits.
	 */
	public void leave(Page<?> nextPage) {
		// Ignores the argument and delegates to leave(), so subclasses overriding only leave()
		// still run on every page switch.
		leave();
	}

	/**
	 * FX thread only.
	 */
	public Object executeScript(String script) {
		return getLauncher().executeScript(script);
	}

	/**
	 * Runs the script later on the FX thread and hands its value to resultRunnable.
	 */
	public void executeScript(final String script, final JavascriptBridge.JSResultRunnable resultRunnable) {
		// The script's return value is wrapped in a JSValue before the callback gets it. Running
		// it through launcher.start with true defers it.
		getLauncher().start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				resultRunnable.run(new JSValue(executeScript(script)));
				return null;
			}
		}, true);
	}

	public void setUIEnabled(boolean enabled) {
		executeScript("setUIEnabled(" + enabled + ");");
	}

	/**
	 * The flag is handed to the page's script.
	 */
	public void showLoadingSpinner(boolean flag) {
		executeScript("showLoadingSpinner(" + flag + ");");
	}

	public void hideLoadingSpinner(boolean flag) {
		executeScript("hideLoadingSpinner(" + flag + ");");
	}

	public void setNextPage(Page<?> nextPage) {
		this.nextPage = nextPage;
	}

	/**
	 * Builds one setInputFieldValues call with arguments in the order given, which must match the
	 * page script's field order.
	 */
	protected void setInputFieldValues(Launcher launcher, Object... values) {
		StringBuilder sb = new StringBuilder();
		sb.append("setInputFieldValues(");

		int i = 0;
		for (Object value : values) {

			// Booleans stay bare JavaScript literals. Everything else, numbers included, is quoted
			// after escapePath, and null becomes an empty quoted string.
			if (value instanceof Boolean) {
				sb.append(value);
			} else {
				sb.append("'" + StringUtils.escapePath(value == null ? "" : value.toString()) + "'");
			}
			i++;

			// i counts values already written, so a comma goes between values but never after the
			// last; three values give two commas.
			if (i < values.length) {
				sb.append(",");
			}
		}
		sb.append(");");
		launcher.executeScript(sb.toString());
	}
}

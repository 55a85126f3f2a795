/*
 * A confirmation page whose uninstall action, when the first parameter is "ok", uninstalls the
 * launcher setup and quits; any other answer activates the next page.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;

public class ConfirmUninstallPage extends Page<ConfirmUninstallPage> {

	public ConfirmUninstallPage() {
		super();
		registerAction("uninstall", new ActionHandler<Page<?>>() {

			@Override
			public Object action(final Page<?> page, final String id, final String... parameters) throws Exception {
				if ("ok".equals(parameters[0])) {

					ConfirmUninstallPage.this.getLauncher().getLauncherSetup().uninstall();

					ConfirmUninstallPage.this.getLauncher().quit();
				} else {
					ConfirmUninstallPage.this.nextPage.activate();
				}
				// True is returned for both answers.
				return true;

			}
		});

	}

}

/*
 * Login page that adds login, password restore, switch-to-register and OAuth login actions on top
 * of the actions every Page registers.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.OAuthLoginActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.loginPage.LoginHandler;
import de.ixveza.eclipse.launcher.pages.handler.loginPage.RestorePasswordHandler;
import de.ixveza.eclipse.launcher.pages.handler.loginPage.SwitchRegisterHandler;

public class LoginPage extends Page<LoginPage> {

    /**
     * Registered after Page's defaults, so an id that clashed with a default would replace it.
     */
    public LoginPage() {
        registerAction("login", new LoginHandler());
        registerAction("restorePassword", new RestorePasswordHandler());
        registerAction("switchRegister", new SwitchRegisterHandler());
        registerAction("oauthLogin", new OAuthLoginActionHandler());
    }
}

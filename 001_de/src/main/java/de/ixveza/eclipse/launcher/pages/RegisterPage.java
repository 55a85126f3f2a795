/*
 * Registration page that adds switch-to-login, register, legal document and OAuth login actions to
 * the shared Page actions.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.OAuthLoginActionHandler;
import de.ixveza.eclipse.launcher.pages.handler.registerPage.RegisterHandler;
import de.ixveza.eclipse.launcher.pages.handler.registerPage.SwitchLoginHandler;

public class RegisterPage extends Page<RegisterPage> {

    /**
     * legal reuses OpenLegalHandler, so terms and privacy links behave as on the license pages.
     */
    public RegisterPage() {
        registerAction("switchLogin", new SwitchLoginHandler());
        registerAction("register", new RegisterHandler());
        registerAction("legal", new OpenLegalHandler());
        registerAction("oauthLogin", new OAuthLoginActionHandler());
    }

}

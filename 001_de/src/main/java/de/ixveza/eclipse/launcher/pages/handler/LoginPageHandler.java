/*
 * With exactly two arguments it logs in and passes them as the two login values; with any other
 * count it activates the login page.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.LoginPage;

public class LoginPageHandler extends SimpleActionHandler {
    
    @Override
    public Object action(Launcher launcher, String id, String... args) {
    	if (args.length == 2) {
    		//performs a login
    		return launcher.login(args[0], args[1]) ;
    	} else {
    		//or asks to login
    		return launcher.getPage(LoginPage.class).activate();
    	}
    }
}

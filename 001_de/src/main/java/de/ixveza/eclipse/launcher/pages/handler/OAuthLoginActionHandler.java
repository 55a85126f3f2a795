/*
 * Starts an OAuth login with args[0] and returns its result; an empty argument array throws
 * ArrayIndexOutOfBoundsException.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;

public class OAuthLoginActionHandler extends SimpleActionHandler {
    
    @Override
    public Object action(Launcher launcher, String id, String... args) throws Exception {
        return launcher.loginOAuth(args[0]);
    }
    
}

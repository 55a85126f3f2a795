/*
 * Handles the OK button by activating the start page and returning the result of that activation.
 */
package de.ixveza.eclipse.launcher.pages.handler.editProfilePage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

/**
 * Handles action on selection of "OK" button
 */
public class OkHandler extends SimpleActionHandler {
  @Override
  public Object action(Launcher launcher, String id, String... data) {
    return launcher.getPage(StartPage.class).activate();
  }
}

/*
 * Handles macOS autostart only, through the autostart_mac.sh script. Registering calls the script
 * with CREATE and the target's file name as title. The returned Shortcut stores that title rather
 * than a file path, and unregisterAutostart passes it back to the same script with DELETE. Every
 * other operation logs at fine level and returns null or does nothing.
 */
package de.ixveza.eclipse.launcher.setup.impl;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Shortcut;
import de.ixveza.eclipse.launcher.setup.LauncherSetup;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

public class MacShortcutHandler extends AbstractLauncherShortcutHandler
{
  public static final Logger log = LogManager.get().getLogger(MacShortcutHandler.class.getName());

  public MacShortcutHandler(LauncherSetup setup)
  {
    super(setup);
  }

  @Override
  public Shortcut registerAutostart(String shortcutTarget) throws FileNotFoundException, IOException
  {
    String title = getShortcutTitle(shortcutTarget);

    ShortcutPathProcessor processor = new ShortcutPathProcessor();
    // The final "true" is handed to the script as-is; the exit status is not checked, only the
    // printed lines.
    OSUtils.get().executeScriptFile("autostart_mac.sh", processor, "CREATE", title, shortcutTarget, "true");
    boolean hasError = false;
    // All collected output lines are scanned, not just the first. For example, "Error: exists" or
    // "ERROR x" counts as failure because the match ignores case. Empty output counts as success.
    Set<String> resultList = processor.getResultList();
    for (String message : resultList) {
      if (message.toLowerCase().startsWith("error")) {
        hasError = true;
        break;
      }
    }

    if (!hasError) {
      Shortcut shortcut = new Shortcut();
      shortcut.setType(Shortcut.Type.AUTOSTART);
      // The path holds the title, since that is the key the DELETE call needs.
      shortcut.setPath(title);
      return shortcut;
    }
    return null;
  }

  @Override
  public Shortcut createDesktopShortcut(String shortcutTarget) throws FileNotFoundException, IOException
  {
    log.fine("Creating desktop shortcuts on mac is not supported yet");
    return null;
  }

  @Override
  public Shortcut createProfileDesktopShortcut(Profile profile) throws FileNotFoundException, IOException
  {
    log.fine("Profile desktop shortcuts on mac is not supported yet");
    return null;
  }

  @Override
  public void updateProfileDesktopShortcuts(Profile profile, String oldProfileId)
  {
    log.fine("Profile desktop shortcuts on mac are not supported yet");
  }

  @Override
  public void deleteProfileDesktopShortcuts(Profile profile) throws FileNotFoundException, IOException
  {
    log.fine("Profile desktop shortcuts on mac are not supported yet");
  }

  @Override
  public Shortcut createStartMenuShortcut(String shortcutTarget) throws FileNotFoundException, IOException
  {
    log.fine("Creating startmenu shortcuts on mac is not supported yet");
    return null;
  }

  @Override
  public void unregisterAutostart(Shortcut autostartShortcut) throws FileNotFoundException, IOException
  {
    // No processor is given, so the script's output is not read and failures are not detected.
    OSUtils.get().executeScriptFile("autostart_mac.sh", null, "DELETE", autostartShortcut.getPath());
  }

  @Override
  public void removeDesktopShortcut(Shortcut desktopShortcut) throws FileNotFoundException, IOException
  {
    log.fine("Removing desktop shortcuts on mac is not supported yet");
  }

  @Override
  public void removeStartMenuShortcut(Shortcut startMenuShortcut) throws FileNotFoundException, IOException
  {
    log.fine("Removing startmenu shortcuts on linux is not supported yet");
  }

  @Override
  public void pinToTaskBar(String shortcutTarget) throws FileNotFoundException, IOException
  {
    log.fine("Pin to taskbar on linux is not supported yet");
  }

  @Override
  public void unpinFromTaskBar(String shortcutTarget) throws FileNotFoundException, IOException
  {
    log.fine("Unin to taskbar on linux is not supported yet");
  }

  @Override
  protected String getShortcutTitle(String shortcutTarget)
  {
    // For a target such as /Applications/Launcher.app, the title is "Launcher.app".
    return new File(shortcutTarget).getName();
  }
}

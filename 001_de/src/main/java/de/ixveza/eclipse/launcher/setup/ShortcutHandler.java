package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Shortcut;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Cross-plaform handler interface for creation and removal of shortcuts and autostart-services for common platforms.
 */
public interface ShortcutHandler
{
  /**
   * Creates a new autostart shortcut that is linked to the given shortcutTarget path.
   * <p>The autostart will be executed in the system's current user context and triggered by startup.</p>
   *
   * @param shortcutTarget The target resource the shortcut should point to
   */
  Shortcut registerAutostart(String shortcutTarget) throws FileNotFoundException, IOException;

  /**
   * Removes the autostart shortcut from the user's autostart folder.
   *
   * @param autostartShortcut The autostart shortcut to be deleted.
   */
  void unregisterAutostart(Shortcut autostartShortcut) throws FileNotFoundException, IOException;

  /**
   * Creates a Desktop shortcut, executing the launcher in the context of the given profile when executed.
   * <p>The label of this shortcut should always be that of the current profile, while the icon may vary if a profile uses a different icon at some point.</p>
   *
   * @param profile The profile the shortcut should start the launcher with
   */
  Shortcut createProfileDesktopShortcut(Profile profile) throws FileNotFoundException, IOException;

  /**
   * Creates a start menu shortcut, executing the launcher in the context of the given profile when executed.
   * <p>Returns {@code null} where start menu shortcuts are not supported.</p>
   *
   * @param profile The profile the shortcut should start the launcher with
   */
  default Shortcut createProfileStartMenuShortcut(Profile profile) throws FileNotFoundException, IOException
  {
    return null;
  }

  /**
   * Updates the Desktop shortcuts belonging to the given profile because its data has changed.
   *
   * @param profile      The changed profile that should be updated.
   * @param oldProfileId The profile's ID before it has changed
   */
  void updateProfileDesktopShortcuts(Profile profile, String oldProfileId) throws FileNotFoundException, IOException;

  /**
   * Removes all Desktop shortcuts that belong to the given profile.
   *
   * @param profile The profile to remove all Desktop shortcuts for
   */
  void deleteProfileDesktopShortcuts(Profile profile) throws FileNotFoundException, IOException;

  /**
   * Creates a Desktop shortcut, executing the launcher when clicked.
   *
   * @param shortcutTarget The target resource the shortcut should point to
   */
  Shortcut createDesktopShortcut(String shortcutTarget) throws FileNotFoundException, IOException;

  /**
   * Removes the user's desktop shortcut.
   *
   * @param desktopShortcut The desktop shortcut to be deleted.
   */
  void removeDesktopShortcut(Shortcut desktopShortcut) throws FileNotFoundException, IOException;

  /**
   * Creates a start menu shortcut, executing the launcher when clicked.
   *
   * @param shortcutTarget The target resource the shortcut should point to
   */
  Shortcut createStartMenuShortcut(String shortcutTarget) throws FileNotFoundException, IOException;

  /**
   * Removes the user's start menu shortcut.
   *
   * @param startMenuShortcut The start menu shortcut to be deleted.
   */
  void removeStartMenuShortcut(Shortcut startMenuShortcut) throws FileNotFoundException, IOException;

  /**
   * Pins the application that is started by the specified shortcutTarget resource to the user's task bar.
   *
   * @param shortcutTarget The target resource the shortcut should point to
   */
  void pinToTaskBar(String shortcutTarget) throws FileNotFoundException, IOException;

  /**
   * Unpins the application that is started by the specified shortcutTarget resource from the user's task bar.
   *
   * @param shortcutTarget The target resource the shortcut should point to
   */
  void unpinFromTaskBar(String shortcutTarget) throws FileNotFoundException, IOException;

  /**
   * Stub ShortcutHandler that does not create any shortcuts, just returning {@code null} instead.
   *
   * @see ShortcutHandler
   */
  class Stub implements ShortcutHandler
  {
    @Override
    public Shortcut registerAutostart(String shortcutTarget) throws FileNotFoundException, IOException
    {
      return null;
    }

    @Override
    public void unregisterAutostart(Shortcut autostartShortcut) throws FileNotFoundException, IOException
    {
    }

    @Override
    public Shortcut createDesktopShortcut(String shortcutTarget) throws FileNotFoundException, IOException
    {
      return null;
    }

    @Override
    public void removeDesktopShortcut(Shortcut desktopShortcut) throws FileNotFoundException, IOException
    {
    }

    @Override
    public Shortcut createProfileDesktopShortcut(Profile profile) throws FileNotFoundException, IOException
    {
      return null;
    }

    @Override
    public void updateProfileDesktopShortcuts(Profile profile, String oldProfileId) throws FileNotFoundException, IOException
    {
    }

    @Override
    public void deleteProfileDesktopShortcuts(Profile profile) throws FileNotFoundException, IOException
    {
    }

    @Override
    public Shortcut createStartMenuShortcut(String shortcutTarget) throws FileNotFoundException, IOException
    {
      return null;
    }

    @Override
    public void removeStartMenuShortcut(Shortcut startMenuShortcut) throws FileNotFoundException, IOException
    {
    }

    @Override
    public void pinToTaskBar(String shortcutTarget) throws FileNotFoundException, IOException
    {
    }

    @Override
    public void unpinFromTaskBar(String shortcutTarget) throws FileNotFoundException, IOException
    {
    }
  }
}

package de.ixveza.eclipse.launcher.setup.impl;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.ProfileShortcut;
import de.ixveza.eclipse.launcher.model.SetupInformation;
import de.ixveza.eclipse.launcher.model.Shortcut;
import de.ixveza.eclipse.launcher.setup.LauncherSetup;
import de.ixveza.eclipse.launcher.setup.ShortcutHandler;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Abstract cross-platform handler for creation and removal of shortcuts and autostart-services.
 *
 * @see de.ixveza.eclipse.launcher.setup.ShortcutHandler
 */
public abstract class AbstractLauncherShortcutHandler implements ShortcutHandler
{
  /**
   * Processor to find a shortcut file based on a given command output
   */
  protected static class ShortcutPathProcessor extends IOUtils.SimpleLineOutputProcessor
  {
    @Override
    public String first() {
      String first = super.first();

      if (first != null) {
        File shortcut = new File(first);
        if (shortcut.isFile()) {
          LogManager.get().log(Level.INFO, "Shortcut {0} created.", shortcut.getAbsolutePath());
          return shortcut.getAbsolutePath();
        }
      }
      return null;
    }
  }

  /**
   * Processor to find all shortcuts that match the path of a script output.
   */
  protected static class ProfileShortcutsProcessor extends IOUtils.OutputProcessorWithResult<File>
  {
    @Override
    public void line(String line) {
      if (line != null) {
        File shortcut = new File(line);
        if (shortcut.isFile()) {
          addResult(shortcut);
        }
      }
    }
  }

  private final LauncherSetup launcherSetup;

  public AbstractLauncherShortcutHandler(LauncherSetup setup)
  {
    this.launcherSetup = setup;
  }

  /**
   * Getter for the LauncherSetup instance.
   *
   * @return the corresponding LauncherSetup instance
   */
  public LauncherSetup getLauncherSetup()
  {
    return this.launcherSetup;
  }

  /**
   * Gets the title for the combined start screen tile/taskbar icon/autostart registry entry
   *
   * @param shortcutTarget The filesystem path the shortcut points to
   * @return The title for the start screen tile/taskbar icon/autostart registry entry of the given shortcutTarget
   */
  protected String getShortcutTitle(String shortcutTarget)
  {
    return Messages.getString("LauncherSetup.StartScreenTileCaption");
  }

  /**
   * Removes all Desktop shortcuts that belong to the given profile.
   *
   * @param processor processor used for the shortcut deletion command output reading
   * @param profileId profile to remove all Desktop shortcuts for
   */
  protected void removeProfileDesktopShortcuts(ProfileShortcutsProcessor processor, String profileId)
  {
    Collection<ProfileShortcut> existingShortcutsForId = new HashSet<>();
    SetupInformation setupInformation = getLauncherSetup().getLauncher().getModel().getSetupInformation();
    for (Shortcut shortcut : setupInformation.getShortcuts()) {
      if (shortcut instanceof ProfileShortcut) {
        ProfileShortcut profileShortcut = (ProfileShortcut) shortcut;
        if (profileId.equals(profileShortcut.getProfileId())) {
          existingShortcutsForId.add(profileShortcut);
        }
      }
    }
    for (ProfileShortcut existingShortcut : existingShortcutsForId) {
      setupInformation.removeShortcut(existingShortcut);
    }
  }

  /**
   * Removes the existing profile shortcuts and creates new ones with the path of a script output
   *
   * @param processor     processor used for the shortcut deletion command output reading
   * @param oldProfileId  profile id for which the shortcuts should be removed
   * @param newProfileId  profile id for which the shortcuts should be created
   */
  protected void renewProfileDesktopShortcuts(ProfileShortcutsProcessor processor, String oldProfileId, String newProfileId)
  {
    // first, remove all shortcuts for the old profile id
    removeProfileDesktopShortcuts(processor, oldProfileId);

    // then, add new shortcut info entries for the new profile id
    SetupInformation setupInformation = getLauncherSetup().getLauncher().getModel().getSetupInformation();
    for (File shortcutFile : processor.getResultList()) {
      ProfileShortcut shortcut = new ProfileShortcut();
      shortcut.setPath(shortcutFile.getAbsolutePath());
      shortcut.setType(Shortcut.Type.DESKTOP);
      shortcut.setProfileId(newProfileId);
      setupInformation.addShortcut(shortcut);
    }
  }
}

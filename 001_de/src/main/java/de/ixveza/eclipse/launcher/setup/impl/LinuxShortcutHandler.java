/*
 * Creates and removes Linux desktop and autostart shortcuts by running the bundled
 * shortcut-linux.sh and profileShortcut-linux.sh scripts. Each run parses the script output into
 * shortcut file paths. Plain shortcuts go through createShortcut with the fixed launcher icon. A
 * profile shortcut first renders a 48-pixel PNG icon for the profile, and passes "-hide -profile
 * <id>" as launch arguments. Updating or deleting profile shortcuts runs the script first and then
 * syncs the model's shortcut list with what it reported. Start menu and task bar operations only
 * log at fine level.
 */
package de.ixveza.eclipse.launcher.setup.impl;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfileShortcut;
import de.ixveza.eclipse.launcher.model.Shortcut;
import de.ixveza.eclipse.launcher.setup.LauncherSetup;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.DynamicImageRenderingHelper;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class LinuxShortcutHandler extends AbstractLauncherShortcutHandler
{
  public static final Logger log = LogManager.get().getLogger(LinuxShortcutHandler.class.getName());

  public LinuxShortcutHandler(LauncherSetup setup)
  {
    super(setup);
  }

  @Override
  public Shortcut registerAutostart(String shortcutTarget) throws FileNotFoundException, IOException
  {
    String autostartFolder = OSUtils.get().findSpecialFolder(OSUtils.SpecialFolder.USER_AUTOSTART);
    // Autostart entries are created with the hide flag set, while desktop shortcuts are not.
    return createShortcut(Shortcut.Type.AUTOSTART, autostartFolder, shortcutTarget, true);
  }

  @Override
  public Shortcut createDesktopShortcut(String shortcutTarget) throws FileNotFoundException, IOException
  {
    String desktop = OSUtils.get().findSpecialFolder(OSUtils.SpecialFolder.USER_DESKTOP);
    return createShortcut(Shortcut.Type.DESKTOP, desktop, shortcutTarget, false);
  }

  @Override
  public Shortcut createProfileDesktopShortcut(Profile profile) throws FileNotFoundException, IOException
  {
    String shortcutDestination = OSUtils.get().findSpecialFolder(OSUtils.SpecialFolder.USER_DESKTOP);
    // Both the script's first argument and the title come from the display name, whereas
    // createShortcut passes a fixed name as the first argument.
    String title = profile.getDisplayname();
    String shortcutTarget = Updater.getAppDataExecutable().getAbsolutePath();

    // create icon, and use default icon if that fails
    String iconPath;

    File iconsFolder = new File(OSUtils.get().getDefaultRoamingDataDirectory(), "icons");
    if (!iconsFolder.exists()) {
      iconsFolder.mkdirs();
    }
    // The icon file is named after the profile id, so a profile with id "work" writes
    // icons/work.png and overwrites any earlier icon for that id.
    File profileIcon = new File(iconsFolder, profile.getId() + ".png");
    try {
      String iconFullName = profile.getIconFullName();
      // The icon name is split on spaces: for "a b", part [1] is "b" and part [0] is "a", passed
      // in that order. A name without a space throws ArrayIndexOutOfBoundsException, and a null
      // name throws NullPointerException. Both are caught below.
      String[] splittedIcon = iconFullName.split(" ");
      BufferedImage iconImage = DynamicImageRenderingHelper.renderProfileIcon(splittedIcon[1], splittedIcon[0], 48);
      ImageIO.write(iconImage, "png", profileIcon);
      log.info(String.format("Icon for profile %s created", profile.getId()));
      iconPath = profileIcon.getAbsolutePath();
    }
    catch (Exception e) {
      // Any failure while rendering or writing falls back to the launcher's default icon beside
      // the target, so a shortcut is still created.
      iconPath = getShortcutIconPath(shortcutTarget);
      log.log(Level.SEVERE, String.format("Creation of desktop icon for profile %s failed", profile.getId()), e);
    }

    ShortcutPathProcessor processor = new ShortcutPathProcessor();
    OSUtils.get().executeScriptFile("shortcut-linux.sh", processor,
        profile.getDisplayname(), title, shortcutDestination, shortcutTarget, iconPath, "-hide -profile " + profile.getId());

    // The result is null unless the script's first output line names an existing file.
    String shortcutPath = processor.first();
    if (shortcutPath != null) {
      ProfileShortcut shortcut = new ProfileShortcut();
      shortcut.setType(Shortcut.Type.DESKTOP);
      shortcut.setPath(shortcutPath);
      shortcut.setProfileId(profile.getId());
      return shortcut;
    }
    return null;
  }

  @Override
  public void updateProfileDesktopShortcuts(Profile profile, String oldProfileId) throws FileNotFoundException, IOException
  {
    ProfileShortcutsProcessor processor = new ProfileShortcutsProcessor();
    String shortcutDestination = OSUtils.get().findSpecialFolder(OSUtils.SpecialFolder.USER_DESKTOP);
    String profileId = profile.getId();
    OSUtils.get().executeScriptFile("profileShortcut-linux.sh", processor,
        "UPDATE", shortcutDestination, oldProfileId, profileId);
    // Replaces the model's entries for the old id with DESKTOP entries for the new id, one per
    // existing file the script printed.
    renewProfileDesktopShortcuts(processor, oldProfileId, profileId);
  }

  @Override
  public void deleteProfileDesktopShortcuts(Profile profile) throws FileNotFoundException, IOException
  {
    ProfileShortcutsProcessor processor = new ProfileShortcutsProcessor();
    String shortcutDestination = OSUtils.get().findSpecialFolder(OSUtils.SpecialFolder.USER_DESKTOP);
    String profileId = profile.getId();
    OSUtils.get().executeScriptFile("profileShortcut-linux.sh", processor, "DELETE", shortcutDestination, profileId);
    // Only the model's shortcut entries for this id are removed here; deleting the files is left
    // to the script.
    removeProfileDesktopShortcuts(processor, profileId);
  }

  @Override
  public Shortcut createStartMenuShortcut(String shortcutTarget) throws FileNotFoundException, IOException
  {
    log.fine("Creating startmenu shortcuts on linux is not supported yet");
    return null;
  }

  @Override
  public void unregisterAutostart(Shortcut shortcut) throws FileNotFoundException, IOException
  {
    // File.delete reports failure by returning false, and that result is ignored, so a missing
    // file throws nothing.
    new File(shortcut.getPath()).delete();
  }

  @Override
  public void removeDesktopShortcut(Shortcut desktopShortcut) throws FileNotFoundException, IOException
  {
    new File(desktopShortcut.getPath()).delete();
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

  private Shortcut createShortcut(Shortcut.Type type, String shortcutDestination, String shortcutTarget, boolean hide) throws FileNotFoundException,
      IOException
  {
    String title = getShortcutTitle();
    String iconPath = getShortcutIconPath(shortcutTarget);

    ShortcutPathProcessor processor = new ShortcutPathProcessor();
    OSUtils.get().executeScriptFile("shortcut-linux.sh", processor, "ixveza-eclipse-launcher", title, shortcutDestination, shortcutTarget, iconPath,
        hide ? "-hide" : null);

    String shortcutPath = processor.first();
    if (shortcutPath != null) {
      Shortcut shortcut = new Shortcut();
      shortcut.setType(type);
      shortcut.setPath(shortcutPath);
      return shortcut;
    }
    return null;
  }

  private String getShortcutIconPath(String shortcutTarget)
  {
    // Resolves against the target's directory; for /opt/app/launcher this gives
    // /opt/app/html/img/launcherIcon48.png.
    return new File(new File(shortcutTarget).getParentFile(), "html/img/launcherIcon48.png").getAbsolutePath();
  }

  /**
   * Gets the title for the combined start screen tile/taskbar icon/autostart registry entry
   *
   * @return The title for the start screen tile/taskbar icon/autostart registry entry
   */
  private String getShortcutTitle()
  {
    return Messages.getString("LauncherSetup.StartScreenTileCaption");
  }
}

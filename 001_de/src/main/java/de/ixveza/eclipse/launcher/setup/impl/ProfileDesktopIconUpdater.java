/*
 * Keeps profile desktop shortcuts in step with the model through property-change events. The
 * constructor listens for "profile" changes on the model and for "id" and "deleted" on each
 * profile that already exists. An id change triggers an update that moves the shortcuts from the
 * old id to the new one. A deletion, or a profile being replaced or removed from the model,
 * triggers deletion of that profile's shortcuts.
 */
package de.ixveza.eclipse.launcher.setup.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.setup.ShortcutHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener that updates or deletes the profile desktop shortcuts when a profile's id changes or a profile is deleted or removed.
 */
public class ProfileDesktopIconUpdater implements PropertyChangeListener
{
  private static Logger log = Logger.getLogger(ProfileDesktopIconUpdater.class.getName());

  private final ShortcutHandler shortcutHandler;

  /**
   * Constructor
   *
   * @param launcher        application main object
   * @param shortcutHandler shortcutHandler used to manage the icons
   */
  public ProfileDesktopIconUpdater(Launcher launcher, ShortcutHandler shortcutHandler)
  {
    this.shortcutHandler = shortcutHandler;
    Model model = launcher.getModel();
    model.addListener(this, "profile");
    for (Profile profile : model.getProfiles()) {
      // Profiles present at construction are wired here; profiles added later are wired in
      // propertyChange.
      profile.addListener(this, "id", "deleted");
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Handler exceptions in every branch are logged and not rethrown, so one failing profile does
    // not stop the model from notifying other listeners.
    if ("id".equals(evt.getPropertyName())) {
      Profile profile = (Profile) evt.getSource();
      try {
        // The old id is needed because the profile already carries its new id when the event
        // fires.
        String oldId = (String) evt.getOldValue();
        shortcutHandler.updateProfileDesktopShortcuts(profile, oldId);
      }
      catch (Exception e) {
        log.log(Level.SEVERE, String.format("Profile shortcuts for profile %s could not be updated", profile.getId()), e);
      }
    }
    else if ("deleted".equals(evt.getPropertyName())) {
      // Only a change to true deletes shortcuts; a change back to false leaves them as they are.
      boolean isDeleted = (Boolean) evt.getNewValue();
      if (isDeleted) {
        Profile profile = (Profile) evt.getSource();
        try {
          shortcutHandler.deleteProfileDesktopShortcuts(profile);
        }
        catch (Exception e) {
          log.log(Level.SEVERE, String.format("Profile shortcuts for profile %s could not be deleted", profile.getId()), e);
        }
      }
    }
    else if ("profile".equals(evt.getPropertyName())) {
      Object newValue = evt.getNewValue();
      if (newValue instanceof Profile) {
        ((Profile) newValue).addListener(this, "id", "deleted");
      }
      Object oldValue = evt.getOldValue();
      // An old value means a profile was replaced or removed, so its shortcuts are deleted.
      if (oldValue instanceof Profile) {
        Profile profile = (Profile) oldValue;
        try {
          shortcutHandler.deleteProfileDesktopShortcuts(profile);
        }
        catch (Exception e) {
          log.log(Level.SEVERE, String.format("Profile shortcuts for profile %s could not be deleted", profile.getId()), e);
        }
      }
    }
  }
}

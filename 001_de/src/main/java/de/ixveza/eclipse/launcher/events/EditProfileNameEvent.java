/*
 * Event recording that a profile was renamed, holding the profile id with the old and new name.
 * Its form data carries just the profile id, and the names are read through the getters.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Serializable;

public class EditProfileNameEvent extends LauncherEvent implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String profileId;
  private final String oldName;
  private final String newName;

  public EditProfileNameEvent(final String profileId, final String oldName, final String newName) {
    this.profileId = profileId;
    this.oldName = oldName;
    this.newName = newName;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("profileId", profileId);
  }

  public String getOldName() {
    return oldName;
  }

  public String getNewName() {
    return newName;
  }
  
}

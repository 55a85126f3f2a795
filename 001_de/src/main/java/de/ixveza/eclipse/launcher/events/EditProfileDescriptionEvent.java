/*
 * Event recording that a profile's description was edited, holding the profile id with the old and
 * new text. Only the profile id is written into the form data; both descriptions are read through
 * the getters.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Serializable;

public class EditProfileDescriptionEvent extends LauncherEvent implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String profileId;
  private final String oldDescription;
  private final String newDescription;

  public EditProfileDescriptionEvent(final String profileId, final String oldDescription, final String newDescription) {
    this.profileId = profileId;
    this.oldDescription = oldDescription;
    this.newDescription = newDescription;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("profileId", profileId);
  }

  public String getOldDescription() {
    return oldDescription;
  }

  public String getNewDescription() {
    return newDescription;
  }
  
}

/*
 * Event naming a profile by its id, which is exposed through a getter and written into the form
 * data under profileId.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class UploadEvent extends LauncherEvent {

  private final String profileId;

  public UploadEvent(final String profileId) {
    this.profileId = profileId;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("profileId", profileId);
  }

  public String getProfileId() {
    return profileId;
  }
  
}

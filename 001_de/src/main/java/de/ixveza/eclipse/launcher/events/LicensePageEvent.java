/*
 * Event telling whether the license page has focus, written into the form data under the key
 * onFocus rather than the field's name.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class LicensePageEvent extends LauncherEvent {

  private static final long serialVersionUID = 1L;
  private boolean isOnFocus;

  public LicensePageEvent(final boolean isOnFocus) {
    this.isOnFocus = isOnFocus;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("onFocus", isOnFocus);
  }

}

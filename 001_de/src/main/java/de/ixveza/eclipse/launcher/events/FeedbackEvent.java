/*
 * Event carrying a like or a dislike as feedback; its form data is like=true or like=false.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class FeedbackEvent extends LauncherEvent {

  private static final long serialVersionUID = 1L;
  private boolean like;

  public FeedbackEvent(final boolean like) {
    this.like = like;
  }

  @Override
  protected String eventFormData() {
    return HttpUtils.toFormUrlEncoded("like", Boolean.toString(like));
  }
  
}

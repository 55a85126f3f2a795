package de.ixveza.eclipse.launcher.pages.handler.deleteConfirmationPage;

import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.DeleteConfirmationPage;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;

/**
 * Handler to manage checking the 'uninstall' checkbox (whether or not to uninstall the corresponding Eclipse instance)
 * <p>
 * If the corresponding Eclipse instance is used in only one single profile, no warning is displayed. Otherwise the user is warned.
 */
public class UninstallCheckedHandler implements ActionHandler<DeleteConfirmationPage> {
  /**
   * The warning from the last check is kept so that unchecking can close it.
   */
  private Message lastMessage;

  @Override
  public Object action(final DeleteConfirmationPage page, final String id, final String... data) throws Exception {
    // data[0] carries the checkbox state, so an empty data array throws.
    boolean checked = "true".equals(data[0]);
    if (checked) {
      int numberOfActivelyUsingProfiles = 0;
      DeleteConfirmationPage deletePage = page;
      for (Profile profile : deletePage.getProfilesWithSameEclipse(deletePage.getProfile())) {
        if (profile.isVisible()) {
          numberOfActivelyUsingProfiles++;
        }
      }
      // Only visible profiles count, and the warning appears only when more than one of them uses
      // the same installation.
      if (numberOfActivelyUsingProfiles > 1) {
        Message message = page.getLauncher().showMessage(MessageType.WARNING,
            Messages.getString("DeleteConfirmationPage.WarningUninstallUsed"));
        lastMessage = message;
        return message;
      }
    } else if (lastMessage != null) {
      lastMessage.close();

      Message message = lastMessage;
      lastMessage = null;
      return message;
    }
    // Returned when no message was shown or closed.
    return true;
  }
}

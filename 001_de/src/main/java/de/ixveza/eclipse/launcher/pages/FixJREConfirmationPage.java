/*
 * Offers to repair the JRE setting of a profile's local Eclipse installation before launching it.
 * setProfile looks up a JRE for the installation and clears tmpFile. The confirm action then
 * either asks the setup to configure that JRE or, when no JRE was found or a file was already
 * returned, checks whether the ini still names an invalid JRE. refresh reuses the shared
 * confirmation layout and replaces its text to match that state. Once no repair is pending and the
 * ini is not reported invalid, the start page is activated and the profile is launched.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.handler.ActionHandler;
import de.ixveza.eclipse.launcher.setup.EclipseClientSetup;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;

public class FixJREConfirmationPage extends ProfileConfirmationPage<FixJREConfirmationPage> {
   /**
    * Error message last shown by the confirm action. It is closed before a new one is shown and
    * when the page is left, so at most one such message stays open.
    */
   private Message message;
   /**
    * Null until configureJRE returns a file for the current profile. setProfile resets it, and a
    * non-null value switches both the confirm path and the refresh text.
    */
   private File tmpFile;
   private String jre;

   public FixJREConfirmationPage() {
      registerAction("confirm", new ActionHandler<FixJREConfirmationPage>() {
         public Object action(FixJREConfirmationPage page, String id, String... parameters) throws Exception {
            LocalEclipseInstallation installation = getProfile().getLocalEclipseInstallation();
            EclipseClientSetup setup = getLauncher().getEclipseClientSetup();

            // On the first confirm with a found JRE, configureJRE is tried once. A null result
            // falls through to launching. A returned file keeps the page open, and because tmpFile
            // is now set, the next confirm takes the else branch and re-checks the ini.
            if (jre != null && tmpFile == null) {
               tmpFile = setup.configureJRE(installation, jre);
               if (tmpFile != null) {
                  refresh();
                  return null;
               }
            } else {
               if (setup.hasInvalidJRESpecifiedInIni(installation)) {
                  String text = Messages.getString("FixJREConfirmationPage.ErrorNotRepaired"); //$NON-NLS-1$
                  // Closing the old message first keeps only one error open when confirm is
                  // pressed repeatedly.
                  if (message != null) {
                     message.close();
                  }
                  message = getLauncher().showMessage(MessageType.ERROR, text);
                  return message;
               }
            }
            getLauncher().getPage(StartPage.class).activate();
            return getLauncher().launch(getProfile());
         }
      });
   }

   @Override
   public void leave() {
      // Closes an error left by confirm so it does not stay visible after switching pages.
      if (message != null) {
         message.close();
      }
      super.leave();
   }

   @Override
   public void setProfile(Profile profile) {
      super.setProfile(profile);
      // Cleared so that a file returned for an earlier profile does not carry over. findJREFor may
      // yield null, which selects the else branches in both confirm and refresh.
      tmpFile = null;
      jre = getLauncher().getEclipseClientSetup().findJREFor(getProfile().getLocalEclipseInstallation());
   }

   @Override
   public void refresh() {
      // super.refresh sets the generic title, text and button from the FixJREConfirmationPage.*
      // keys, and the branches below then overwrite the text. With jre set and no tmpFile, the
      // button keeps the generic Confirm label.
      super.refresh();
      try {
         getLauncher().executeScript("$('.uninstall-options').hide();");

         if (tmpFile != null) {
            setText(MessageFormat.format(Messages.getString("FixJREConfirmationPage.ConfirmationUnwritableText"), //$NON-NLS-1$
                  getProfile().getLocalEclipseInstallation().getIniFile().getAbsolutePath(), tmpFile.getAbsolutePath()));

            setButtonText(MessageFormat.format(Messages.getString("FixJREConfirmationPage.ConfirmProblem"), new Object[0])); //$NON-NLS-1$
         } else if (jre != null) {
            setText(MessageFormat.format(Messages.getString("FixJREConfirmationPage.ConfirmationText"), jre)); //$NON-NLS-1$
         } else {
            setText(MessageFormat.format(Messages.getString("FixJREConfirmationPage.ConfirmationProblemText"), //$NON-NLS-1$
                  getProfile().getLocalEclipseInstallation().getIniFile().getAbsolutePath()));

            setButtonText(MessageFormat.format(Messages.getString("FixJREConfirmationPage.ConfirmProblem"), new Object[0])); //$NON-NLS-1$
         }
      } catch (UnsupportedOperationException e) {
         // If any step above throws UnsupportedOperationException, the repair is abandoned: the
         // failure is logged with the profile's display name and id, an error is shown and the
         // start page is activated.
         getLauncher().log(Level.WARNING, "Cannot repair JRE in ini file for profile {0} ({1}).", //$NON-NLS-1$
               getProfile().getDisplayname(), getProfile().getId(), e);
         getLauncher().showMessage(MessageType.ERROR, Messages.getString("FixJREConfirmationPage.CannotFixJRE")); //$NON-NLS-1$
         getLauncher().getPage(StartPage.class).activate();
      }
   }
}

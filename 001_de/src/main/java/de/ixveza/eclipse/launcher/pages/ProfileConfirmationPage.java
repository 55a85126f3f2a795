/*
 * Shared base for pages that ask the user to confirm an action on one profile. The profile must be
 * set before refresh, which draws the profile card and then fills the title, text, button and
 * optional box from message keys prefixed with the concrete subclass's simple name. Subclasses
 * change the wording by overriding refresh after calling super, or by overriding setText and
 * setButtonText.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.StringUtils;

public abstract class ProfileConfirmationPage<P extends ProfileConfirmationPage<P>> extends Page<P> {

   private Profile profile;

   @Override
   protected String getSimpleNameForFile() {
      return ProfileConfirmationPage.class.getSimpleName();  // All subclasses use and need the same HTML file.
   }

   public Profile getProfile() {
      return profile;
   }

   public void setProfile(Profile profile) {
      this.profile = profile;
   }

   /**
    * Text values are escaped for single-quoted JavaScript strings. The installed and online flags
    * are passed as bare booleans.
    */
   protected void displayProfile() {
      getLauncher().executeScript(
            "displayProfile('" + IdGenerator.htmlId(profile.getId()) +
                  "','" + JavascriptBridge.escapeSingleQuote(StringUtils.camelCaseToSpaces(profile.getDisplayname())) +
                  "','" + JavascriptBridge.escapeSingleQuote(profile.getSubline()) + "','" + JavascriptBridge.escapeSingleQuote(profile.getIconFullName()) + "'," +
                  profile.isInstalled() + "," + profile.isOnline() + ")");
   }

   @Override
   public void refresh() {
      super.refresh();
      displayProfile();

      // The key prefix is the subclass name; for FixJREConfirmationPage, the title key is
      // FixJREConfirmationPage.Title.
      String baseName = getClass().getSimpleName();
      String title = Messages.getString(baseName  + ".Title");  // TODO first word => headline?
      getLauncher().executeScript("$('#referenced-title').text('" + JavascriptBridge.escapeSingleQuote(title) + "');");

      String text = Messages.getString(baseName  + ".ConfirmationText");
      setText(text);

      String buttonText = Messages.getString(baseName  + ".Confirm");
      setButtonText(buttonText);

      String boxText = Messages.getString(baseName + ".BoxText");
      // The box text is set only when the key yields a non-empty string. Otherwise the box keeps
      // whatever the HTML or an earlier refresh put there.
      if (boxText != null && boxText.length() > 0) {
         getLauncher().executeScript("$('#referenced-box-text').text('" + JavascriptBridge.escapeSingleQuote(boxText) + "');");
      }

      // note: You may overwrite setText and setButtonText from subclasses to further customize refresh().
   }

   protected void setButtonText(String buttonText) {
      getLauncher().executeScript(
            "$('#referenced-confirm').text('" + JavascriptBridge.escapeSingleQuote(buttonText) + "');");
   }

   protected void setText(String text) {
      getLauncher().executeScript(
            "$('#referenced-text').text('" + JavascriptBridge.escapeSingleQuote(text) + "');");
   }
}

/*
 * Handles /client/importProfile by showing the launcher, with the create-profile page active when
 * a position is supplied. The actual UI work is handed to the JavaFX thread, so the request
 * returns before the window changes.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateProfilePage;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Point;
import java.util.NoSuchElementException;

import javafx.application.Platform;

class ImportProfileRequestHandler extends ShowLauncherRequestHandler {

  ImportProfileRequestHandler(HTTPListener httpListener) {
    super(httpListener);
  }

  @Override
  public boolean accepts(NanoHTTPD.IHTTPSession session) {
    return "/client/importProfile".equals(session.getUri());
  }

  @Override
  public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
    // Visibility is recorded before anything runs. The finally block closes the launcher only if
    // it was hidden before and has no messages pending.
    boolean shown = getLauncher().isVisible();
    try {
      importProfile(session);
      return HTTPListener.respondOkScript();
    } catch (NoSuchElementException e) {
      // NoSuchElementException maps to 404 and IllegalArgumentException to 400. Any other
      // exception is shown to the user and answered with 500.
      return HTTPListener.respondNotFound();
    } catch (IllegalArgumentException e) {
      return HTTPListener.respondBadRequest();
    } catch (Exception e) {
      getLauncher().showInternalError("Error showing Profiles Client with Edit Profile Page", e);
      return HTTPListener.respondInternalError();
    } finally {
      if(!shown && getLauncher().getMessages().isEmpty()) getLauncher().close();
    }
  }
  
  protected void importProfile(NanoHTTPD.IHTTPSession session){
    final Point showAt = getPosition(session);
    // runLater only queues the work, so exceptions thrown inside run() never reach handle's catch
    // blocks. The position is captured in a final local for that later call.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        // With a position, the create-profile page is activated before showing the launcher there.
        // Without one, the launcher is shown at (0, 0) with the current page.
        if (showAt!=null) {
          CreateProfilePage createPage = getLauncher().getPage(CreateProfilePage.class);
          createPage.activate();
          showClientAt(showAt.x, showAt.y);
        } else {
          showClientAt(0, 0);
        }
      }
      private void showClientAt(int x, int y) {
        getLauncher().showAt(x, y, true);
      }
    });
  }

  /**
   * Throws IllegalArgumentException when "profile" is absent and NoSuchElementException when the
   * id resolves to no profile, matching handle's 400 and 404 cases.
   */
  protected Profile getProfile(NanoHTTPD.IHTTPSession session) {
    String profileId = session.getParms().get("profile");
    if(profileId==null) throw new IllegalArgumentException();
    
    Profile profile = getLauncher().profileFromHtmlId(profileId);
    if(profile==null) throw new NoSuchElementException();
    return profile;
  }

}

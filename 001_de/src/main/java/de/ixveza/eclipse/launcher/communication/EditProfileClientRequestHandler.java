package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.Page;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Point;
import java.util.NoSuchElementException;

import javafx.application.Platform;

/**
 * Class to open the Profiles Client with the Edit Profile Page to edit the
 * profile with identifier parameter <code>profile</code>.
 */
class EditProfileClientRequestHandler extends ShowLauncherRequestHandler {

	/**
	 * Constructor
	 * 
	 * @param httpListener
	 */
	EditProfileClientRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/client/editProfile".equals(session.getUri());
	}

	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) {
		try {
			editProfile(session);
			return HTTPListener.respondOkScript();
		} catch (NoSuchElementException e) {
			return HTTPListener.respondNotFound();
		} catch (IllegalArgumentException e) {
			return HTTPListener.respondBadRequest();
		} catch (Exception e) {
			getLauncher().showInternalError("Error showing Profiles Client with Edit Profile Page", e);
			return HTTPListener.respondInternalError();
		}
	}

	/**
	 * Shows the Launcher with the Edit Profile Page to edit the designated profile.
	 * 
	 * @param session The HTTP session
	 */
	protected void editProfile(NanoHTTPD.IHTTPSession session) {
		Profile profile = getProfile(session);
		Point showAt = getPosition(session);

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (showAt != null) {
					Page<?> launcherCurrentPage = getLauncher().getCurrentPage();
					CreateEditInstallPage createEditInstallPage = getLauncher()
							.getPage(CreateEditInstallPage.class);
					createEditInstallPage.setSelectedProfile(profile);
					createEditInstallPage.setNextPage(launcherCurrentPage);
					createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.EDIT);
					createEditInstallPage.activate();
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
	 * Gets the profile object by parsing the profile id of the <code>session</code>
	 * 
	 * @return The Profile object
	 * @throws NoSuchElementException   if no profile has been found with the id
	 * @throws IllegalArgumentException if there is no profile id in the session
	 */
	protected Profile getProfile(NanoHTTPD.IHTTPSession session) {
		String profileId = session.getParms().get("profile");

		if (profileId == null) {
			throw new IllegalArgumentException();
		}

		Profile profile = getLauncher().profileFromHtmlId(profileId);

		if (profile == null) {
			throw new NoSuchElementException();
		}

		return profile;
	}
}

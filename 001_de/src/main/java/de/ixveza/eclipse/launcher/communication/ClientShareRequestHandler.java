/*
 * Handles a POST to /client/share whose form body carries a sharing destination, a profile id and
 * the x/y point for the client window. The handler makes sure the launcher is started. If the
 * session is not logged in, it shows the register page at that point and blocks until the start
 * page is current. It then uploads the profile and shares it through the start page, answering
 * with the shared id as form data. The popupLocation and sharingProfile fields are set on the HTTP
 * thread and read later by runnables on the JavaFX thread.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.RegisterPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;
import de.ixveza.eclipse.launcher.utils.NullTask;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Point;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class ClientShareRequestHandler extends ShowLauncherRequestHandler {
	Profile sharingProfile;
	Point popupLocation;
	private final String PROFILE_ID = "id";

	/**
	 * Constructor
	 * 
	 * @param httpListener
	 */
	ClientShareRequestHandler(HTTPListener httpListener) {
		super(httpListener);
	}

	@Override
	public boolean accepts(final NanoHTTPD.IHTTPSession session) {
		return "/client/share".equals(session.getUri()) && session.getMethod() == NanoHTTPD.Method.POST;
	}

	@Override
	public NanoHTTPD.Response handle(final NanoHTTPD.IHTTPSession session) {
		Map<String, String> body;
		try {
			body = HTTPListener.parsePostData(session);
		} catch (IOException e) {
			return HTTPListener.respondInternalError();
		} catch (NanoHTTPD.ResponseException e) {
			return HTTPListener.respondError(e);
		}
		String destination = body.get("destination");
		String profileId = body.get("profile");
		try {
			// Integer.parseInt also throws NumberFormatException for a null string, so a missing
			// or non-numeric x or y places the window at (0, 0).
			this.popupLocation = new Point(Integer.parseInt(body.get("x")), Integer.parseInt(body.get("y")));
		} catch (NumberFormatException e) {
			this.popupLocation = new Point();
		}

		SharingMethod sharingMethod = SharingMethod.valueOf(destination);

		if (sharingMethod != null && profileId != null) {
			String sharedProfileId = "";
			try {
				sharedProfileId = clientShareProfile(sharingMethod, profileId);
			} catch (IOException | InterruptedException | ExecutionException e) {
				getLauncher().showInternalError("Error while trying to show Profiles client for Login and Share", e);
				return HTTPListener.respondInternalError();
			}

			// A null id means no profile matched the given HTML id.
			if (sharedProfileId == null) {
				return HTTPListener.respondBadRequest();
			}
			return HTTPListener.respondFormEncodedData(PROFILE_ID, sharedProfileId);
		} else {
			return HTTPListener.respondBadRequest();
		}
	}

	private String clientShareProfile(SharingMethod shareDestination, String profileId)
			throws IOException, InterruptedException, ExecutionException {
		waitForLauncher();
		Profile profile = getLauncher().profileFromHtmlId(profileId);

		if (profile != null) {
			// Only when no one is logged in: clientLogin schedules the UI, and waitForLogin blocks
			// this request thread until the user reaches the start page.
			if (!getLauncher().getModel().getSession().isLoggedIn()) {
				this.sharingProfile = profile;
				clientLogin();
				waitForLogin();
			}

			String sharedId = shareProfile(profile, shareDestination);

			return sharedId;
		}

		return null;
	}

	/**
	 * Start the Eclipse Profiles Client, if its not running already.
	 * 
	 * @throws ExecutionException if there is an error trying to start the client
	 */
	private void waitForLauncher() throws ExecutionException {
		// Allows five attempts of up to five seconds each. Each failure decrements tries first, so
		// the fifth failure reaches 0 and throws with the last cause wrapped.
		int tries = 5;

		boolean started = false;
		while (!started) {
			try {
				getLauncher().start(new NullTask()).get(5, TimeUnit.SECONDS);
				started = true;
			} catch (InterruptedException | TimeoutException e) {
				if (--tries <= 0) {
					throw new ExecutionException(e);
				}
				getLauncher().log(Level.FINER, "Interrupted/timed out while waiting for launcher start. Retries: {0}",
						tries);
			}
		}
	}

	/**
	 * Show the Eclipse Profiles Client and redirect to the Login Page.
	 */
	private void clientLogin() {
		// Pages and the window are only touched on the JavaFX application thread. popupLocation is
		// read when the runnable runs, not when it is scheduled.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (popupLocation != null) {
					Launcher launcher = getLauncher();
					launcher.getPage(RegisterPage.class).activate();
					showClientAt(popupLocation.x, popupLocation.y);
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
	 * Wait until the Eclipse Profiles Client is on the Start Page, where it can be
	 * used again.
	 * 
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private void waitForLogin() throws InterruptedException, ExecutionException {
		Task<Void> uiTask = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				return null;
			}
		};
		// The empty task only gives something to wait on. get() returns once the launcher has run
		// it, and then the current page is polled every 100 ms until it is a StartPage.
		getLauncher().start(uiTask, true);
		try {
			uiTask.get();
		} catch (ExecutionException e) {
			throw e;
		}

		Class<StartPage> startPageClass = StartPage.class;
		if (!startPageClass.isInstance(getLauncher().getCurrentPage())) {
			while (!startPageClass.isInstance(getLauncher().getCurrentPage())) {
				Thread.sleep(100);
			}
		}
	}

	private String shareProfile(Profile profile, SharingMethod shareDestination)
			throws IOException, InterruptedException, ExecutionException {
		// upload reports failure as UncheckedIOException. Unwrapping it here lets handle see a
		// plain IOException and answer with an internal error.
		try {
			upload(profile);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}

		return share(profile, shareDestination);
	}

	private void upload(Profile profile) {
		try {
			getLauncher().getProfileManagement().upload(profile);
		} catch (IOException thrown) {
			// The error dialog is scheduled on the JavaFX thread and shown at the popup point,
			// while the exception below is thrown right away without waiting for the dialog.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					if (popupLocation != null) {
						Launcher launcher = getLauncher();
						launcher.getPage(RegisterPage.class).activate();
						showClientAt(popupLocation.x, popupLocation.y);
						getLauncher().showError(Messages.getString("Launcher.ErrorUploadProfileCommunication"), thrown);
					}
				}

				private void showClientAt(int x, int y) {
					getLauncher().showAt(x, y, true);
				}
			});
			throw new UncheckedIOException(thrown);
		}
	}

	private String share(Profile profile, SharingMethod sharingMethod)
			throws IOException, InterruptedException, ExecutionException {
		Launcher launcher = getLauncher();
		StartPage startPage = launcher.getPage(StartPage.class);
		// Blocks until the share future completes; a failure inside it arrives as
		// ExecutionException.
		return startPage.share(profile, sharingMethod).get();
	}
}

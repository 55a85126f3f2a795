/*
 * Runs the launcher's online jobs against the platform server, each test with a freshly registered
 * account. signIn and uploadedProfile call launcher methods directly and block on their futures,
 * while the tests themselves mostly send page actions and wait for the resulting message, session
 * state or server answer. call uses the server's REST paths with a token of its own and so acts as
 * a second platform user. status, body and read act as the browser. The quiet, bool and *Quiet
 * helpers turn failures into null, false or "", so waitFor keeps polling. After the class, the
 * launcher is logged out and its login page cancelled, which leaves it on the start page.
 */
package de.ixveza.eclipse.launcher;

import static de.ixveza.eclipse.launcher.RunningLauncher.acceptLicence;
import static de.ixveza.eclipse.launcher.RunningLauncher.action;
import static de.ixveza.eclipse.launcher.RunningLauncher.fx;
import static de.ixveza.eclipse.launcher.RunningLauncher.launcher;
import static de.ixveza.eclipse.launcher.RunningLauncher.location;
import static de.ixveza.eclipse.launcher.RunningLauncher.message;
import static de.ixveza.eclipse.launcher.RunningLauncher.shown;
import static de.ixveza.eclipse.launcher.RunningLauncher.script;
import static de.ixveza.eclipse.launcher.RunningLauncher.serverUrl;
import static de.ixveza.eclipse.launcher.RunningLauncher.quiet;
import static de.ixveza.eclipse.launcher.RunningLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.Clipboard;

import org.junit.AfterClass;
import org.junit.Test;

import de.ixveza.eclipse.launcher.communication.OAuthRedirectInfo;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IdGenerator;

/**
 * The launcher's online jobs against the platform server stand-in, driven as its pages drive them. Each test signs
 * in with an account of its own; the test plays the browser and, where needed, another user of the platform.
 */
public class OnlineJobsTest {

	/**
	 * Every account uses this password; accounts differ only by their email.
	 */
	private static final String PASSWORD = "secret-1";

	@AfterClass
	public static void logOutToTheStartPage() throws Exception {
		action("StartPage", "logout");
		waitFor(() -> location().contains("LoginPage"));
		action("LoginPage", "cancel");
		waitFor(() -> location().contains("StartPage"));
	}

	@Test
	public void registerThenLogOutAndLogInAgainAndAWrongPasswordIsRefused() throws Exception {
		acceptLicence();
		// Registers through the page, which logs the new account in.
		String email = newEmail("register");
		action("RegisterPage", "register", email, PASSWORD, "Tester");
		waitFor(() -> shown(message("RegisterPage.MessageRegisterSuccess", email)));
		assertTrue(launcher().getModel().getSession().isLoggedIn());

		action("StartPage", "logout");
		waitFor(() -> location().contains("LoginPage"));
		assertFalse(launcher().getModel().getSession().isLoggedIn());

		// A wrong password gives the wrong-password message and leaves the session logged out.
		action("LoginPage", "login", email, "wrong-password");
		waitFor(() -> shown(message("Launcher.ErrorWrongPassword")));
		assertFalse(launcher().getModel().getSession().isLoggedIn());

		action("LoginPage", "login", email, PASSWORD);
		waitFor(() -> shown(message("LoginPage.MessageLoginSuccessful", email)));
		assertTrue(launcher().getModel().getSession().isLoggedIn());
		// The logged-in session carries the email used to log in.
		assertEquals(email, launcher().getModel().getSession().getEmail());
		// the server knows the session: it hands out a temporary token (as for opening a profile page) only to an account
		assertNotNull(launcher().getCommunication().requestTempToken());
	}

	@Test
	public void aRefusedRegistrationStaysOnItsPage() throws Exception {
		// signIn registers this email, so registering it again after logout must fail.
		String email = signIn("taken");
		action("StartPage", "logout");
		waitFor(() -> location().contains("LoginPage"));
		action("LoginPage", "register-page");
		waitFor(() -> location().contains("RegisterPage"));
		action("RegisterPage", "register", email, PASSWORD, "Tester");
		waitFor(() -> shown(message("Launcher.ErrorAccountAlreadyExists")));
		// Waits a moment so that a wrong page change would show before the location check.
		Thread.sleep(1000);
		assertTrue(location().contains("RegisterPage"));
		assertFalse(launcher().getModel().getSession().isLoggedIn());
	}

	@Test
	public void resetPasswordAnswersThatTheMailWasSent() throws Exception {
		String email = signIn("reset");
		action("StartPage", "logout");
		// Asks for a password reset for the registered email from the login page.
		action("LoginPage", "restorePassword", email);
		waitFor(() -> shown(message("LoginPage.ForgotPasswordAnswer", email)));
	}

	@Test
	public void oauthLoginCompletesWhenTheBrowserStepIsDone() throws Exception {
		acceptLicence();
		action("StartPage", "logout");
		waitFor(() -> !bool(() -> launcher().getModel().getSession().isLoggedIn()));
		// the page's oauthLogin action calls this; the launcher opens the redirect in the browser, the test is the browser
		OAuthRedirectInfo redirect = launcher().loginOAuth("github").get(20, TimeUnit.SECONDS);
		// Opens the redirect like a browser would; the server must answer 200 before the session
		// logs in.
		assertEquals(200, status("GET", redirect.getRedirectUri()));
		waitFor(() -> bool(() -> launcher().getModel().getSession().isLoggedIn()));
		// Takes the email from the session, since the account comes from the OAuth step and not
		// from the test.
		String email = launcher().getModel().getSession().getEmail();
		waitFor(() -> shown(message("LoginPage.MessageLoginSuccessful", email)));
		assertNotNull(launcher().getCommunication().requestTempToken());
	}

	@Test
	public void uploadedProfileWithItsSetupReadsBackFromTheAccount() throws Exception {
		signIn("upload");
		Profile profile = uploadedProfile("Uploaded");
		// The upload gives the private profile a public version, and both are online.
		Profile shared = profile.getPublicVersion();
		assertTrue(profile.isOnline() && shared.isOnline());

		Collection<Profile> own = launcher().getCommunication().readProfiles();
		assertTrue(own.contains(profile) && own.contains(shared));
		File setup = profile.getSetupFile();
		String uploaded = read(setup);
		// Deletes the local setup file so that readProfile has to write it again from the account;
		// the content must match the uploaded one.
		Files.delete(setup.toPath());
		launcher().getCommunication().readProfile(profile.getId());
		assertEquals(uploaded, read(setup));
	}

	@Test
	public void shareLinkOpensThePublicProfilePage() throws Exception {
		signIn("share");
		Profile profile = uploadedProfile("Shared");
		fx(() -> {
			// Clears the clipboard first so the wait below sees only the new link.
			Clipboard.getSystemClipboard().clear();
			return null;
		});
		action("StartPage", "share", IdGenerator.htmlId(profile.getId()), "clipboard");
		waitFor(() -> clipboard() != null);
		String link = clipboard();
		assertEquals("http://" + launcher().getAbsolutePathToApplication() + "/" + profile.getPublicVersion().getId(), link);
		assertTrue(body(link).contains("Shared"));
	}

	@Test
	public void publishedChangesReachThePublicProfile() throws Exception {
		signIn("publish");
		Profile profile = uploadedProfile("Published");
		String id = profile.getPublicVersion().getId();
		profile.setLongDescription("Now with more tools");
		action("StartPage", "publish", IdGenerator.htmlId(profile.getId()));
		// The server's form-encoded answer shows the new description with its spaces as '+'.
		waitFor(() -> bodyQuiet(serverUrl() + "/rest/secure/eclipse/profile/" + id + "/get").contains("longDescription=Now+with+more+tools"));
	}

	@Test
	public void upstreamUpdateIsTakenIntoTheFork() throws Exception {
		signIn("follower");
		// another user publishes a profile with a setup, and later changes its setup
		String token = HttpUtils.fromFormUrlEncoded(call("POST", "/rest/auth/token", null, "", null)).get("token");
		String other = newEmail("other");
		call("POST", "/rest/auth/register/account", token, "email=" + other + "&password=" + PASSWORD, null);
		call("POST", "/rest/auth/login", token, "email=" + other + "&password=" + PASSWORD, null);
		// The other user creates a public profile, whose id comes back as profileId.
		String id = HttpUtils.fromFormUrlEncoded(call("POST", "/rest/secure/account/bymail/" + other + "/ownedProfiles/create", token,
				"displayName=Team+IDE&private=false", null)).get("profileId");
		call("PUT", "/rest/secure/eclipse/profile/" + id + "/setup", token, null, setupXml("Team IDE 1"));

		Profile fork = launcher().addOnlineProfile(id);
		assertEquals(id, fork.getUpstream().getId());
		// Right after it is added, the fork matches its upstream and has no update.
		assertFalse(fork.isUpdateAvailable());

		call("PUT", "/rest/secure/eclipse/profile/" + id + "/setup", token, null, setupXml("Team IDE 2"));
		// Rereads the upstream after its setup changed to "Team IDE 2", which makes an update
		// available on the fork.
		launcher().getCommunication().readProfile(id);
		assertTrue(fork.isUpdateAvailable());

		// Marks the fork as running, so the update goes through the exported-setup step below.
		fork.setState(Profile.State.RUNNING);
		action("StartPage", "update", IdGenerator.htmlId(fork.getId()));
		// The update first writes the new setup file of the fork.
		waitFor(() -> readQuiet(fork.getSetupFile()).contains("Team IDE 2"));
		// the running Eclipse exports the updated setup (again, until the launcher that waits for it has seen it)
		waitFor(() -> quiet(() -> Files.write(fork.getExportedSetupFile().toPath(), setupXml("Team IDE 2"))) != null && !fork.isUpdateAvailable());
	}

	@Test
	public void deletedOnlineProfileIsMarkedDeletedOnTheServer() throws Exception {
		signIn("delete");
		Profile profile = uploadedProfile("Deleted");
		String htmlId = IdGenerator.htmlId(profile.getId());
		action("StartPage", "delete", htmlId);
		// Waits for the confirmation page and its deleteOnline checkbox, then ticks it by script
		// so the confirmation also deletes the profile on the server.
		waitFor(() -> location().contains("ProfileConfirmationPage") && Boolean.TRUE.equals(quiet(() -> script("$('#deleteOnline').length == 1"))));
		script("$('#deleteOnline').prop('checked', true)");
		action("DeleteConfirmationPage", "confirm", htmlId);
		// Builds the profile's get URL from the launcher's own protocol and server, so the request
		// goes where the launcher's session is known.
		String get = launcher().getCommunicationProtocol() + "://" + launcher().getCommunicationServerAndPort() + "/rest/secure/eclipse/profile/"
				+ profile.getId() + "/get";
		// The profile counts as deleted once the server's answer has deleted=true.
		waitFor(() -> "true".equals(quiet(() -> HttpUtils.fromFormUrlEncoded(launcher().getCommunication().connect("GET", get).getInputStream()).get("deleted"))));
	}

	@Test
	public void errorReportIsSentToTheServer() throws Exception {
		String email = signIn("report");
		// The arguments are the summary, the details, the reply email and a flag.
		action("ErrorReportPage", "send", "The launcher froze", "details of the freeze", email, "false");
		waitFor(() -> shown(message("ErrorReportPage.SuccessSubmitErrorReport")));
	}

	/** Registers a new account as the register page does and answers its email once logged in. */
	private static String signIn(String who) throws Exception {
		// Registers through the launcher directly and waits up to 20 seconds for a TRUE result;
		// the display name is left empty.
		acceptLicence();
		String email = newEmail(who);
		assertEquals(Boolean.TRUE, launcher().register(email, PASSWORD, "").get(20, TimeUnit.SECONDS));
		assertTrue(launcher().getModel().getSession().isLoggedIn());
		return email;
	}

	/** A new private profile with a setup file, uploaded as the upload page does (it also gets its public version). */
	private static Profile uploadedProfile(String name) throws Exception {
		// The nanoTime id keeps each profile new; a display name, a content description and a
		// setup file named after it are needed for the upload.
		Profile profile = launcher().getModel().getProfile("local-" + System.nanoTime(), true);
		profile.setOwned(true);
		profile.setPrivate(true);
		profile.setDisplayname(name);
		profile.setContentDescription("Java");
		Files.write(profile.getSetupFile().toPath(), setupXml(name));
		// Blocks up to 30 seconds until the upload, with both flags false, completes.
		launcher().upload(profile, false, false).get(30, TimeUnit.SECONDS);
		return profile;
	}

	/**
	 * A minimal Oomph setup configuration whose label is the only part that varies, so tests can
	 * tell versions apart by it.
	 */
	private static byte[] setupXml(String label) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<setup:Configuration xmlns:setup=\"http://www.eclipse.org/oomph/setup/1.0\" label=\""
				+ label + "\"/>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static String newEmail(String who) {
		// The nanoTime suffix gives every test, and every run, an unused address.
		return who + System.nanoTime() + "@example.org";
	}

	private static String clipboard() {
		// Reads the clipboard on the FX thread; any failure gives null, so the wait goes on.
		return quiet(() -> fx(() -> Clipboard.getSystemClipboard().getString()));
	}

	/** Calls the stand-in as another client does: the token as Basic authorization, a setup as multipart part 'file'. */
	private static String call(String method, String path, String token, String form, byte[] setup) throws Exception {
		// The token, when given, is sent as Basic authorization with itself as both user and
		// password: token "t" becomes "Basic " + Base64("t:t").
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((token + ":" + token).getBytes(StandardCharsets.UTF_8)));
		}
		c.setDoOutput(true);
		// The boundary in this header must match the markers written into the body below.
		c.setRequestProperty("Content-Type", setup == null ? "application/x-www-form-urlencoded" : "multipart/form-data; boundary=B0UNDARY");
		try (OutputStream out = c.getOutputStream()) {
			if (setup == null) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			} else {
				// The setup is sent as the single part "file", closed by the boundary with its
				// trailing "--".
				out.write("--B0UNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.setup\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.write(setup);
				out.write("\r\n--B0UNDARY--\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status below 300 passes, and the assertion message shows the method, path and
		// status.
		assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
		return read(c);
	}

	private static int status(String method, String url) throws Exception {
		// Returns only the status code and reads no body.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		return c.getResponseCode();
	}

	private static String body(String url) throws Exception {
		return read(new URL(url).openConnection());
	}

	private static String bodyQuiet(String url) {
		String body = quiet(() -> body(url));
		// A failed request gives "", so contains checks just stay false.
		return body == null ? "" : body;
	}

	private static String read(URLConnection c) throws Exception {
		// Reads the whole body as UTF-8 and closes the stream afterwards.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String readQuiet(File file) {
		String text = quiet(() -> read(file));
		// A missing or unreadable file gives "".
		return text == null ? "" : text;
	}

	private static boolean bool(Callable<Boolean> call) {
		// Both null and false count as false, so an exception never passes as true.
		return Boolean.TRUE.equals(quiet(call));
	}
}

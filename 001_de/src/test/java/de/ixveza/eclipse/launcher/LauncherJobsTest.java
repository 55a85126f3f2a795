/*
 * Drives a running launcher through RunningLauncher's static helpers: action sends a page action,
 * location reads the current page, waitFor waits until a condition holds, request calls the
 * launcher's local HTTP listener and fx runs code on the JavaFX thread and returns its result.
 * Every test reaches the launcher through launcher(), and every test after the first begins with
 * acceptLicence so it starts from the start page. NAME_ASCENDING sorts the method names, so the
 * test beginning with "accepting" runs before "client…", "local…", "login…", "posted…" and
 * "profile…". The private helpers turn script and FX failures into "" or false so that retry loops
 * and waits keep going.
 */
package de.ixveza.eclipse.launcher;

import static de.ixveza.eclipse.launcher.RunningLauncher.acceptLicence;
import static de.ixveza.eclipse.launcher.RunningLauncher.action;
import static de.ixveza.eclipse.launcher.RunningLauncher.fx;
import static de.ixveza.eclipse.launcher.RunningLauncher.launcher;
import static de.ixveza.eclipse.launcher.RunningLauncher.location;
import static de.ixveza.eclipse.launcher.RunningLauncher.request;
import static de.ixveza.eclipse.launcher.RunningLauncher.script;
import static de.ixveza.eclipse.launcher.RunningLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.events.LauncherListener;
import de.ixveza.eclipse.launcher.events.LauncherReopenEvent;
import de.ixveza.eclipse.launcher.model.Profile;

/**
 * The launcher's jobs through the running program: its pages' actions and its local listener. The licence test
 * runs first, on the fresh launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherJobsTest {

	/**
	 * Starts the launcher and, only while it still shows a licence page, checks that declining and
	 * partial consent never leave that page.
	 */
	@Test
	public void acceptingTheLicenceNeedsBothConsentsThenShowsTheStartPage() throws Exception {
		RunningLauncher.start();
		// A launcher whose licence is already accepted skips straight to acceptLicence below.
		if (location().contains("LicensePage")) {
			// declining leads to the second licence page, which goes back (or quits); each switch saves the model while
			// the page's usage event is sent
			for (int switches = 0; switches < 5; switches++) {
				action("LicensePage", "license", "decline");
				waitFor(() -> location().contains("LicensePage2"), 10);
				action("LicensePage2", "license", "back");
				// The wait checks for "LicensePage.html" and not "LicensePage", because
				// "LicensePage2" also contains "LicensePage" and would satisfy the wait at once.
				waitFor(() -> location().contains("LicensePage.html"), 10);
			}
			// Accepts with the first consent only ("true", "false"), which must not be enough to
			// leave the page.
			action("LicensePage", "license", "accept", "true", "false");
			// Gives a wrong navigation time to happen, so the assertion below can catch it.
			Thread.sleep(1500);
			assertTrue(location(), location().contains("LicensePage"));
		}
		// Gives both consents; afterwards the model records acceptance of licence version "1.0"
		// and the start page is shown.
		acceptLicence();
		assertTrue(launcher().getModel().isLicenseAccepted("1.0"));
		assertTrue(location(), location().contains("StartPage"));
	}

	@Test
	public void loginRefusesAnInvalidMailWithItsMessage() throws Exception {
		acceptLicence();
		action("StartPage", "login-page");
		waitFor(() -> location().contains("LoginPage"));
		// Formats the invalid-mail message with an empty address and trims it, because the pane's
		// text is trimmed before the comparison.
		String expected = MessageFormat.format(Messages.getString("AuthPage.NoValidMailAddress"), "").trim();
		// other messages (offline, notifications) may replace it on the pane, so the check sends again
		for (int attempt = 0; attempt < 5 && !expected.equals(text("$('#messagePane .text').text()").trim()); attempt++) {
			action("LoginPage", "login", "", "secret");
			Thread.sleep(2000);
		}
		assertEquals(expected, text("$('#messagePane .text').text()").trim());
		assertTrue(location().contains("LoginPage"));
		action("LoginPage", "cancel");
	}

	@Test
	public void clientRegistersItsEclipseAndGetsItsProfile() throws Exception {
		acceptLicence();
		File eclipse = RunningLauncher.newFolder("eclipse");
		File executable = new File(eclipse, "eclipse");
		executable.createNewFile();
		executable.setExecutable(true);
		File workspace = RunningLauncher.newFolder("workspace");
		// A registration with the eclipse folder alone is answered 400; adding the launcher
		// executable and the workspace makes it 200.
		assertEquals(400, request("POST", "/client/register", "application/x-www-form-urlencoded", "eclipse=" + enc(eclipse)));
		assertEquals(200, request("POST", "/client/register", "application/x-www-form-urlencoded",
				"eclipse=" + enc(eclipse) + "&eclipse-launcher=" + enc(executable) + "&workspace=" + enc(workspace)));
		// The |= keeps found true once any profile's local workspace equals the canonical
		// workspace folder; profiles without a local workspace are passed over.
		boolean found = false;
		for (Profile profile : launcher().getModel().getProfiles()) {
			found |= profile.getLocalWorkspace() != null && workspace.getCanonicalFile().equals(profile.getLocalWorkspace().getPath());
		}
		assertTrue(found);
	}

	@Test
	public void clientShowBringsTheLauncherBack() throws Exception {
		acceptLicence();
		Launcher launcher = launcher();
		// Moves the stage far off screen on the FX thread, so the show request has something to
		// undo.
		fx(() -> {
			launcher.getStage().setX(-5000);
			return null;
		});
		assertEquals(200, request("HEAD", "/client/show", null, null));
		// The stage counts as back once it is showing and its x is above -1000, which rules out
		// the -5000 set above.
		waitFor(() -> bool(() -> launcher.getStage().getX() > -1000 && launcher.getStage().isShowing()));
	}

	@Test
	public void postedEventsReachTheEventBus() throws Exception {
		acceptLicence();
		CountDownLatch received = new CountDownLatch(1);
		// a listener of the base type and the subtype is called once for each event
		AtomicInteger reopens = new AtomicInteger();
		// Counts only LauncherReopenEvent, adding 0 for any other event the bus delivers while the
		// test runs.
		LauncherListener<LauncherEvent> counter = event -> reopens.addAndGet(event instanceof LauncherReopenEvent ? 1 : 0);
		launcher().getEventBus().subscribe(counter);
		launcher().getEventBus().subscribe(LauncherReopenEvent.class, counter);
		launcher().getEventBus().subscribe(LauncherReopenEvent.class, event -> received.countDown());
		assertEquals(200, request("POST", "/events?scope=ECLIPSE", "text/plain", "occuredAt=1&event=LauncherReopen"));
		// The latch listener is subscribed last, so after the await the counter has been called
		// for the event too; unsubscribing before the check keeps later events out of the count.
		assertTrue(received.await(10, TimeUnit.SECONDS));
		launcher().getEventBus().unsubscribe(counter);
		assertEquals(1, reopens.get());
	}

	@Test
	public void profileRequestsAnswerMissingAndUnknownProfiles() throws Exception {
		acceptLicence();
		// An unknown profile id is answered 404, a missing profile parameter 400.
		assertEquals(404, request("GET", "/client/uploadChanges?profile=no-such-profile", null, null));
		assertEquals(400, request("GET", "/client/uploadChanges", null, null));
		// the client stores the id it is given back: none for a profile the launcher does not have
		assertEquals(400, request("POST", "/client/share", "application/x-www-form-urlencoded", "profile=no-such-profile&destination=CLIPBOARD&x=0&y=0"));
	}

	@Test
	public void localForkIsAPrivateCopyWithTheUpstreamId() throws Exception {
		acceptLicence();
		Launcher launcher = launcher();
		// Creates a public profile with id "fork-source" as the upstream for the fork.
		Profile original = launcher.getModel().getProfile("fork-source", true);
		original.setPrivate(false);
		original.setDisplayname("Source");
		// The fork is created on the FX thread, and fx hands back the new profile.
		Profile fork = fx(() -> launcher.createLocalFork(original));
		assertNotNull(fork);
		// The fork is private although its source is public, keeps the source as its upstream and
		// is added to the model.
		assertTrue(fork.isPrivate());
		assertEquals("fork-source", fork.getUpstream().getId());
		assertTrue(launcher.getModel().getProfiles().contains(fork));
	}

	/**
	 * Form-encodes the absolute path in UTF-8, e.g. "/tmp/a b" becomes "%2Ftmp%2Fa+b".
	 */
	private static String enc(File f) {
		return URLEncoder.encode(f.getAbsolutePath(), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a page script and returns its result as text; String.valueOf turns a null result into
	 * "null", and any failure gives "".
	 */
	private static String text(String script) {
		try {
			return String.valueOf(script(script));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Runs the check on the FX thread; a failing check counts as false, so waitFor keeps waiting
	 * instead of failing.
	 */
	private static boolean bool(java.util.concurrent.Callable<Boolean> call) {
		try {
			return fx(call);
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Runs the launcher's local jobs as a user would: each test accepts the licence, sends page
 * actions and then waits until the model, the files under the home folder or the JVM's proxy
 * properties show the effect. The helpers prepare what the pages work on. eclipse writes a minimal
 * Eclipse folder and returns its executable, localProfile adds an owned private profile to the
 * model and refreshes the page, and profile looks up a profile that is not deleted by its display
 * name. Names carry System.nanoTime(), so repeated runs never meet leftovers of earlier ones. Some
 * tests delete what they create, while others leave their files and profiles in place.
 */
package de.ixveza.eclipse.launcher;

import static de.ixveza.eclipse.launcher.RunningLauncher.acceptLicence;
import static de.ixveza.eclipse.launcher.RunningLauncher.action;
import static de.ixveza.eclipse.launcher.RunningLauncher.launcher;
import static de.ixveza.eclipse.launcher.RunningLauncher.location;
import static de.ixveza.eclipse.launcher.RunningLauncher.message;
import static de.ixveza.eclipse.launcher.RunningLauncher.shown;
import static de.ixveza.eclipse.launcher.RunningLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Test;

import de.ixveza.eclipse.launcher.discovery.DiscoveryTask;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.updater.UpdateTaskManager;
import de.ixveza.eclipse.launcher.utils.IdGenerator;

/**
 * The launcher's local jobs, as a user runs them on its pages.
 */
public class LocalJobsTest {

	@Test
	public void addsAProfileForALocalEclipseAfterRefusingABadPathThenEditsIt() throws Exception {
		acceptLicence();
		File eclipse = eclipse("added");
		action("StartPage", "create");
		waitFor(() -> location().contains("CreateProfilePage"));
		// A path that does not exist next to the eclipse folder must be refused with the
		// PathNotValid message naming that path.
		action("CreateProfilePage", "next", eclipse.getParent() + "/nothing-here");
		waitFor(() -> shown(message("CreateProfilePage.PathNotValid", eclipse.getParent() + "/nothing-here")));
		action("CreateProfilePage", "next", eclipse.getPath());
		waitFor(() -> location().contains("CreateEditInstallPage"));
		File workspace = new File(eclipse.getParentFile().getParentFile(), "ws-added");
		// The arguments are display name, workspace, eclipse executable, icon, then profile id,
		// sub-field, long description and a flag; a new profile sends an empty id.
		action("CreateEditInstallPage", "saveSettings", "Added", workspace.getPath(), eclipse.getPath(), "icon", "", "", "", "false");
		// profile returns null until a non-deleted profile named "Added" exists.
		waitFor(() -> profile("Added") != null);
		Profile added = profile("Added");
		assertEquals(Profile.State.INSTALLED, added.getState());

		action("StartPage", "edit", IdGenerator.htmlId(added.getId()));
		waitFor(() -> location().contains("CreateEditInstallPage"));
		// The edit passes the existing profile's id, so the same profile is changed, and "About
		// it" becomes its long description.
		action("CreateEditInstallPage", "saveSettings", "Renamed", workspace.getPath(), eclipse.getPath(), "icon", added.getId(), "sub",
				"About it", "false");
		// Waits on the Profile object fetched before the edit, so the rename has to be applied to
		// that same model instance.
		waitFor(() -> "Renamed".equals(added.getDisplayname()));
		assertEquals("About it", added.getLongDescription());
		// The edit must also be recorded in the usage data as the first change of a profile
		// description.
		waitFor(() -> RunningLauncher.quiet(() -> launcher().getModel().getLauncherUsageData().getFirstChangeOfProfileDescription()) != null);
	}

	@Test
	public void shortcutsOfTheLauncherAndOfAProfile() throws Exception {
		acceptLicence();
		// where the Linux scripts put them: the desktop and autostart folders of the environment's home
		File home = new File(System.getenv("HOME"));
		// The launcher's own desktop shortcut may be written after start, so it is waited for; the
		// autostart entry is then only checked.
		waitFor(() -> new File(home, "Desktop/ixveza-eclipse-launcher.desktop").isFile());
		assertTrue(new File(home, ".config/autostart/ixveza-eclipse-launcher.desktop").isFile());
		// A nanoTime suffix keeps the shortcut's file name new, so a desktop file left from an
		// earlier run cannot satisfy the wait.
		Profile profile = localProfile("Shortcut" + System.nanoTime());
		action("StartPage", "desktop", IdGenerator.htmlId(profile.getId()));
		File shortcut = new File(home, "Desktop/" + profile.getDisplayname() + ".desktop");
		waitFor(shortcut::isFile);
		String entry = new String(Files.readAllBytes(shortcut.toPath()));
		// The entry must name the profile on its own Name line and start it with "-profile <id>".
		assertTrue(entry, entry.contains("Name=" + profile.getDisplayname() + "\n") && entry.contains("-profile " + profile.getId()));
		shortcut.delete();
	}

	@Test
	public void settingsKeepTheBaseFolders() throws Exception {
		acceptLicence();
		action("StartPage", "settings");
		waitFor(() -> location().contains("SettingsPage"));
		// The arguments are the eclipse base folder, the workspace base folder and a flag.
		action("SettingsPage", "saveSettings", "/tmp/eclipses", "/tmp/workspaces", "false");
		// Waits on the workspace base and then only checks the eclipse base, since both come from
		// the same save.
		waitFor(() -> "/tmp/workspaces".equals(RunningLauncher.quiet(() -> launcher().getModel().getWorkspaceBase())));
		assertEquals("/tmp/eclipses", launcher().getModel().getEclipseBase());
	}

	@Test
	public void proxySettingsRefuseAMissingPortAndApplyAManualProxyThenNone() throws Exception {
		acceptLicence();
		action("StartPage", "proxy-settings");
		waitFor(() -> location().contains("ProxySettingsPage"));
		// A manual HTTP proxy with a host but an empty port must be refused with the invalid-port
		// message.
		action("ProxySettingsPage", "save", "true", "false", "127.0.0.1", "", "", "", "HTTP");
		waitFor(() -> shown(Messages.getString("ProxySettingsPage.ValidationError.InvalidPortSpecification")));
		action("ProxySettingsPage", "save", "true", "false", "127.0.0.1", "3128", "", "", "HTTP");
		// With port 3128 the setting shows up as the http.proxyHost and http.proxyPort system
		// properties.
		waitFor(() -> "3128".equals(System.getProperty("http.proxyPort")));
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		// switched off, it applies at once: the next calls go direct
		action("ProxySettingsPage", "save", "false", "false", "127.0.0.1", "3128", "", "", "HTTP");
		waitFor(() -> System.getProperty("http.proxyHost") == null);
		// With the properties cleared, the default ProxySelector answers NO_PROXY first for a
		// local address.
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://127.0.0.1/")).get(0));
	}

	@Test
	public void discoveryFindsAnEclipseInTheHomeFolder() throws Exception {
		acceptLicence();
		// where the Linux discovery script looks: the home folder of the environment
		File eclipse = eclipse(new File(System.getenv("HOME"), ".cache/ixveza-tests"), "discovered");
		File workspace = new File(eclipse.getParentFile().getParentFile(), "workspace");
		new File(workspace, ".metadata").mkdirs();
		// Writes the IDE preferences of that Eclipse with the workspace as its recent workspace;
		// the workspace has a .metadata folder like a used one.
		File ide = new File(eclipse.getParentFile(), "configuration/.settings/org.eclipse.ui.ide.prefs");
		ide.getParentFile().mkdirs();
		Files.write(ide.toPath(), ("RECENT_WORKSPACES=" + workspace.getPath() + "\n").getBytes());
		// Runs a discovery task at once and blocks for up to 60 seconds until it ends.
		launcher().start(new DiscoveryTask(launcher())).get(60, TimeUnit.SECONDS);
		waitFor(() -> Boolean.TRUE.equals(RunningLauncher.quiet(() -> launcher().getModel().getProfiles().stream()
				.anyMatch(p -> workspace.getPath().equals(p.getWorkspaceLocation())))));
		// later starts of the launcher would discover it too
		try (Stream<Path> files = Files.walk(eclipse.getParentFile().getParentFile().toPath())) {
			// Reverse order deletes the deepest paths first, since File.delete does not remove a
			// folder that still has content; the walk starts at discovered<nanos>.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@Test
	public void deletingALocalProfileOnItsConfirmationPage() throws Exception {
		acceptLicence();
		Profile profile = localProfile("Deleted");
		action("StartPage", "delete", IdGenerator.htmlId(profile.getId()));
		waitFor(() -> location().contains("DeleteConfirmationPage"));
		action("DeleteConfirmationPage", "confirm", IdGenerator.htmlId(profile.getId()));
		// Waits on the profile object itself, which the confirmation marks as deleted.
		waitFor(() -> profile.isDeleted());
	}

	@Test
	public void theSelfUpdateCheckRefusesAnUnsignedUpdate() throws Exception {
		acceptLicence();
		// a newer build on the server stand-in, as an unsigned jar
		File update = new File(RunningLauncher.serverData, "update/profiles/ixveza-eclipse-launcher-updater-linux-64.jar");
		update.getParentFile().mkdirs();
		// Writes the current time as the build stamp next to the jar.
		Files.write(new File(update.getParentFile(), "ixveza-eclipse-launcher-updater-linux-64.build").toPath(), String.valueOf(System.currentTimeMillis()).getBytes());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(update))) {
			// One entry with three bytes, and no signature.
			jar.putNextEntry(new JarEntry("de/ixveza/Update.class"));
			jar.write(new byte[] { 1, 2, 3 });
		}
		// The update manager is private to Launcher, so reflection reads it from the running
		// launcher.
		Field field = Launcher.class.getDeclaredField("updateTaskManager");
		field.setAccessible(true);
		UpdateTaskManager updates = (UpdateTaskManager) field.get(launcher());
		// Downloads the update now instead of waiting for the periodic check.
		updates.downloadNowIfAvailable();
		// The jar arrives in the roaming data folder, but no build stamp is stored there and the
		// update is never marked ready to apply.
		assertTrue(new File(launcher().getRoamingDataDirectory(), "update.jar").isFile());
		assertFalse(new File(launcher().getRoamingDataDirectory(), "update.build").exists());
		Field ready = UpdateTaskManager.class.getDeclaredField("updateReadyToBeApplied");
		ready.setAccessible(true);
		assertFalse(ready.getBoolean(updates));
	}

	@Test
	public void aSecondStartHandsTheProfileToTheRunningLauncher() throws Exception {
		acceptLicence();
		// Starts a second JVM with the same class path, home, preferences root and data folders,
		// so it finds the running launcher and passes it "-profile no-such-profile".
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + System.getProperty("user.home"), "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				LauncherMain.class.getName(), "-roamingdatadir", RunningLauncher.data.getPath(), "-localdatadir", RunningLauncher.data.getPath(),
				"-profile", "no-such-profile").inheritIO().start();
		// The second process must end within 60 seconds, after which the running launcher reports
		// the unknown profile.
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		waitFor(() -> shown(Messages.getString("Launcher.MessageRemoteLaunchUnknownProfile")));
	}

	/** An Eclipse folder as the launcher recognises one: .eclipseproduct, the executable and its ini. */
	private static File eclipse(String name) throws Exception {
		// Builds the folder under user.home/eclipses.
		return eclipse(new File(System.getProperty("user.home"), "eclipses"), name);
	}

	/**
	 * Returns the executable, so getParent() is the eclipse folder and
	 * getParentFile().getParentFile() the unique <name><nanos> folder that tests use for
	 * workspaces and cleanup.
	 */
	private static File eclipse(File parent, String name) throws Exception {
		File folder = new File(parent, name + System.nanoTime() + "/eclipse");
		folder.mkdirs();
		Files.write(new File(folder, ".eclipseproduct").toPath(), "name=Eclipse Platform\nid=org.eclipse.platform\n".getBytes());
		File executable = new File(folder, "eclipse");
		Files.write(executable.toPath(), "#!/bin/sh\n".getBytes());
		executable.setExecutable(true);
		Files.write(new File(folder, "eclipse.ini").toPath(), "-startup\nplugins/launcher.jar\n--launcher.library\nplugins/launcher.library\n-vmargs\n".getBytes());
		return executable;
	}

	private static Profile localProfile(String name) throws Exception {
		// The nanoTime id keeps each profile new; it is owned, private, named and given a random
		// icon.
		Profile profile = launcher().getModel().getProfile("local-" + System.nanoTime(), true);
		profile.setOwned(true);
		profile.setPrivate(true);
		profile.setDisplayname(name);
		profile.setIconFullName(Profile.randomIcon(null));
		// Refreshes the page so that the start page offers the new profile to the actions that
		// follow.
		launcher().refreshPage();
		return profile;
	}

	private static Profile profile(String name) {
		// Takes the first profile with that display name that is not deleted, or null when there
		// is none.
		return RunningLauncher.quiet(() -> launcher().getModel().getProfiles().stream().filter(p -> name.equals(p.getDisplayname()) && !p.isDeleted())
				.findFirst().orElse(null));
	}
}

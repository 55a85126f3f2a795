package de.ixveza.eclipse.launcher.setup;

import static de.ixveza.eclipse.launcher.RunningLauncher.acceptLicence;
import static de.ixveza.eclipse.launcher.RunningLauncher.action;
import static de.ixveza.eclipse.launcher.RunningLauncher.fx;
import static de.ixveza.eclipse.launcher.RunningLauncher.launcher;
import static de.ixveza.eclipse.launcher.RunningLauncher.location;
import static de.ixveza.eclipse.launcher.RunningLauncher.message;
import static de.ixveza.eclipse.launcher.RunningLauncher.shown;
import static de.ixveza.eclipse.launcher.RunningLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.Clipboard;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.RunningLauncher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.utils.IdGenerator;

/**
 * Installs, launches and uninstalls a profile from the launcher's start page: the launcher downloads the installer
 * product from the server stand-in's update site, runs it, and launches the Eclipse stand-in it lays down, whose client
 * plug-in works with the launcher. The tests run in name order on one profile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallJobsTest {

	private static final File BASE = new File("target/install" + System.nanoTime()).getAbsoluteFile();
	private static Profile profile;
	private static ProcessHandle ide;
	/** A product and, as an exported setup names it, the client as an optional unit: the launcher installs the client. */
	private static final String P2_TASK = "<setupTask xsi:type=\"setup.p2:P2Task\"><requirement name=\"org.eclipse.platform.ide\"/>"
			+ "<requirement name=\"de.ixveza.eclipse.launcher.client.feature.group\" optional=\"true\"/></setupTask>";

	@BeforeClass
	public static void updateSite() throws Exception {
		RunningLauncher.updateSite = new File("../stubs/installer/target/update");
		acceptLicence();
		BASE.mkdirs();
	}

	@Test
	public void a_installsAProfileFromItsSetupFile() throws Exception {
		profile = localProfile("Jobs", P2_TASK);
		install(profile);
		// an installed profile is launched at once
		waitFor(() -> profile.getState() == Profile.State.RUNNING && Boolean.TRUE.equals(RunningLauncher.quiet(() -> launcher().getEclipseClientSetup().isInUse(profile))));
		assertTrue(new File(profile.getWorkspaceLocation()).isDirectory());
		File revision = profile.getLocalEclipseInstallation().getP2Profile().getCurrentRevision();
		assertTrue(read(revision).contains("id='org.eclipse.platform.ide'"));
		eclipse().get().destroy();
		waitFor(() -> profile.getState() == Profile.State.INSTALLED);
	}

	@Test
	public void b_launchesTheInstalledEclipseWithTheClient() throws Exception {
		action("StartPage", "launch", IdGenerator.htmlId(profile.getId()));
		waitFor(() -> profile.getState() == Profile.State.RUNNING && Boolean.TRUE.equals(RunningLauncher.quiet(() -> launcher().getEclipseClientSetup().isInUse(profile))));
		assertTrue(profile.getLocalEclipseInstallation().getInstalledRootIUs().containsKey("de.ixveza.eclipse.launcher.client.feature.group"));
		ide = eclipse().get();
	}

	@Test
	public void c_theClientExportsTheRunningEclipseAndLinksItsWorkspace() throws Exception {
		// read until complete: the file may be seen while it is written
		File exported = profile.getExportedSetupFile();
		waitFor(() -> read(exported).contains("<setup:Project") && read(exported).contains(profile.getId() + ".product"), 120);
		// the installation's p2 task: its root unit, as the running Eclipse's own p2 profile lists it
		assertTrue(read(exported), read(exported).contains("setup.p2:P2Task") && read(exported).contains("name=\"org.eclipse.platform.ide\""));
		// a product, so required where the exported setup is installed; the client optional
		assertFalse(read(exported), read(exported).matches("(?s).*name=\"org.eclipse.platform.ide\"[^>]*optional.*"));
		// its update job points the workspace's Oomph setup at the profile's stream
		File workspaceSetup = new File(profile.getWorkspaceLocation(), ".metadata/.plugins/org.eclipse.oomph.setup/workspace.setup");
		waitFor(() -> read(workspaceSetup).contains("profiles:/profile/" + profile.getId() + "#"));
	}

	@Test
	public void d_theClientsCommandsAskTheLauncher() throws Exception {
		// nothing to download: the launcher tells the client's property tester so, and the command stays disabled
		String localId = profile.getId();
		command("de.ixveza.eclipse.launcher.client.downloadChangesCommand");
		waitFor(() -> processLog(localId).contains("Not enabled: de.ixveza.eclipse.launcher.client.downloadChangesCommand"));

		// shared, then changed: the IDE's "upload changes" (a menu click there) publishes it through the launcher
		assertEquals(Boolean.TRUE, launcher().register("client" + System.nanoTime() + "@example.org", "secret-1", "").get(20, TimeUnit.SECONDS));
		launcher().upload(profile, false, false).get(30, TimeUnit.SECONDS);
		String publicId = profile.getPublicVersion().getId();
		profile.setLongDescription("Changed in the IDE");
		command("de.ixveza.eclipse.launcher.client.uploadChangesCommand");
		waitFor(() -> String.valueOf(RunningLauncher.quiet(() -> new String(new URL(RunningLauncher.serverUrl() + "/rest/secure/eclipse/profile/" + publicId + "/get")
				.openStream().readAllBytes(), StandardCharsets.UTF_8))).contains("longDescription=Changed+in+the+IDE"));
	}

	@Test
	public void e_theClientDownloadsChangesAndTheUpdateJobPerformsThem() throws Exception {
		// a changed upstream: the IDE's "download changes" has the launcher copy its setup, which the update job performs
		File source = new File(BASE, "update.txt");
		Files.write(source.toPath(), new byte[] { 1 });
		File target = new File(BASE, "updated/update.txt");
		profile.setUpstream(localProfile("Upstream", P2_TASK + "<setupTask xsi:type=\"setup:ResourceCopyTask\" sourceURL=\"" + source.toURI()
				+ "\" targetURL=\"" + target.toURI() + "\"/>"));
		command("de.ixveza.eclipse.launcher.client.downloadChangesCommand");
		waitFor(() -> target.isFile());
	}

	@Test
	public void f_theClientShowsTheLauncherEditsAndSharesTheProfile() throws Exception {
		Launcher launcher = launcher();
		fx(() -> {
			launcher.getStage().hide();
			return null;
		});
		command("de.ixveza.eclipse.launcher.client.showLauncherCommand");
		waitFor(() -> Boolean.TRUE.equals(RunningLauncher.quiet(() -> fx(() -> launcher.getStage().isShowing()))));

		command("de.ixveza.eclipse.launcher.client.editProfileCommand");
		waitFor(() -> location().contains("CreateEditInstallPage"));
		fx(() -> {
			launcher.getPage(StartPage.class).activate();
			return null;
		});

		// shared in d: the link of its public version goes to the clipboard
		fx(() -> {
			Clipboard.getSystemClipboard().clear();
			return null;
		});
		command("de.ixveza.eclipse.launcher.client.shareProfileCommand de.ixveza.eclipse.launcher.client.shareProfileCommand.parameter.sharingMethod=CLIPBOARD");
		String link = launcher.getProfileLink(profile);
		waitFor(() -> link.equals(RunningLauncher.quiet(() -> fx(() -> Clipboard.getSystemClipboard().getString()))));
	}

	@Test
	public void g_theEclipseEndsNormally() throws Exception {
		ide.destroy();
		waitFor(() -> profile.getState() == Profile.State.INSTALLED);
		assertTrue(shown(message("Launcher.MessageProfileExitNormally", profile.getDisplayname())));
	}

	@Test
	public void h_aJavaSettingThatIsNotValidOpensTheRepairJavaPage() throws Exception {
		File ini = profile.getLocalEclipseInstallation().getIniFile();
		String mended = read(ini);
		Files.write(ini.toPath(), mended.replace("-vmargs\n", "-vm\n" + new File(BASE, "no-java/bin") + "\n-vmargs\n").getBytes());
		action("StartPage", "launch", IdGenerator.htmlId(profile.getId()));
		waitFor(() -> location().contains("FixJREConfirmationPage"));
		// no other Java runtime is found here: Start checks the ini again
		action("FixJREConfirmationPage", "confirm");
		waitFor(() -> shown(message("FixJREConfirmationPage.ErrorNotRepaired")));
		assertEquals(Profile.State.INSTALLED, profile.getState());
		Files.write(ini.toPath(), mended.getBytes());
		action("FixJREConfirmationPage", "confirm");
		waitFor(() -> profile.getState() == Profile.State.RUNNING && Boolean.TRUE.equals(RunningLauncher.quiet(() -> launcher().getEclipseClientSetup().isInUse(profile))));
		eclipse().get().destroy();
		waitFor(() -> profile.getState() == Profile.State.INSTALLED);
	}

	@Test
	public void h_anEclipseThatEndsWithAnErrorIsMarkedAsNotLaunchable() throws Exception {
		File ini = profile.getLocalEclipseInstallation().getIniFile();
		String mended = read(ini);
		// a last VM argument that no VM starts with (a heap too small): the Eclipse ends at once with an error
		Files.write(ini.toPath(), (mended + "-Xmx1k\n").getBytes());
		action("StartPage", "launch", IdGenerator.htmlId(profile.getId()));
		waitFor(() -> profile.getState() == Profile.State.INSTALLED_CANNOT_LAUNCH);
		waitFor(() -> shown(message("Launcher.WarningProfileExitError", profile.getDisplayname())));
		Files.write(ini.toPath(), mended.getBytes());
	}

	@Test
	public void i_uninstallKeepsTheWorkspace() throws Exception {
		File installation = new File(profile.getInstallLocation());
		File metadata = new File(profile.getWorkspaceLocation(), ".metadata");
		action("StartPage", "delete", IdGenerator.htmlId(profile.getId()));
		waitFor(() -> location().contains("DeleteConfirmationPage"));
		RunningLauncher.script("$('#referenced-box').prop('checked', true)");
		action("DeleteConfirmationPage", "confirm", IdGenerator.htmlId(profile.getId()));
		// shared in d, so only its local part goes
		waitFor(() -> profile.getState() == Profile.State.NOT_INSTALLED);
		// the installation goes whole, its executable too, and no error is reported; the workspace stays
		waitFor(() -> shown(message("Setup.MessageUninstallSuccess")));
		assertFalse(installation.exists());
		assertFalse(shown(message("Setup.UninstallFailed", installation.getPath())));
		assertTrue(metadata.isDirectory());
	}

	@Test
	public void j_aFailingSetupTaskFailsTheInstall() throws Exception {
		File setup = new File(BASE, "source.txt");
		Files.write(setup.toPath(), new byte[] { 1 });
		Profile failing = localProfile("Failing", "<setupTask xsi:type=\"setup:ResourceCopyTask\" sourceURL=\"" + setup.toURI()
				+ "\" targetURL=\"" + new File(setup, "not/a/folder").toURI() + "\"/>");
		install(failing);
		waitFor(() -> shown(message("Setup.MessageInstallationFailed", "Failing")));
		assertEquals(Profile.State.NOT_INSTALLED, failing.getState());
	}

	/** A private local profile whose setup file is a project with these tasks. */
	private static Profile localProfile(String name, String tasks) throws Exception {
		Profile local = launcher().getModel().getProfile("local-" + System.nanoTime(), true);
		local.setOwned(true);
		local.setPrivate(true);
		local.setDisplayname(name);
		Files.write(local.getSetupFile().toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<setup:Project xmi:version=\"2.0\" "
				+ "xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:setup=\"http://www.eclipse.org/oomph/setup/1.0\" xmlns:setup.p2=\"http://www.eclipse.org/oomph/setup/p2/1.0\" name=\""
				+ name + "\">" + tasks + "<stream name=\"master\"/></setup:Project>\n").getBytes(StandardCharsets.UTF_8));
		launcher().refreshPage();
		return local;
	}

	/** A user's menu click in the profile's IDE: the command id, and a parameter=value. */
	private static void command(String command) throws Exception {
		Files.write(new File(profile.getWorkspaceLocation(), ".metadata/.commands").toPath(), (command + "\n").getBytes());
	}

	/** Install on the start page, then the install page's save with its name, workspace and installation folders. */
	private static void install(Profile local) throws Exception {
		String htmlId = IdGenerator.htmlId(local.getId());
		waitFor(() -> location().contains("StartPage"));
		action("StartPage", "install", htmlId);
		waitFor(() -> location().contains("CreateEditInstallPage"));
		File folder = new File(BASE, local.getDisplayname());
		action("CreateEditInstallPage", "saveSettings", local.getDisplayname(), new File(folder, "workspace").getPath(),
				new File(folder, "eclipse").getPath(), "icon", local.getId(), "", "", "false");
	}

	/** The running Eclipse stand-in of the profile (it holds its workspace lock once it is up). */
	private static Optional<ProcessHandle> eclipse() {
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().arguments().map(a -> Arrays.asList(a).contains(profile.getId())).orElse(false)).findFirst();
	}

	/** The file's text, or "" while it cannot be read. */
	private static String read(File file) {
		return String.valueOf(RunningLauncher.quiet(() -> new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
	}

	/** What the launched Eclipses of the profile wrote (the launcher keeps their output in temporary files). */
	private static String processLog(String id) {
		StringBuilder log = new StringBuilder();
		for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("ixveza-eclipse-process-" + id + "-"))) {
			log.append(read(file));
		}
		return log.toString();
	}
}

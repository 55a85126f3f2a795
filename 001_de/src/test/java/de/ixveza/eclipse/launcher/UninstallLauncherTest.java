package de.ixveza.eclipse.launcher;

import static de.ixveza.eclipse.launcher.RunningLauncher.acceptLicence;
import static de.ixveza.eclipse.launcher.RunningLauncher.action;
import static de.ixveza.eclipse.launcher.RunningLauncher.location;
import static de.ixveza.eclipse.launcher.RunningLauncher.waitFor;

import java.io.File;

import org.junit.Test;

/**
 * Uninstalling the launcher ends it, so this test has a JVM of its own (the module's tests do not share one).
 */
public class UninstallLauncherTest {

	@Test
	public void uninstallRunsTheUninstallerOnTheLaunchersFilesAndQuits() throws Exception {
		acceptLicence();
		File profiles = new File(RunningLauncher.data, "profiles");
		profiles.mkdirs();
		action("StartPage", "uninstall-launcher");
		waitFor(() -> location().contains("ConfirmUninstallPage"));
		action("ConfirmUninstallPage", "uninstall", "ok");
		waitFor(() -> !profiles.exists());
	}
}

/*
 * Checks that the uninstaller's main deletes each path it is given, including a nested non-empty
 * folder, leaves unlisted files alone, and does not fail when one of the listed paths does not
 * exist.
 */
package de.ixveza.eclipse.launcher.setup.uninstall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IxvezaEclipseLauncherUninstallerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void deletesListedFilesAndFoldersAndKeepsTheRest() throws Exception {
		// The nested folders and the jar make the launcher folder non-empty, so a delete that is
		// not recursive would leave it in place.
		File launcherDir = temp.newFolder("launcher", "plugins", "deep");
		Files.writeString(new File(launcherDir, "a.jar").toPath(), "a");
		File settings = temp.newFile("settings.ini");
		File kept = temp.newFile("kept.txt");

		IxvezaEclipseLauncherUninstaller.main(new String[] { new File(temp.getRoot(), "launcher").getPath(),
				settings.getPath(), new File(temp.getRoot(), "missing").getPath() });

		assertFalse(new File(temp.getRoot(), "launcher").exists());
		assertFalse(settings.exists());
		assertTrue(kept.exists());
	}
}

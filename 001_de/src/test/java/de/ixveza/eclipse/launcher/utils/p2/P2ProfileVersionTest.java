/*
 * Each test profile is written as 1.profile into a temporary folder of its own and read back as
 * that folder's latest version. The reads are then checked for unit ids, profile properties and
 * per-unit properties.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The p2 profile files the launcher reads of an installed Eclipse: its units, its properties and those of its units.
 */
public class P2ProfileVersionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheUnitsAfterThePropertiesAndMissingSectionsGiveNull() throws Exception {
		// The properties section comes before the units and iusProperties after them, so the units
		// must be read even when another section precedes them.
		P2ProfileVersion full = version("full.profile", "<profile id='SDK'><properties size='1'><property name='eclipse.touchpoint.launcherName' value='eclipse'/></properties>"
				+ "<units size='2'><unit id='a' version='1.0.0'><properties size='1'><property name='x' value='y'/></properties></unit>"
				+ "<unit id='b' version='2.0.0'></unit></units>"
				+ "<iusProperties size='1'><iuProperties id='a' version='1.0.0'><properties size='1'><property name='root' value='true'/></properties></iuProperties></iusProperties></profile>");
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), full.getUnitIds());
		assertEquals("eclipse", full.getProperties().get("eclipse.touchpoint.launcherName"));
		// The one iuProperties entry, for unit a, must map root to true.
		assertEquals("true", full.getIuProperties().values().iterator().next().get("root"));

		// A profile with only a units section must give null, not empty maps, for both property
		// sections.
		P2ProfileVersion bare = version("bare.profile", "<profile id='SDK'><units size='1'><unit id='a' version='1.0.0'></unit></units></profile>");
		assertNull(bare.getProperties());
		assertNull(bare.getIuProperties());
	}

	private P2ProfileVersion version(String name, String content) throws Exception {
		// The folder is named after the profile, and its only file, 1.profile, is the version
		// getLatestVersion returns.
		File profile = folder.newFolder(name);
		Files.write(new File(profile, "1.profile").toPath(), content.getBytes("UTF-8"));
		return new P2Profile(profile).getLatestVersion();
	}
}

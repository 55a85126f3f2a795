/*
 * Checks how a profile's setup file loads and saves through the profiles: URI handler and resource
 * factory. The class setup writes one plain setup file into a fresh roaming folder. The first test
 * loads it and checks which task class its P2 task becomes. The second copies it into an .esf
 * resource, saves that, and checks that the bytes on disk do not show the content in plain text
 * while a load by file URI still gives the project back.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.setup.Project;
import org.junit.BeforeClass;
import org.junit.Test;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

/**
 * A profile's setup file as the installer loads it, through the profiles: URI handler and resource factory.
 */
public class ProfilesResourceTest {

	/**
	 * The nanoTime suffix gives each run its own folder, so files from an earlier run cannot be
	 * picked up; the path is made absolute before it goes into a system property.
	 */
	private static final File ROAMING = new File("target/roaming" + System.nanoTime()).getAbsoluteFile();

	@BeforeClass
	public static void roamingFolder() throws Exception {
		System.setProperty("launcher.roamingDataDirectory", ROAMING.getPath());
		new File(ROAMING, "profiles").mkdirs();
		// Touching eINSTANCE initialises and registers the package before any setup file is
		// parsed.
		ProfilesTasksPackage.eINSTANCE.getNsURI();
		Files.write(new File(ROAMING, "profiles/p1.setup").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<setup:Project xmi:version=\"2.0\" "
				+ "xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:setup=\"http://www.eclipse.org/oomph/setup/1.0\" xmlns:setup.p2=\"http://www.eclipse.org/oomph/setup/p2/1.0\" name=\"p1\">"
				+ "<setupTask xsi:type=\"setup.p2:P2Task\"><requirement name=\"org.eclipse.platform.ide\"/></setupTask><stream name=\"master\"/></setup:Project>")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aProfileLoadsWithItsP2TaskAsTheProfilesTask() {
		// A fresh resource set per load means the file is read from disk and not served from an
		// earlier load's cache.
		Project project = (Project) ResourceUtil.createResourceSet().getResource(ProfilesURIHandlerImpl.createProfileURI("p1"), true).getContents().get(0);
		assertTrue(project.getSetupTasks().get(0) instanceof ProfilesP2Task);
	}

	@Test
	public void anEncryptedProfileIsUnreadableOnDiskAndLoadsAsAnEsfFile() throws Exception {
		Project project = (Project) ResourceUtil.createResourceSet().getResource(ProfilesURIHandlerImpl.createProfileURI("p1"), true).getContents().get(0);
		Resource encrypted = ResourceUtil.createResourceSet().createResource(URI.createURI("profiles:/profile/p2.esf"));
		// The project is copied because adding it to another resource's contents would move it out
		// of the resource it was loaded into.
		encrypted.getContents().add(EcoreUtil.copy(project));
		encrypted.save(null);

		File file = new File(ROAMING, "profiles/p2.esf");
		// ISO-8859-1 maps every byte to one character, so any file content can be searched for the
		// requirement name.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("org.eclipse.platform.ide"));
		ResourceSet resourceSet = ResourceUtil.createResourceSet();
		Project loaded = (Project) resourceSet.getResource(URI.createFileURI(file.getPath()), true).getContents().get(0);
		assertEquals("p1", loaded.getName());
	}
}

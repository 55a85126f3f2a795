/*
 * Finds development resources by walking up from the compiled EclipseClientSetup class file to the
 * nearest ancestor folder that contains a .git directory. Resources and update sites are then
 * resolved relative to that root or a given root. Each lookup yields null when the class was not
 * loaded from a plain file, no root is found, or the resource does not exist.
 */
package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.setup.EclipseClientSetup;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

public class LocalResources {
	
	/**
	 * A directory counts as a site as soon as any one of these files exists in it.
	 */
	private static final String[] SITE_CHILDREN = new String[] {
		"p2.index", //$NON-NLS-1$
		"content.jar", //$NON-NLS-1$
		"content.xml", //$NON-NLS-1$
		"compositeContent.jar", //$NON-NLS-1$
		"compositeContent.xml" //$NON-NLS-1$
	};
	
	/**
	 * Returns the parent directory of the local git root.
	 * Returns null if it can not be found.
	 */
	public static File findLocalModulesRoot() {
		File localRoot = findLocalRoot();
		if (localRoot != null && localRoot.getParentFile() != null) {
			return localRoot.getParentFile();
		} else {
			return null;
		}
	}
	
	/**
	 * Finds the nearest directory containing a {@code .git} directory above this launcher's classes.
	 * Returns null if no git resources can be found.
	 */
	public static File findLocalRoot() {
		File gitRoot = null;
		
		URL url = EclipseClientSetup.class.getResource("EclipseClientSetup.class"); //$NON-NLS-1$
		// A class loaded from a jar has a non-file URL and no folder tree to walk, so null is
		// returned.
		if (!"file".equals(url.getProtocol())) { //$NON-NLS-1$
			return gitRoot;
		}
		
		try {
			URI classUri = url.toURI();
			
			File classFile = new File(classUri);
			// The search starts at the folder that holds the class file and stops at the file
			// system root.
			for (File f = classFile.getParentFile(); f != null; f = f.getParentFile()) {
				File gitDir = new File(f, ".git"); //$NON-NLS-1$
				if (gitDir.isDirectory()) {
					gitRoot = f;
					break;
				}
			}
		} catch (URISyntaxException e) {
			Launcher.LOGGER.log(Level.FINE, "Error configuring local update site for Eclipse oomph: {0}", e); //$NON-NLS-1$
		}
		
		return gitRoot;
	}
	
	public static File findLocalResource(String path) {
		File gitRoot = findLocalRoot();
		
		return findLocalResource(gitRoot, path);
	}
	
	public static File findLocalResource(File root, String path) {
		if (root != null) {
			File resource = new File(root, path);
			if (resource.exists()) {
				// A path ending in "/" must resolve to a directory; for example, "site/" naming a
				// plain file yields null.
				if (!path.endsWith("/") || resource.isDirectory()) { //$NON-NLS-1$
					return resource;
				}
			}
		}
		
		return null;
	}
	
	public static URL findLocalSite(String path) throws MalformedURLException {
		File siteDir = findLocalResource(path);
		
		return isValidSite(siteDir) ? siteDir.toURI().toURL() : null;
	}
	
	public static URL findLocalSite(File root, String path) throws MalformedURLException {
		File siteDir = findLocalResource(root, path);
		
		return isValidSite(siteDir) ? siteDir.toURI().toURL() : null;
	}
	
	private static boolean isValidSite(File siteDir) {
		if (siteDir != null && siteDir.isDirectory()) {
			for (String child : SITE_CHILDREN) {
				File contentFile = new File(siteDir, child);
				if (contentFile.isFile()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
}

/*
 * Wraps a p2 profile directory, deriving its name from the directory name and listing its revision
 * files sorted by name.
 */
package de.ixveza.eclipse.launcher.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class P2Profile {
	
	private final File location;

	public P2Profile(File profileDir) {
		super();
		this.location = profileDir;
	}
	
	public String getName() {
		String name = location.getName();
		// E.g. a directory named SDKProfile.profile gives SDKProfile; other names are returned
		// unchanged.
		if (name.endsWith(".profile")) {
			name = name.substring(0, name.length() - ".profile".length());
		}
		return name;
	}
	
	public File getLocation() {
		return location;
	}
	
	public List<File> getRevisions() {
		File[] profileFiles = location.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && (pathname.getName().endsWith(".profile.gz") || pathname.getName().endsWith(".profile"));
			}
		});
		// listFiles returns null when the location is not a directory or cannot be read, which
		// yields an empty list.
		if (profileFiles != null) {
			Arrays.sort(profileFiles);
		}
		return profileFiles == null ? new ArrayList<File>(0) : new ArrayList<File>(Arrays.asList(profileFiles));
	}
	
	public File getCurrentRevision() {
		List<File> p2ProfileRevisions = getRevisions();
		// Takes the last file in name order, or null when there are no revision files.
		return p2ProfileRevisions.isEmpty() ? null : p2ProfileRevisions.get(p2ProfileRevisions.size() - 1);
	}

}

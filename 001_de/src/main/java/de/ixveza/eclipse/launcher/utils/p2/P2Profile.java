package de.ixveza.eclipse.launcher.utils.p2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides access to an Eclipse p2 profile.
 */
public class P2Profile {
	private final File location;

	public P2Profile(File profileDir) {
		location = profileDir;
	}

	/**
	 * "SDKProfile.profile" becomes "SDKProfile". Other names are returned unchanged.
	 */
	public String getName() {
		String name = location.getName();
		if (name.endsWith(".profile")) {
			name = name.substring(0, name.length() - ".profile".length());
		}
		return name;
	}

	/**
	 * @return The location of the profile specification files.
	 * @see #getVersionFiles()
	 */
	public File getLocation() {
		return location;
	}

	/**
	 * @return The available specification file versions
	 */
	public List<File> getVersionFiles() {
		// Accepts both .profile and .profile.gz files. listFiles gives null when the location is
		// not a readable directory, and that yields an empty list.
		File[] profileFiles = location.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile()
						&& (pathname.getName().endsWith(".profile.gz") || pathname
								.getName().endsWith(".profile"));
			}
		});
		if (profileFiles != null) {
			// assuming file names are padded integer values, simply sort the result
			Arrays.sort(profileFiles);
		}

		return profileFiles == null ? new ArrayList<File>(0)
				: new ArrayList<File>(Arrays.asList(profileFiles));
	}

	/**
	 * @return The specification file of the latest version or <code>null</code> if no files could be found.
	 */
	public File getLatestVersionFile() {
		List<File> p2ProfileRevisions = getVersionFiles();
		// Each call lists the directory again, so files added since the last call are seen.
		return p2ProfileRevisions.isEmpty() ? null : p2ProfileRevisions.get(p2ProfileRevisions.size() - 1);
	}
	
	/**
	 * @return A list of available versions
	 * 
	 */
	public List<P2ProfileVersion> getVersions() {
		List<File> versionFiles = getVersionFiles();
		List<P2ProfileVersion> versions = new ArrayList<P2ProfileVersion>(versionFiles.size());
		for (File version : versionFiles) {
			versions.add(new P2ProfileVersion(this, version));
		}
		return versions;
	}

	/**
	 * @return The latest available version or <code>null</code> if no files could be found.
	 */
	public P2ProfileVersion getLatestVersion() {
		List<File> p2ProfileVersions = getVersionFiles();
		return p2ProfileVersions.isEmpty() ? null : new P2ProfileVersion(this, p2ProfileVersions.get(p2ProfileVersions.size() - 1));
	}
	
	/**
	 * @return The latest version id or {@code -1} if no files could be found.
	 */
	public long getLatestVersionId() {
		P2ProfileVersion latestVersion = getLatestVersion();
		return latestVersion == null ? -1 : latestVersion.getId();
	}
	
	/**
	 * Identity rests only on location, so two instances for the same File are equal and hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		} 
		if (getClass() != obj.getClass()) {
			return false;
		}
		P2Profile other = (P2Profile) obj;
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		} else if (!location.equals(other.location)) {
			return false;
		}
		return true;
	}
}

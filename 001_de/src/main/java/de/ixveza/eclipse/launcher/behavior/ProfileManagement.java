/*
 * Carries out profile operations on the application's model and server communication: uploading a
 * profile, finding private owned profiles whose public copy has vanished, and moving a profile
 * through an export file. An export file is a serialized ProfileImportData holding the profile
 * texts and the raw setup file bytes. importProfile reads it back through a stream that accepts
 * only that class, byte arrays and strings, then fills a freshly created profile from it.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.model.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Class to provide generic behavior for profile management.
 */
public class ProfileManagement {

	public enum ProfileResultType {
		DELETED, OFFLINE;
	}

	/**
	 * A set of profiles that share one outcome; as a HashSet it holds each profile once.
	 */
	public static class ProfileResult extends HashSet<Profile> {

		private static final long serialVersionUID = 1L;
		private final ProfileResultType type;

		public ProfileResult(ProfileResultType type) {
			this.type = type;
		}

		public ProfileResultType getType() {
			return type;
		}
	}

	/**
	 * What an export file holds: the profile's texts and the content of its setup file. After
	 * import, getProfile is the new profile made from it.
	 */
	public static class ProfileImportData implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String id, displayname, subline, longDescription, iconFullName, contentDescription;
		private final byte[] setup;
		/**
		 * Not serialized; importProfile sets it to the profile created from this data.
		 */
		private transient Profile profile;

		ProfileImportData(Profile profile, byte[] setup) {
			this.id = profile.getId();
			this.displayname = profile.getDisplayname();
			this.subline = profile.getSubline();
			this.longDescription = profile.getLongDescription();
			this.iconFullName = profile.getIconFullName();
			this.contentDescription = profile.getContentDescription();
			this.setup = setup;
		}

		public Profile getProfile() {
			return profile;
		}
	}

	private ApplicationInterface applicationInterface;

	public ProfileManagement(ApplicationInterface applicationInterface) {
		this.applicationInterface = applicationInterface;
	}

	public ApplicationInterface getApplicationInterface() {
		return this.applicationInterface;
	}

	/**
	 * Sends the profile only when canUpload allows it; otherwise throws IllegalArgumentException
	 * naming the setup file path, or N/A when the profile has none.
	 */
	public void upload(Profile profile) throws IOException {
		if (canUpload(profile)) {
			getApplicationInterface().getCommunication().uploadProfile(profile);
		}
		else {
			File uploadSetupFile = profile.getUploadSetupFile();
			throw new IllegalArgumentException("Setup file not found at " + (uploadSetupFile != null ? uploadSetupFile.getAbsolutePath() : "N/A"));
		}
	}

	public boolean canUpload(Profile profile) {

		// An online profile may be uploaded without a local setup file; an offline one needs its
		// upload setup file to exist as a regular file.
		boolean wasOnline = profile.isOnline();
		if (wasOnline) {
			return true;
		}

		File uploadSetupFile = profile.getUploadSetupFile();
		return uploadSetupFile != null && uploadSetupFile.isFile();

	}

	public Map<ProfileResultType, ProfileResult> checkForDeletedPublicProfiles() throws IOException {

		List<Profile> profiles = this.applicationInterface.getModel().getProfiles();
		ProfileResult offlineResults = new ProfileResult(ProfileResultType.OFFLINE);
		ProfileResult deletedResults = new ProfileResult(ProfileResultType.DELETED);
		Map<ProfileResultType, ProfileResult> results = new HashMap<ProfileResultType, ProfileResult>();

		for (Profile profile : profiles) {

			// Only profiles that are online, private and owned are examined. A failure is logged
			// at FINE and the loop moves on, keeping whatever changes were made before it.
			if (profile.isOnline() && profile.isPrivate() && profile.isOwned()) {
				try {
					Profile publicVersion = profile.getPublicVersion();
					// A public version the server cannot read is marked offline and loses its
					// upstream, so the next check treats the private profile as orphaned.
					if (publicVersion != null && !this.isRemoteAccessible(publicVersion)) {
						publicVersion.setOnline(false);
						publicVersion.setUpstream(null);
					}
					if (publicVersion != null && publicVersion.isOnline()) {
						continue;
					}
					// A profile that is not installed is deleted on the server and reported as
					// DELETED; an installed one is only taken offline.
					if (!profile.isInstalled()) {
						this.applicationInterface.getCommunication().delete(profile);
						profile.setDeleted(true);
						deletedResults.add(profile);
					}
					profile.setOnline(false);
					offlineResults.add(profile);

				}
				catch (Exception e) {
					this.applicationInterface.log(Level.FINE, "Error while checking for deleted profiles", e);
				}
			}
		}
		// A deleted profile was also added to the offline set and is removed from it here, so each
		// profile ends in one type; empty types are left out of the map.
		offlineResults.removeAll(deletedResults);
		if (!offlineResults.isEmpty()) {
			results.put(offlineResults.getType(), offlineResults);
		}
		if (!deletedResults.isEmpty()) {
			results.put(deletedResults.getType(), deletedResults);
		}
		return results;
	}

	/**
	 * The newest setup file of the profile (the one exported from its Eclipse, else its own or its
	 * upstream's), or null when there is none.
	 */
	public File getLatestSetupFileForProfile(Profile profile) {
		File setupFile = profile.getUploadSetupFile();
		return setupFile != null && setupFile.isFile() ? setupFile : null;
	}

	/**
	 * Writes the profile together with the given setup file to exportFile.
	 */
	public void exportProfile(Profile profile, File setupFile, File exportFile) throws IOException {
		// The output stream is opened before the setup file is read, so a failed read leaves
		// exportFile created or truncated without a complete object.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(exportFile))) {
			out.writeObject(new ProfileImportData(profile, Files.readAllBytes(setupFile.toPath())));
		}
	}

	/**
	 * Reads an export file into a new owned, private and not installed profile (id
	 * "import-of-&lt;id&gt;-&lt;millis&gt;") with the exported setup file.
	 */
	public ProfileImportData importProfile(File exportFile) throws IOException, ClassNotFoundException {
		ProfileImportData data;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(exportFile)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Called for each class descriptor in the stream; a name outside the three listed
				// stops reading with InvalidClassException before that class is resolved.
				if (!name.equals(ProfileImportData.class.getName()) && !name.equals("[B") && !name.equals(String.class.getName())) { //$NON-NLS-1$
					throw new InvalidClassException(name, "Unexpected class in export file"); //$NON-NLS-1$
				}
				return super.resolveClass(desc);
			}
		}) {
			data = (ProfileImportData) in.readObject();
		}
		// The time suffix keeps repeated imports of one export apart, e.g. id abc at millis 1234
		// becomes import-of-abc-1234.
		Profile profile = this.applicationInterface.getModel().getProfile("import-of-" + data.id + "-" + System.currentTimeMillis(), true); //$NON-NLS-1$ //$NON-NLS-2$
		profile.setPrivate(true);
		profile.setOwned(true);
		profile.setDisplayname(data.displayname);
		profile.setSubline(data.subline);
		profile.setLongDescription(data.longDescription);
		profile.setIconFullName(data.iconFullName);
		profile.setContentDescription(data.contentDescription);
		// The exported setup bytes replace whatever the new profile's setup file holds.
		Files.write(profile.getSetupFile().toPath(), data.setup);
		data.profile = profile;
		return data;
	}

	private boolean isRemoteAccessible(Profile profile) {
		try {
			// Any IOException from reading the profile by id counts as not accessible; other
			// exceptions reach the caller's catch.
			this.applicationInterface.getCommunication().readProfile(profile.getId());
			return true;
		}
		catch (IOException e) {
			return false;
		}

	}

}

/*
 * Reads an optional properties file from the user's home directory once and answers demo-mode
 * questions from it for the rest of the run. Most queries first check enabled(), so without the
 * file, or without demo.enabled set to true, they return false or null. getDemoProfile scans the
 * model's profiles for one whose id, or whose upstream profile's id, contains the configured
 * launcher profile id after IdGenerator.htmlId conversion. isDemoProfile builds on that lookup,
 * and the other checks read further keys of the same file.
 */
package de.ixveza.eclipse.launcher.demo;

import de.ixveza.eclipse.launcher.core.utils.IdGenerator;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class DemoHandler {

	/**
	 * Created eagerly when the class loads, so the file is read once and later edits to it are not
	 * seen during the run.
	 */
	private static DemoHandler inst = new DemoHandler();

	private boolean demoFileExists;
	private Properties prop;

	private DemoHandler() {
		final File config = new File(System.getProperty("user.home") + "/de.ixveza.demo");
		this.prop = new Properties();
		try (FileReader reader = new FileReader(config)) {

			// Keys are only available after this load succeeds; if the file does not exist, the
			// properties stay empty and every getter returns its fallback.
			this.prop.load(reader);
			this.demoFileExists = true;

		} catch (final Exception e) {
			// Any failure to open or read the file lands here, so the constructor never throws and
			// the flag stays false.
			this.demoFileExists = false;
		}
	}

	public static DemoHandler get() {
		return inst;
	}

	public Profile getDemoProfile(final Model model) {
		if (!enabled())
			return null;

		String id = getDemoProfileId();
		if (id != null) {
			// The configured id goes through IdGenerator.htmlId before the substring test, so it
			// is compared in that converted form.
			id = IdGenerator.htmlId(id);
			for (final Profile existingProfile : model.getProfiles()) {

				// The first matching profile in model order wins, and a match on its upstream
				// profile counts as a match for the profile itself.
				if (validateIfDemoProfile(existingProfile, id) || validateIfDemoProfile(existingProfile.getUpstream(), id))
					return existingProfile;
			}
		}
		return null;
	}

	public boolean isDemoProfile(final Profile profile, final Model model) {
		if (!enabled())
			return false;

		final Profile demoProfile = getDemoProfile(model);
		if (demoProfile != null) {
			// Compares ids rather than references, and expects a non-null profile.
			return demoProfile.getId().equals(profile.getId());
		}
		return false;
	}

	private boolean validateIfDemoProfile(final Profile existingProfile, final String id) {
		if (!enabled())
			return false;

		// A substring test, so a configured id "abc" matches a profile id "x-abc-1". The profile
		// must also be visible and have an install location, and a null profile, such as a missing
		// upstream, gives false.
		return existingProfile != null && existingProfile.getId().contains(id) && existingProfile.isVisible()
				&& existingProfile.getInstallLocation() != null;
	}

	public boolean isChManagmentEnabled() {
		if (!enabled())
			return false;

		// Unlike enabled(), this comparison is case sensitive, so the value "TRUE" counts as false
		// here.
		return "true".equals(this.prop.getProperty("che.managment", "false"));
	}

	public boolean isProfileMarkedAsJustInstalledForDemo(final String profileId) {
		if (!enabled())
			return false;

		String profileIdClient = this.prop.getProperty("profileId.client", "invalid");
		profileIdClient = IdGenerator.htmlId(profileIdClient);
		// Substring test against the converted client id; when the key is absent, the fallback
		// value is converted and used instead.
		return profileId.contains(profileIdClient);
	}

	/**
	 * The current demo profile id, read from the demo file.
	 */
	public String getDemoProfileId() {
		return this.prop.getProperty("profileId.launcher", "invalid");
	}

	public String getCheUrl() {
		return this.prop.getProperty("che.url", "http://172.28.128.5:8080");
	}

	/**
	 * Demo is only enabled, if demo.enabled in the demo file is set to true.
	 */
	public boolean enabled() {
		return "true".equalsIgnoreCase(this.prop.getProperty("demo.enabled", "false"));
	}

	public boolean skipInstallClient(final Profile profile) {
		// Gated on the file's existence rather than on enabled(), so this check applies even when
		// demo mode is off.
		if (!this.demoFileExists)
			return false;

		// for testing, simply set "client.install.skip" to notset or anything
		// different from i.e. launcher-install.
		final String skip = this.prop.getProperty("client.install.skip", "notset");

		// && binds tighter than ||, so the result is true when the id contains both "local-" and
		// the configured value, or when the long description holds the literal marker text.
		if (profile.getId().contains("local-") && profile.getId().contains(skip) || profile.getLongDescription().contains("client.install.skip=true"))
			return true;

		return false;

	}

	public boolean isDemoUploadEnabled(final Profile profile) {
		if (!enabled())
			return false;

		final boolean enabled = "true".equalsIgnoreCase(this.prop.getProperty("demo.upload.enabled", "false"));
		final String displayNameIdentifier = this.prop.getProperty("demo.upload.identifier.displayName", "not enabled");
		// Only the display name is lowercased, so the identifier is matched as written against the
		// lowercase name.
		final boolean isDisplayNameIdentSet = profile.getDisplayname().toLowerCase().contains(displayNameIdentifier);
		return enabled && isDisplayNameIdentSet;
	}

	public boolean isResizeMouse() {
		return true;
	}

	public boolean isWizard() {
		return true;
	}

	public boolean matchInstallRequestId(final String profileId) {
		if (!enabled())
			return false;

		// Exact equality, unlike the substring tests used for the other profile ids.
		return this.prop.getProperty("profileId.request.install", "invalid").equals(profileId);
	}

	public String getUrlToOpenForUpload() {
		// There is no fallback here, so the result is null when the key is absent.
		return this.prop.getProperty("demo.upload.profileId.open");
	}
}

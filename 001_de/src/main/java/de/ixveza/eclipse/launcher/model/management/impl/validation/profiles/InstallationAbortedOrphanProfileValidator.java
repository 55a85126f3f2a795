package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * This validation ensures that a profile that is marked as installing but which is currently not installing is removed from the model,
 * unless it can be discovered again.
 */
public class InstallationAbortedOrphanProfileValidator extends AbstractModelValidator<Profile> {

	public InstallationAbortedOrphanProfileValidator(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Removed Profile {0} (id={1}) since it was stuck at INSTALL_IN_PROGESS_STATE.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected void performModelFixup(Profile modelElement) {
		modelElement.delete();
	}

	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Detected Profile {0} (id={1}) with bogus INSTALL_IN_PROGESS_STATE.",
				modelElement.getDisplayname(), modelElement.getId());
	}

	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		boolean stateIsInstalling = modelElement.getState() == Profile.State.INSTALL_IN_PROGRESS;
		boolean currentInstallationProcessIsPresent = launcher.isProfileCurrentlyInstalling(modelElement);

		if (stateIsInstalling && !currentInstallationProcessIsPresent) {
			// A missing installation, a missing location file or a location that no longer exists
			// all count as gone, and the profile is reported invalid.
			boolean locationIsPresent = modelElement.getLocalEclipseInstallation() != null //
					&& modelElement.getLocalEclipseInstallation().getLocationFile() != null //
					&& modelElement.getLocalEclipseInstallation().getLocationFile().exists();
			if (locationIsPresent) {
				boolean couldBeRediscovered = dicoverProfileAgain(modelElement);
				return !couldBeRediscovered;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Before a profile is removed from the model entirely, try to discover it once more.
	 * 
	 * @return true if the profile could be successfully discovered again.
	 */
	private boolean dicoverProfileAgain(Profile profile) {
		try {
			LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
			File eclipseExecutable = localEclipseInstallation.getExecutable();
			// The executable stored on the installation is used if it still exists. Otherwise the
			// location directory is searched.
			if (eclipseExecutable == null || !eclipseExecutable.exists()) {
				eclipseExecutable = findEclipseExecutable(localEclipseInstallation.getLocationFile());
			}
			if (eclipseExecutable != null && eclipseExecutable.exists()) {
				localEclipseInstallation.setExecutable(eclipseExecutable);
				// The location is reset to the application directory derived from the executable
				// found, which may differ from the location used for the search.
				localEclipseInstallation.setLocation(OSUtils.get().getEclipseAppDir(eclipseExecutable).getAbsolutePath());
				new LocalDiscovery(launcher).discoverEclipseLauncher(localEclipseInstallation);
				launcher.getEclipseClientSetup().updateRootIUList(profile);
				// Rediscovery only succeeds when at least one installed root IU is known after
				// updating the list. A null or empty list means failure.
				if (localEclipseInstallation.getInstalledRootIUs() != null && !localEclipseInstallation.getInstalledRootIUs().isEmpty()) {
					try (Profile.CloseableLock lock = profile.lockState()) {
						lock.setState(Profile.State.INSTALLED);
					}
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception ex) {
			launcher.log(Level.INFO, "Could not rediscover Profile {0} (id={1}).", profile.getDisplayname(), profile.getId(), ex);
			return false;
		}
	}

	/**
	 * Finds the eclipse executable in or below the given root directory.
	 * 
	 * @param root
	 *            Some folder e.g. of a product export or a platform export.
	 * @return The eclipse executeable if found, null otherwise.
	 */
	private File findEclipseExecutable(File root) {
		// Tries the directory itself first, then searches below it depth-first. The first
		// executable found wins.
		File eclipseExecutable = OSUtils.get().findEclipseExecutable(root);
		if (eclipseExecutable != null) {
			return eclipseExecutable;
		} else {
			return findEclipseExecutableRecursively(root);
		}
	}

	/**
	 * Finds the eclipse executable below the given root directory.
	 * 
	 * @param root
	 *            Some folder e.g. of a product export or a platform export.
	 * @return The eclipse executeable if found, null otherwise.
	 */
	private File findEclipseExecutableRecursively(File root) {
		// Try to find it recursively
		File[] realChildren = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Keeps only directories directly under root, by comparing the parent's absolute
				// path with root's.
				return file.isDirectory() && file.getParentFile().getAbsolutePath().equals(root.getAbsolutePath());
			}
		});

		if (realChildren == null) {
			return null;
		}
		for (File child : realChildren) {
			File eclipseExecutable = findEclipseExecutable(child);
			if (eclipseExecutable != null) {
				return eclipseExecutable;
			}
		}
		return null;
	}

}

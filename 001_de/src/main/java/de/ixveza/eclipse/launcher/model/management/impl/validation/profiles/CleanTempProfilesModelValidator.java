/*
 * Treats a profile as invalid when it, or any profile up its upstream chain, is temporary, and
 * repairs it by deleting every temporary profile found along that chain. The check and the fix
 * both rebuild their list with the same recursive walk, which follows getUpstream links and keeps
 * a visited set so that a cycle ends the walk.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidator;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Removes temporary profiles from the model.
 */
public class CleanTempProfilesModelValidator extends AbstractModelValidator<Profile> {

	public CleanTempProfilesModelValidator(Launcher launcher) {
		super(launcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String modelStateFixupMessage(Profile modelElement) {
		return MessageFormat.format("Purged temporary profile {0} (id={1}) from model.", modelElement.getDisplayname(), modelElement.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performModelFixup(Profile modelElement) {
		// The chain is walked again here instead of reusing the check's result, so the fix acts on
		// the state at fixup time.
		List<Profile> tempProfileCollector = new ArrayList<Profile>();
		getTemporaryProfilesHierarchy(modelElement, tempProfileCollector, null);
		for (Profile tempProfileFromHierarchy : tempProfileCollector) {
			// Each delete is tried on its own; a failure is logged at SEVERE and the remaining
			// profiles are still deleted.
			try {
				tempProfileFromHierarchy.delete();
			} catch (Exception e) {
				LogManager.get().log(Level.SEVERE, "Failed to delete temp profile {0} ({1})", tempProfileFromHierarchy.getDisplayname(),
						tempProfileFromHierarchy.getId(), e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String invalidModelStateMessage(Profile modelElement) {
		return MessageFormat.format("Found temporary profile {0} (id={1}).", modelElement.getDisplayname(), modelElement.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isModelStateInvalid(Profile modelElement) {
		return isTemporaryProfileOrTempDescendant(modelElement);
	}

	/**
	 * Checks whether the given profile or any profile in its upstream chain is temporary.
	 */
	private boolean isTemporaryProfileOrTempDescendant(Profile profile) {
		List<Profile> tempProfileCollector = new ArrayList<Profile>();
		getTemporaryProfilesHierarchy(profile, tempProfileCollector, null);
		return !tempProfileCollector.isEmpty();
	}

	/**
	 * Collects the temporary profiles among the given profile and its upstream chain.
	 */
	private void getTemporaryProfilesHierarchy(Profile profile, List<Profile> temporaryProfiles, Set<Profile> alreadyVisited) {
		// A null profile ends the walk and adds nothing.
		if (profile != null) {
			if (profile.isTemporaryProfile()) {
				temporaryProfiles.add(profile);
			}
			if (profile.getUpstream() != null) {
				// The visited set is created at the first step that has an upstream and is then
				// shared by all deeper calls. For example, with temporary A whose upstream is B,
				// and B's upstream is A: A is added and visited becomes {A}. B is walked and
				// visited becomes {A,B}. B's upstream A is already visited, so the walk stops with
				// [A].
				Set<Profile> localAlreadyVisited = alreadyVisited;
				if (localAlreadyVisited == null) {
					localAlreadyVisited = new HashSet<Profile>();
				}
				localAlreadyVisited.add(profile);
				if (!localAlreadyVisited.contains(profile.getUpstream())) {
					getTemporaryProfilesHierarchy(profile.getUpstream(), temporaryProfiles, localAlreadyVisited);
				}
			}
		}
	}

}

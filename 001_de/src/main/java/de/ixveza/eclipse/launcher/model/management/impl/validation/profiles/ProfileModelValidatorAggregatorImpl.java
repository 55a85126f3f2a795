/*
 * Assembles the per-profile validator set: createValidators adds ten profile validators, each
 * built with the launcher, to the list that the base aggregator supplies.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.profiles;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.ModelValidator;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidatorAggregatorImpl;

import java.util.List;

/**
 * A validation aggregator for profiles.
 */
public class ProfileModelValidatorAggregatorImpl extends AbstractModelValidatorAggregatorImpl<Profile> {

	public ProfileModelValidatorAggregatorImpl(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected void createValidators(List<ModelValidator<Profile>> validators, Launcher launcher) {
		// Each validator is appended in turn, so its position in the list matches the order of
		// these lines.
		validators.add(new PrivateProfilesModelValidator(launcher));
		validators.add(new ProfileDownstreamValidator(launcher));
		validators.add(new CleanTempProfilesModelValidator(launcher));
		validators.add(new InstallationAbortedOrphanProfileValidator(launcher));
		// This tab check and the next one test opposite values of shouldBeContainedInTab, so in a
		// given state a profile can fail at most one of them.
		validators.add(new ProfileNotShownNoTabValidator(launcher));
		validators.add(new ProfileShownAtLeastOneTabValidator(launcher));
		validators.add(new ProfileOnlineStateValidator(launcher));
		validators.add(new CleanInvalidReaddedTempProfileValidator(launcher));
		validators.add(new ProfileUpstreamVersionInfoValidator(launcher));
		validators.add(new ProfileInstalledVersionInfoValidator(launcher));
	}

}

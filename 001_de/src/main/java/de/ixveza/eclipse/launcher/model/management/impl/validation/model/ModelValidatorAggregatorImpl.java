/*
 * Builds the validator list for the whole Model: the constructor hands the launcher to the base
 * aggregator, and createValidators registers one validator that is wired to the launcher's model
 * modification manager.
 */
package de.ixveza.eclipse.launcher.model.management.impl.validation.model;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.management.ModelValidator;
import de.ixveza.eclipse.launcher.model.management.impl.AbstractModelValidatorAggregatorImpl;

import java.util.List;

/**
 * A validation aggregator for the model layer.
 */
public class ModelValidatorAggregatorImpl extends AbstractModelValidatorAggregatorImpl<Model> {

	public ModelValidatorAggregatorImpl(Launcher launcher) {
		super(launcher);
	}

	@Override
	protected void createValidators(List<ModelValidator<Model>> validators, Launcher launcher) {
		// This is the only validator registered here, and it forwards each profile to the manager.
		validators.add(new ProfilesFromModelValidator(launcher.getModelModificationManager()));
	}

}

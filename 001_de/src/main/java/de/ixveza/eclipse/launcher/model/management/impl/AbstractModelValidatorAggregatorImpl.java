package de.ixveza.eclipse.launcher.model.management.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.management.ModelValidator;
import de.ixveza.eclipse.launcher.model.management.ModelValidatorAggregator;
import de.ixveza.eclipse.launcher.model.management.impl.validation.model.ModelValidatorAggregatorImpl;
import de.ixveza.eclipse.launcher.model.management.impl.validation.profiles.ProfileModelValidatorAggregatorImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The AbstractModelValidatorAggregatorImpl aggregates {@link ModelValidator ModelValidators} for the different model element types.
 * 
 * 
 * @param <T> the type of the model object
 */
public abstract class AbstractModelValidatorAggregatorImpl<T> implements ModelValidatorAggregator<T> {

    /** The list of model validator instances used for the given type of model element. */
    private List<ModelValidator<T>> validators;

    /** Reference to the {@link Launcher} instance. */
    protected Launcher launcher;

    /**
     * Constructor.
     *
     * @param launcher the launcher
     */
    public AbstractModelValidatorAggregatorImpl(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * setup() must run before this, because validators stays null until then. Each validator runs
     * in its own try, so one failure does not stop the rest.
     */
    @Override
    public void validate(T modelElement) {
        for (ModelValidator<T> validator : validators) {
            try {
                validator.validate(modelElement);
            } catch(Exception ex) {
                launcher.log(Level.SEVERE, "Error validating model in {0}", validator, ex);
            }
        }
    }

    @Override
    public void setup() {
        // Each call starts a fresh list, so calling setup() again replaces the validators instead
        // of appending to them.
        validators = new ArrayList<ModelValidator<T>>();
        createValidators(validators, launcher);
    }

    /**
     * Creates the validators for the given type of model element, using the {@link Launcher} instance.
     * 
     * @param validators
     * @param launcher
     */
    protected abstract void createValidators(List<ModelValidator<T>> validators, Launcher launcher);

    /**
     * Factory instance. Will return the correct aggregator for the given of element.
     * 
     * @param modelClass
     * @param launcher
     * @return the ModelValidatorAggregator
     */
    public static <A> ModelValidatorAggregator<A> factoryInstance(Class<A> modelClass, Launcher launcher) {

        // Profile and its direct subclasses share one aggregator. A class two levels below Profile
        // falls through to the IllegalArgumentException. The null check covers Object, interfaces
        // and primitive types, which have no superclass.
        ModelValidatorAggregator<?> aggregatorImpl = null;

        if (modelClass == Profile.class || (modelClass.getSuperclass() != null && modelClass.getSuperclass() == Profile.class)) {
            aggregatorImpl = new ProfileModelValidatorAggregatorImpl(launcher);
        }
        else if (modelClass == Model.class) {
            aggregatorImpl = new ModelValidatorAggregatorImpl(launcher);
        }
        else {
            // Unknown classes fail loudly instead of silently skipping validation.
            throw new IllegalArgumentException(MessageFormat.format("No ModelValidatorAggregator found for model class: {0}", modelClass
                    .getCanonicalName()));
        }

        // Unchecked cast. The branches above tie the aggregator's element type to modelClass.
        return (ModelValidatorAggregator<A>) aggregatorImpl;
    }

}

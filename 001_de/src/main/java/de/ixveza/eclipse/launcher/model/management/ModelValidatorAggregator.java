package de.ixveza.eclipse.launcher.model.management;

/**
 * Interface for the ModelValidatorAggregator.
 */
public interface ModelValidatorAggregator<T> {

    /**
     * Validates the {@link ModelElement}.
     *
     * @param modelElement the model element
     */
    void validate(T modelElement);

    /**
     * Do some additional setup of this instance.
     */
    void setup();

}

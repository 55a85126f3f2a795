package de.ixveza.eclipse.launcher.model.management;

/**
 * Interface for the {@link ModelValidator}. The instance will be used to validate model elements.
 *
 * @param <T>          Type of the model object
 */
public interface ModelValidator<T> {

    /**
     * Performs the validation of the given model element.
     * 
     * @param modelElement
     */
    public abstract void validate(T modelElement);

}

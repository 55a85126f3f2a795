package de.ixveza.eclipse.launcher.model.management;

/**
 * Interface for the {@link ModelModificationManager}.
 */
public interface ModelModificationManager {

    /**
     * Triggers a validation and potential fix of the given {@link ModelElement} instance.
     * 
     * @param <T>
     * @param modelElement
     */
    public abstract <T> void validateModelElement(T modelElement);

    /**
     * Triggers a validation and potential fix of the whole {@link Model}.
     */
    public abstract void validateModel();

}

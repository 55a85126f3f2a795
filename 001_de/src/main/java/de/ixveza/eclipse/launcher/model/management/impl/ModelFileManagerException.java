package de.ixveza.eclipse.launcher.model.management.impl;

/**
 * Represents an exception in the context of model file management.
 */
public class ModelFileManagerException extends Exception {

    /**
     * Exception is Serializable. A fixed serialVersionUID keeps serialized instances compatible
     * across recompiles.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Instantiates a new model file manager exception.
     *
     * @param message the message
     */
    public ModelFileManagerException(String message) {
        super(message);
    }

    /**
     * Instantiates a new model file manager exception.
     *
     * @param message the message
     * @param cause the cause, throwable
     */
    public ModelFileManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}

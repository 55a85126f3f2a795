package de.ixveza.eclipse.launcher.model.management.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.management.ModelValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The ModelValidator checks the {@link Model} for inconsistent state and fixes it automatically.
 *
 * @param <T> Type of the model object
 */
public abstract class AbstractModelValidator<T> implements ModelValidator<T> {

    /** Show stack traces on invalid model states in the logs. */
    protected boolean showStackTraceOnInvalidState = false;

    /** Reference to the {@link Launcher} instance. */
    protected Launcher launcher;

    /**
     * Constructor.
     *
     * @param launcher the launcher
     */
    public AbstractModelValidator(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * Exceptions thrown by the subclass hooks are caught here and logged at SEVERE. They never
     * reach the caller, and the exception itself is not passed to the log.
     */
    @Override
    public void validate(T modelElement) {
        boolean modelStateInvalid;
        // If the check itself fails, the element counts as unchecked and no fixup is attempted.
        try {
            modelStateInvalid = isModelStateInvalid(modelElement);
        } catch (Exception ex) {
            launcher.log(Level.SEVERE, "Failed to check validity for model element {0}", modelElement);
            return;
        }

        if (modelStateInvalid) {
            // The message is built only when the state is invalid. When enabled, an
            // IllegalStateException is added as an extra log parameter; it is created, never
            // thrown.
            List<Object> modelStateMessageParams = new ArrayList<>();
            modelStateMessageParams.add(invalidModelStateMessage(modelElement));
            if (showStackTraceOnInvalidState) {
                modelStateMessageParams.add(new IllegalStateException("Profile not correctly initialized."));
            }
            launcher.log(Level.INFO, "Invalid model state found: {0}", modelStateMessageParams.toArray(new Object[modelStateMessageParams.size()]));
            // The "fixed" message is logged only after performModelFixup returns normally.
            try {
                performModelFixup(modelElement);
                launcher.log(Level.INFO, "Invalid model state fixed: {0}", modelStateFixupMessage(modelElement));
            } catch (Exception ex) {
                launcher.log(Level.SEVERE, "Failed to perform fixup for model element {0}", modelElement);
            }
        }
    }

    /**
     * Return a message which is logged after the model state has been fixed.
     *
     * @param modelElement the model element
     * @return the string
     */
    protected abstract String modelStateFixupMessage(T modelElement);

    /**
     * Do the fixup on the given model element.
     *
     * @param modelElement the model element
     * @throws Exception the exception
     */
    protected abstract void performModelFixup(T modelElement) throws Exception;

    /**
     * Return a message which is logged when the model state is invalid.
     *
     * @param modelElement the model element
     * @return the string
     */
    protected abstract String invalidModelStateMessage(T modelElement);

    /**
     * Check if the state of the given model element is invalid.
     *
     * @param modelElement the model element
     * @return true, if is model state invalid
     */
    protected abstract boolean isModelStateInvalid(T modelElement);

}

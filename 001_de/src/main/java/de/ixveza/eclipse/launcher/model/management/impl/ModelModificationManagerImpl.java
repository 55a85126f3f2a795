package de.ixveza.eclipse.launcher.model.management.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.management.ModelModificationManager;
import de.ixveza.eclipse.launcher.model.management.ModelValidatorAggregator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ModelModificationManager enables validation of the {@link Model} and provides access to the {@link ModelFileManager}.
 */
public class ModelModificationManagerImpl implements ModelModificationManager {

    /** The map of model validator instances used for the given types of model element. */
    private Map<Class<?>, ModelValidatorAggregator<?>> validators = new LinkedHashMap<Class<?>, ModelValidatorAggregator<?>>();

    /** Reference to the {@link Launcher} instance. */
    protected Launcher launcher;

    /** The {@link ModelFileManager}. */
    private ModelFileManager modelFileManager;

    /**
     * Constructor.
     *
     * @param launcher the launcher
     */
    public ModelModificationManagerImpl(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void validateModelElement(T modelElement) {
        // A null element, and so validateModel with no model loaded, is silently ignored.
        if (modelElement == null) {
            return;
        }
        // Aggregators are cached per exact runtime class. A Profile subclass therefore gets its
        // own entry, though the factory returns the same kind of aggregator.
        Class<?> modelClass = modelElement.getClass();
        if (!validators.containsKey(modelClass)) {
            // setup() runs once, before caching. If the factory throws for an unknown class,
            // nothing is stored, and the next call fails the same way.
            ModelValidatorAggregator<?> newAggregator = AbstractModelValidatorAggregatorImpl.factoryInstance(modelClass, launcher);
            newAggregator.setup();
            validators.put(modelClass, newAggregator);
        }
        ModelValidatorAggregator<T> aggregator = (ModelValidatorAggregator<T>) validators.get(modelClass);
        aggregator.validate(modelElement);
    }

    @Override
    public void validateModel() {
        validateModelElement(launcher.getModel());
    }

    /**
     * Gets the model file manager.
     * 
     * @return the model file manager
     */
    public ModelFileManager getModelFileManager() {
        // Created lazily on first use. Later calls return the same instance, so backup state and
        // listeners stay in one manager.
        if (modelFileManager == null) {
            modelFileManager = new ModelFileManager(launcher);
        }
        return modelFileManager;
    }
}

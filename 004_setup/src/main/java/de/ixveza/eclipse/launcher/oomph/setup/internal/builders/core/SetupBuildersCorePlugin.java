/*
 * Holds the bundle's single plugin object: the static INSTANCE is the Oomph plugin that callers
 * use, and it finds its resource locator through a static field that an Implementation fills in
 * when it is constructed.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.oomph.util.OomphPlugin;
import org.osgi.framework.BundleContext;

public class SetupBuildersCorePlugin extends OomphPlugin {
    public static final SetupBuildersCorePlugin INSTANCE = new SetupBuildersCorePlugin();

    private static Implementation plugin;

    public SetupBuildersCorePlugin() {
        super(new ResourceLocator[0]);
    }

    @Override
    public ResourceLocator getPluginResourceLocator() {
        // Returns null until some Implementation has been constructed, because only that
        // constructor assigns the field.
        return plugin;
    }

    public static class Implementation extends EMFPlugin.EclipsePlugin {
        public Implementation() {
            super();

            // Remember the static instance.
            plugin = this;
        }

        @Override
        public void start(BundleContext context) throws Exception {
            super.start(context);
        }
    }
}

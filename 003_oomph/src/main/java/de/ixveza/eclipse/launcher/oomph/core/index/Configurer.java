/*
 * Marker setup task type for this model, adding nothing to SetupTask.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.oomph.setup.SetupTask;

public interface Configurer extends SetupTask {

}

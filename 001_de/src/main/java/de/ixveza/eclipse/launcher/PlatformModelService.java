/*
 * Supplies the PlatformModel instance through a single getter.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.model.PlatformModel;

public interface PlatformModelService {

	PlatformModel getModel();
}

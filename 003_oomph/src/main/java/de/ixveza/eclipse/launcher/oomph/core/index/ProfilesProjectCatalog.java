/*
 * Project catalog type for this model, adding no members to ProjectCatalog.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.oomph.setup.ProjectCatalog;

public interface ProfilesProjectCatalog extends ProjectCatalog {

}

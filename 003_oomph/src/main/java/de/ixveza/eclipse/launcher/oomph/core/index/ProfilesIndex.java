/*
 * Index type for this model, adding no members to Index.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.oomph.setup.Index;

public interface ProfilesIndex extends Index {

}

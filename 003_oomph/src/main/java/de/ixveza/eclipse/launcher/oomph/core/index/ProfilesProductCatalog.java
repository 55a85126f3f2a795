/*
 * Product catalog type for this model, adding no members to ProductCatalog.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.oomph.setup.ProductCatalog;

public interface ProfilesProductCatalog extends ProductCatalog {

}

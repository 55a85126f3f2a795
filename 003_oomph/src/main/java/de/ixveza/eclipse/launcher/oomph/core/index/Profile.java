/*
 * Model type for a profile: a project container that adds a product, a contained product, a list
 * of streams and a profile description.
 */
package de.ixveza.eclipse.launcher.oomph.core.index;

import org.eclipse.emf.common.util.EList;
import org.eclipse.oomph.setup.Product;
import org.eclipse.oomph.setup.ProjectContainer;
import org.eclipse.oomph.setup.Stream;

public interface Profile extends ProjectContainer {
	
	Product getProduct();
	void setProduct(Product value);
	
	EList<Stream> getStreams();
	
	Product getContainedProduct();
	void setContainedProduct(Product value);
	
	ProfileDescription getProfileDescription();
	void setProfileDescription(ProfileDescription value);
	
}

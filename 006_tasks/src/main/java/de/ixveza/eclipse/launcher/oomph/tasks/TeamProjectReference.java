/*
 * Model element holding a provider string and a reference string, each with a getter and setter.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.oomph.base.ModelElement;

public interface TeamProjectReference extends ModelElement
{
	String getProvider();

	void setProvider(String value);

	String getReference();

	void setReference(String value);

}

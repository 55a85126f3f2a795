package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.oomph.base.ModelElement;

/**
 * A module deployed on a server: id is the XML ID, moduleId the module's own ID, type its module type ID.
 */
public interface ServerModule extends ModelElement
{
	String getId();

	void setId(String value);

	String getModuleId();

	void setModuleId(String value);

	String getType();

	void setType(String value);

	EMap<String, Object> getProperties();
}

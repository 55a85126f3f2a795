package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.oomph.base.ModelElement;

/**
 * A server runtime: id is the XML ID (the runtime ID with unsafe characters replaced), runtimeId the runtime's own ID, type its runtime type ID; download marks a runtime that may be downloaded when missing.
 */
public interface ServerRuntime extends ModelElement
{
	String getId();

	void setId(String value);

	String getRuntimeId();

	void setRuntimeId(String value);

	String getName();

	void setName(String value);

	String getType();

	void setType(String value);

	boolean isDownload();

	void setDownload(boolean value);

	String getLocation();

	void setLocation(String value);

	EMap<String, Object> getAttributes();
}

package de.ixveza.eclipse.launcher.oomph.tasks.wst;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.oomph.base.ModelElement;

/**
 * A server: id is the XML ID, serverId the server's own ID, type its server type ID; publish and start tell whether it is published to and started automatically.
 */
public interface Server extends ModelElement
{
	String getId();

	void setId(String value);

	String getServerId();

	void setServerId(String value);

	String getName();

	void setName(String value);

	String getType();

	void setType(String value);

	ServerRuntime getRuntime();

	void setRuntime(ServerRuntime value);

	String getHost();

	void setHost(String value);

	boolean isPublish();

	void setPublish(boolean value);

	boolean isStart();

	void setStart(boolean value);

	EMap<String, Object> getAttributes();

	EList<ServerModule> getModules();
}

package de.ixveza.eclipse.launcher.oomph.tasks.wst;

/**
 * A server runtime that runs on a named Java runtime.
 */
public interface JavaServerRuntime extends ServerRuntime
{
	String getJavaRuntime();

	void setJavaRuntime(String value);
}

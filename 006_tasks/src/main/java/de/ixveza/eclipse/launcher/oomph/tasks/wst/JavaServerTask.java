package de.ixveza.eclipse.launcher.oomph.tasks.wst;

/**
 * A server task for Java servers.
 */
public interface JavaServerTask extends ServerTask {}

package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.oomph.setup.SetupTask;

/**
 * This task doesn't actually do anything.
 * 
 * It is placed at the end of the needed tasks, and its addition to a performer
 * signals termination.
 */
public interface FailTask extends SetupTask {}

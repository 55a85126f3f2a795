/*
 * Subtype of the eclipse.ini task that adds no members.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.oomph.setup.EclipseIniTask;

public interface ProfilesEclipseIniTask extends EclipseIniTask {}

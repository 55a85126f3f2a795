/*
 * Subtype of the p2 setup task that adds no members.
 */
package de.ixveza.eclipse.launcher.oomph.tasks;

import org.eclipse.oomph.setup.p2.P2Task;

public interface ProfilesP2Task extends P2Task {}

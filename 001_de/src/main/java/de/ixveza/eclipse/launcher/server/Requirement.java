/*
 * Holds a name, an optional flag and a version range as private fields.
 */
package de.ixveza.eclipse.launcher.server;

public class Requirement {

	private String name;
	private boolean optional;
	private String versionRange;

}

/*
 * Declares a checked exception subclass that adds no fields or behaviour beyond Exception.
 */
package de.ixveza.eclipse.launcher.updater;

public class SoftwareUpdateRequiredException extends Exception{
	
	private static final long serialVersionUID = 1L;
}

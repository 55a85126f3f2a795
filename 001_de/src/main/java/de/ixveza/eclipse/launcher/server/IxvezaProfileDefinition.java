/*
 * Declares a class with no fields or methods.
 */
package de.ixveza.eclipse.launcher.server;

public class IxvezaProfileDefinition {
	
}

/*
 * Adds nothing to EditProfileHandler, so it edits the resolved profile exactly as that handler
 * does.
 */
package de.ixveza.eclipse.launcher.client.commands;

public class ToolbarHandler extends EditProfileHandler
{

}

/*
 * Shows a message from page script: parameters[0] names a MessageType constant, parameters[1] is
 * the message, and any further entries become its arguments.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.util.Arrays;

public class ShowMessageHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		MessageType messageType = MessageType.valueOf(parameters[0]);
		String message = parameters[1];
		int messageParametersStartIndex = 2;
		Object[] messageParameters = extractMessageParameters(messageParametersStartIndex, parameters);
		launcher.showMessage(messageType, message, messageParameters);
		
		return null;
	}

	/**
	 * Returns null, not an empty array, when there are no arguments; e.g. ["INFO","Key","a","b"]
	 * yields ["a","b"].
	 */
	private Object[] extractMessageParameters(int messageParametersStartIndex, String... parameters) {
		Object[] messageParameters = null;
		if (parameters.length > messageParametersStartIndex) {
			messageParameters = Arrays.copyOfRange(parameters, messageParametersStartIndex, parameters.length);
		}
		return messageParameters;
	}
}

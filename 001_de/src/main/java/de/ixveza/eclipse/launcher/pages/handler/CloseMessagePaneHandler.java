/*
 * Closes the message at the head of the launcher's message deque, treating it as the one on
 * display, and returns what close returns.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;

import java.util.concurrent.ConcurrentLinkedDeque;

public class CloseMessagePaneHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... args) {
		ConcurrentLinkedDeque<Message> messages = launcher.getMessages();
		Message displayedMessage = messages.peekFirst();
		// An empty deque returns null instead of failing.
		if (displayedMessage == null) {
			return null;
		}
		return displayedMessage.close();
	}

}

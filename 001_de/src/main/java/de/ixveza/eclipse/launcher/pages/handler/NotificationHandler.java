/*
 * Handles only the feedback action. It posts a FeedbackEvent with the like flag from args[1], then
 * a background task closes the head message and shows a follow-up notification. Any other args[0]
 * returns null with no effect.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.events.FeedbackEvent;
import de.ixveza.eclipse.launcher.notifications.FeedbackNotification;

import javafx.concurrent.Task;

public class NotificationHandler extends SimpleActionHandler {
	
	@Override
	public Object action(final Launcher launcher, String id, String... args) {
		if ("feedback".equals(args[0])) { //$NON-NLS-1$
			// parseBoolean treats any value other than "true" (ignoring case) as a dislike.
			boolean like = Boolean.parseBoolean(args[1]);
			launcher.getEventBus().post(new FeedbackEvent(like));
			// close feedback notification
			launcher.start(new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					Message feedbackMessage = launcher.getMessages().peekFirst();
					if (feedbackMessage != null) {
						// Waiting on get makes sure the close finishes before the pause and the
						// follow-up notification.
						feedbackMessage.close().get();
					}
					// always show follow up notification
					Thread.sleep(1000);
					launcher.showNotification(new FeedbackNotification.FollowUp());
					return null;
				}
			}, false);
		}
		return null;
	}
}

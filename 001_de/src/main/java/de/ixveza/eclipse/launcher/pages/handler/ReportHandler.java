/*
 * Switches to the error report page, then closes the message at the head of the launcher's message
 * deque.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.pages.ErrorReportPage;

import java.util.concurrent.ConcurrentLinkedDeque;

public class ReportHandler extends SimpleActionHandler {
    @Override
    public Object action(Launcher launcher, String id, String... parameters) {
        launcher.switchPage(launcher.getPage(ErrorReportPage.class));
        ConcurrentLinkedDeque<Message> messages = launcher.getMessages();
        // peekFirst leaves the message in the deque. If the deque is empty, the handler returns
        // null instead of a close result.
        Message displayed = messages.peekFirst();
        return displayed != null ? displayed.close() : null;
    }
}

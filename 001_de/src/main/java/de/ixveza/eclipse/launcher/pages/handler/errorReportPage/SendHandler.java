package de.ixveza.eclipse.launcher.pages.handler.errorReportPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Scanner;
import java.util.logging.Level;

import javafx.concurrent.Task;

/**
 * User clicked "Send"
 */
public class SendHandler extends SimpleActionHandler {
	/** The description of the problem */
	private String description;
	/** Details needed for a proper problem record. */
	private String details;

	/** The mail address of the problem reporter user */
	private String reporterMail;
	
	/** Whether a copy should be sent to the reporter's mail address. */
	private boolean sendCopy;

	@Override
	public Object action(final Launcher launcher, String action, String... values) {
		// Missing values are left null (or false for the copy flag). The fields are set before the
		// task starts because the task and createMailtoUri read them later.
		this.description = (values.length >= 1 ? values[0] : null);
		this.details = (values.length >= 2 ? values[1] : null);
		this.reporterMail = (values.length >= 3 ? values[2] : null);
		// Only the text "true", in any case, turns on the copy. Any other text leaves it off.
		this.sendCopy = values.length >= 4 ? Boolean.valueOf(values[3]) : false;
		
		launcher.clearValidationMessages();

		// task for sending the error report
		return launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// The success message is shown only if sendReport returns normally. Any exception
				// falls back to the local mail client instead.
				try {
					// send via communication server
					launcher.getCommunication().sendReport(description, details, reporterMail, sendCopy);
					launcher.showMessage(MessageType.INFO, Messages.getString("ErrorReportPage.SuccessSubmitErrorReport")); //$NON-NLS-1$
				} catch (Exception ex) {
					launcher.log(Level.WARNING, "Failed to send error via server.", ex);
					sendReportViaLocalClient(launcher);
				}
				
				// The start page is activated after either path, so the user leaves the report
				// page even when both sending ways fail.
				launcher.start(new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						launcher.getPage(StartPage.class).activate();
						return null;
					}
				}, true);
				
				return null;
			}
		});
	}

	/**
	 * Sends the error report with the default mail client
	 */
	private void sendReportViaLocalClient(final Launcher launcher) {
		// The message is shown before the mail client opens, so the user knows why a mail window
		// appears.
		launcher.showMessage(MessageType.INFO, Messages.getString("ErrorReportPage.ServerNotReachableSendEmail")); //$NON-NLS-1$

		try {
			URI mailtoURI = createMailtoUri();
			Desktop.getDesktop().mail(mailtoURI);
		} catch (IOException | URISyntaxException ex) {
			// This is logged only at FINE. The user has already seen the message above.
			launcher.log(Level.FINE, "Error while sending error report by mail: ", ex); //$NON-NLS-1$
		}
	}

	/**
	 * This method creates a mailto URI for the error report mail
	 */
	protected URI createMailtoUri() throws URISyntaxException {
		StringBuilder mailto = new StringBuilder();
		mailto.append(Launcher.DEFAULT_PROFILES_MAIL);
		mailto.append("?"); //$NON-NLS-1$

		if (this.sendCopy) {
			mailto.append("CC="); //$NON-NLS-1$
			mailto.append(encode(String.valueOf(this.reporterMail)));
			mailto.append("&"); //$NON-NLS-1$
		}

		mailto.append("SUBJECT=").append(encode("[Ixveza Profiles] ")); //$NON-NLS-1$ //$NON-NLS-2$
		// The subject is only the first line of the description, cut to 120 characters. A first
		// line of 200 characters keeps its first 120.
		if (StringUtils.isNullOrEmpty(this.description)) {
			mailto.append(encode("No description")); //$NON-NLS-1$
		} else {
			String subject = null;
			// The description is not empty here, so nextLine finds at least one line.
			try (Scanner scanner = new Scanner(this.description)) {
				subject = scanner.nextLine();
			}
			subject = subject.substring(0, subject.length() > 120 ? 120 : subject.length());
			mailto.append(encode(subject));
		}
		mailto.append("&BODY="); //$NON-NLS-1$
		mailto.append(encode(String.valueOf(this.details)));

		// The subject and body are percent-encoded above, including spaces, line breaks and
		// the characters that separate header fields, so the text is parsed as it is.
		URI mailtoUri = new URI("mailto:" + mailto.toString()); //$NON-NLS-1$
		return mailtoUri;
	}

	private static String encode(String text) {
		return HttpUtils.urlEncode(text).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

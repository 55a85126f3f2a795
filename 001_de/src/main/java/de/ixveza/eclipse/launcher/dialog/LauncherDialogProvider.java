/*
 * Shows localized option dialogs through Swing. showPopUpDialog formats the message through the
 * Launcher and wraps it in fixed-width HTML so long text wraps. It then schedules the dialog on
 * the event dispatch thread and returns before the user answers. The index of the chosen button
 * selects the matching DialogAnswer handler, while closing the window runs closedAction.
 */
package de.ixveza.eclipse.launcher.dialog;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LauncherDialogProvider {

	public static final Logger LOGGER = LogManager.get().getLogger(LauncherDialogProvider.class.getName());

	private static final int DEFAULT_DIALOG_MAX_LABEL_WIDTH = 300;

	private Launcher launcher;

	/**
	 * Pixel width used by wrapIntoHtml; it starts at 300 and applies to dialogs shown after it
	 * changes.
	 */
	private int maxDialogLabelWidth;

	public LauncherDialogProvider(final Launcher launcher) {
		this.launcher = launcher;
		this.maxDialogLabelWidth = DEFAULT_DIALOG_MAX_LABEL_WIDTH;
	}

	public void showPopUpDialog(final String titleKey, final DialogType type, final Runnable closedAction, final List<DialogAnswer> possibleAnswers,
			final String messageKey, final Object... messageArguments) {
		final String formattedMessage = this.launcher.formatMessage(messageKey, messageArguments);
		final String wrappedMessage = wrapIntoHtml(formattedMessage);
		LOGGER.log(Level.INFO, MessageFormat.format("Showing wrapped message ''{0}'' in dialog.", wrappedMessage));
		final String title = Messages.getString(titleKey);
		// Labels and handlers are copied into parallel lists, so button index i from the dialog
		// maps to handler i.
		final List<String> answerLabels = new ArrayList<String>();
		final List<Runnable> resultHandlers = new ArrayList<Runnable>();
		for (final DialogAnswer popUpAnswer : possibleAnswers) {
			answerLabels.add(popUpAnswer.getLabel());
			resultHandlers.add(popUpAnswer.getResultHandler());
		}
		// The blocking JOptionPane call runs on the event dispatch thread, so the handlers and
		// closedAction also run on that thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// A null type falls back to the information icon.
				int typeFlag = JOptionPane.INFORMATION_MESSAGE;
				if (type != null) {
					switch (type) {
					case ERROR:
						typeFlag = JOptionPane.ERROR_MESSAGE;
						break;
					case WARNING:
						typeFlag = JOptionPane.WARNING_MESSAGE;
						break;
					case INFO:
						typeFlag = JOptionPane.INFORMATION_MESSAGE;
						break;
					default:
					}
				}
				// One answer maps to YES_NO, two to OK_CANCEL and any other count to
				// YES_NO_CANCEL; the buttons themselves come from the label array passed below.
				int optionsFlag = JOptionPane.YES_NO_CANCEL_OPTION;
				switch (possibleAnswers.size()) {
				case 1:
					optionsFlag = JOptionPane.YES_NO_OPTION;
					break;
				case 2:
					optionsFlag = JOptionPane.OK_CANCEL_OPTION;
					break;
				}
				// An empty list gives no default. With one answer, that answer is the default;
				// with several, the last answer flagged as default wins, otherwise the first
				// label.
				String defaultAnswerLabel = answerLabels.isEmpty() ? null : answerLabels.get(0);
				if (defaultAnswerLabel != null && answerLabels.size() > 1) {
					for (final DialogAnswer answer : possibleAnswers) {
						if (answer.isDefaultAnswer()) {
							defaultAnswerLabel = answer.getLabel();
						}
					}
				}
				LOGGER.log(Level.INFO,
						MessageFormat.format("Showing message dialog (title: ''{0}'', message: ''{1}'', options: {2}, type: {3}).", title,
								formattedMessage, answerLabels, type));
				final int answer = JOptionPane.showOptionDialog(null, wrappedMessage, title, optionsFlag, typeFlag, null,
						answerLabels.toArray(new String[answerLabels.size()]), defaultAnswerLabel);
				// A negative result means the window was closed without pressing a button.
				if (answer < 0) {
					if (closedAction != null) {
						closedAction.run();
					}
				} else if (answer < resultHandlers.size()) {
					resultHandlers.get(answer).run();
				} else {
					// An index beyond the handler list is only logged, and no handler runs.
					LOGGER.log(Level.SEVERE, "Unknown option pane answer {0}.", answer);
				}
			}
		});
	}

	protected String wrapIntoHtml(final String formattedMessage) {
		// The message is inserted as is, so any HTML markup it contains is rendered by the dialog
		// label.
		return MessageFormat.format("<html><body><div style=\"width: {0}px;\">{1}</div></body></html>", this.maxDialogLabelWidth, formattedMessage);
	}

	public void setMaxDialogLabelWidth(final int maxDialogLabelWidth) {
		this.maxDialogLabelWidth = maxDialogLabelWidth;
	}
}

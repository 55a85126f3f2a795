package de.ixveza.eclipse.launcher.pages.handler.errorReportPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.ErrorReportPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;

import java.io.File;

/**
 * Action handler for the logging details view button. Opens an external browser window with a text page that contains
 * the logging details for the error report.
 */
public class ViewLogsHandler extends SimpleActionHandler {

	private ErrorReportPage.ErrorReportHolder errorReportHolder;

	public ViewLogsHandler(ErrorReportPage.ErrorReportHolder errorReportHolder) {
		this.errorReportHolder = errorReportHolder;
	}

	/**
	 * Opens the current report through its file: URL in the browser. The holder decides which file
	 * is used, and the action always returns null.
	 */
	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		File errorLogsFile = errorReportHolder.getCurrentLogsAsFile();
		launcher.browse(errorLogsFile.toURI().toURL().toString());
		return null;
	}

}

/*
 * Pairs a button label with the action to run when the user picks it, plus a flag marking it as
 * the preselected button; LauncherDialogProvider turns a list of these into an option dialog.
 */
package de.ixveza.eclipse.launcher.dialog;

public class DialogAnswer {

	private String label;
	private Runnable resultHandler;

	public DialogAnswer(final String label, final Runnable resultHandler) {
		this(label, resultHandler, false);
	}

	public DialogAnswer(final String label, final Runnable resultHandler, final boolean defaultAnswer) {
		this.label = label;
		this.resultHandler = resultHandler;
		this.defaultAnswer = defaultAnswer;
	}

	/**
	 * Package-visible and not final; the two-argument constructor sets it to false.
	 */
	boolean defaultAnswer;

	public boolean isDefaultAnswer() {
		return this.defaultAnswer;
	}

	public Runnable getResultHandler() {
		return this.resultHandler;
	}

	public String getLabel() {
		return this.label;
	}
}

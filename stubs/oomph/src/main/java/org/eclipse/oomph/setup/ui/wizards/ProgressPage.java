// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui.wizards;

/**
 * The setup wizard's page that shows the progress of the run; its dialog settings section bears
 * its name.
 */
public final class ProgressPage {
	private ProgressPage() {
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;

/**
 * The wizard that shows a setup run; its performer exists while tasks are performed.
 */
public abstract class SetupWizard extends Wizard {
	private SetupTaskPerformer performer;

	public SetupTaskPerformer getPerformer() {
		return performer;
	}

	/**
	 * The wizard that performs the tasks of the running IDE.
	 */
	public abstract static class Updater extends SetupWizard {
	}
}

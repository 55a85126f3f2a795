// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.oomph.setup.internal.core.SetupTaskPerformer;

/**
 * The wizard that shows a setup run; the stand-in performs through none, so it has no performer.
 */
public abstract class SetupWizard extends Wizard {
	public SetupTaskPerformer getPerformer() {
		return null;
	}

	/**
	 * The wizard that performs the tasks of the running IDE.
	 */
	public abstract static class Updater extends SetupWizard {
	}
}

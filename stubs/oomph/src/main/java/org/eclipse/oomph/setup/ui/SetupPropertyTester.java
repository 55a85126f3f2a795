// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells whether a setup wizard is handling the startup tasks ("handling") or performing tasks
 * ("performing"), and the outcome of the last run. The stand-in opens no setup wizard, so there is
 * never such a shell.
 */
public class SetupPropertyTester extends PropertyTester {
	private static Shell handlingShell;

	private static Shell performingShell;

	private static IStatus performingStatus;

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if ("handling".equals(property)) {
			return handlingShell != null;
		}

		return "performing".equals(property) && performingShell != null;
	}

	public static Shell getHandlingShell() {
		return handlingShell;
	}

	public static Shell getPerformingShell() {
		return performingShell;
	}

	public static IStatus getPerformingStatus() {
		return performingStatus;
	}
}

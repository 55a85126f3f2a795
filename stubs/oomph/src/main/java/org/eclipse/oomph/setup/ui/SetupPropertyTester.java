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
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		return false;
	}

	public static Shell getHandlingShell() {
		return null;
	}

	public static Shell getPerformingShell() {
		return null;
	}

	public static IStatus getPerformingStatus() {
		return null;
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import org.eclipse.emf.common.util.Enumerator;

public enum Trigger implements Enumerator {
	BOOTSTRAP, STARTUP, MANUAL;

	public int getValue() {
		return ordinal();
	}

	public String getName() {
		return name();
	}

	public String getLiteral() {
		return name();
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import org.eclipse.emf.common.util.Enumerator;

public enum ScopeType implements Enumerator {
	PROJECT("Project");

	private final String literal;

	ScopeType(String literal) {
		this.literal = literal;
	}

	public int getValue() {
		return ordinal();
	}

	public String getName() {
		return literal;
	}

	public String getLiteral() {
		return literal;
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Lacks the static get lookups of Oomph's enum.
 */
public enum RepositoryType implements Enumerator {
	COMBINED("Combined"), METADATA("Metadata"), ARTIFACT("Artifact");

	private final String literal;

	RepositoryType(String literal) {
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

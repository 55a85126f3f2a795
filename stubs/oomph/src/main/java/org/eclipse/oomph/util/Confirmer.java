// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.util;

/**
 * Answers a confirmation request (a certificate to trust, a licence to accept) without asking.
 */
public interface Confirmer {
	Confirmer ACCEPT = () -> true;

	Confirmer DECLINE = () -> false;

	boolean confirm();
}

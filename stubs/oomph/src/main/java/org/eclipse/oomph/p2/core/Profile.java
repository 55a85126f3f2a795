// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

/**
 * An installed p2 profile of an agent.
 */
public final class Profile {
	Profile() {
	}
}

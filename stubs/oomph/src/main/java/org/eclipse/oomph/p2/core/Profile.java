// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.core;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * An installed p2 profile of an agent.
 */
public final class Profile {
	private final Agent agent;

	private final IProfile delegate;

	Profile(Agent agent, IProfile delegate) {
		this.agent = agent;
		this.delegate = delegate;
	}

	public Agent getAgent() {
		return agent;
	}

	public IProfile getDelegate() {
		return delegate;
	}
}

// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.git;

import static org.eclipse.oomph.base.impl.ModelPackageImpl.set;

import org.eclipse.oomph.setup.SetupTask;

/**
 * Only setters, each keyed by string, unlike Oomph's abstract methods.
 */
public interface GitCloneTask extends SetupTask {
	default void setLocation(String value) {
		set(this, "location", value);
	}

	default void setRemoteName(String value) {
		set(this, "remoteName", value);
	}

	default void setRemoteURI(String value) {
		set(this, "remoteURI", value);
	}

	default void setPushURI(String value) {
		set(this, "pushURI", value);
	}

	default void setCheckoutBranch(String value) {
		set(this, "checkoutBranch", value);
	}
}

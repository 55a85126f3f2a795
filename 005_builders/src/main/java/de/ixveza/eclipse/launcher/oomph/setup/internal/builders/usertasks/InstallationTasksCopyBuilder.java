/*
 * Binds the copying to the installation scope; the no-argument form passes a null filter, leaving
 * only shouldCopy's task checks.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.usertasks;

import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;

public class InstallationTasksCopyBuilder extends AbstractScopeTasksCopyBuilder {
    public InstallationTasksCopyBuilder() {
        this(null);
    }

    public InstallationTasksCopyBuilder(Filter filter) {
        super(ProfileSetupUtil.ContextScope.INSTALLATION, filter);
    }
}

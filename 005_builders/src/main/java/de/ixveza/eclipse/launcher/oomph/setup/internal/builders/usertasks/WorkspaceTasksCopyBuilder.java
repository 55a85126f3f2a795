/*
 * Binds the copying to the workspace scope; the no-argument form passes a null filter, leaving
 * only shouldCopy's task checks.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.usertasks;

import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;

public class WorkspaceTasksCopyBuilder extends AbstractScopeTasksCopyBuilder {
    public WorkspaceTasksCopyBuilder() {
        this(null);
    }

    public WorkspaceTasksCopyBuilder(Filter filter) {
        super(ProfileSetupUtil.ContextScope.WORKSPACE, filter);
    }
}

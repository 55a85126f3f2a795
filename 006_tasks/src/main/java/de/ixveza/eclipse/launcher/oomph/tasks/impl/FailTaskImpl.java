/*
 * A setup task that is always needed and whose perform throws a CoreException carrying
 * Status.OK_STATUS each time it runs.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.FailTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;

/**
 * <p>
 * The implementation of the '<em><b>Fail Task</b></em>' model object.
 * </p>
 */
public class FailTaskImpl extends SetupTaskImpl implements FailTask
{
    protected FailTaskImpl()
    {
        super();
    }

    @Override
    protected EClass eStaticClass()
    {
        return ProfilesTasksPackage.Literals.FAIL_TASK;
    }

    @Override
    public boolean isNeeded(final SetupTaskContext context) throws Exception
    {
        // True for every context, so the task is never treated as already done.
        return true;
    }

    @Override
    public void perform(final SetupTaskContext context) throws Exception
    {
        // always fail, without a message
        throw new CoreException(Status.OK_STATUS);
    }
} //FailTaskImpl

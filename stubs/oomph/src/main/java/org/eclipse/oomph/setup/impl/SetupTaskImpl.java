// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import java.util.Arrays;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.oomph.base.impl.ModelElementImpl;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.SetupTask;

public abstract class SetupTaskImpl extends ModelElementImpl implements SetupTask {
	public static final int PRIORITY_INSTALLATION = 100;

	public static final int PRIORITY_DEFAULT = 500;

	protected SetupTaskImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return SetupPackage.Literals.SETUP_TASK;
	}

	public int getPriority() {
		return PRIORITY_DEFAULT;
	}

	/**
	 * The share of the progress monitor this task takes.
	 */
	public int getProgressMonitorWork() {
		return 1;
	}

	/**
	 * Tasks of the same class with the same ID override each other; a task without an ID only
	 * itself.
	 */
	public Object getOverrideToken() {
		String id = getID();
		return id == null ? this : Arrays.asList(eClass(), id);
	}

	/**
	 * Takes over the predecessors and restrictions of the task this one overrides.
	 */
	public void overrideFor(SetupTask overriddenSetupTask) {
		for (SetupTask predecessor : overriddenSetupTask.getPredecessors()) {
			if (!getPredecessors().contains(predecessor)) {
				getPredecessors().add(predecessor);
			}
		}

		for (Scope restriction : overriddenSetupTask.getRestrictions()) {
			if (!getRestrictions().contains(restriction)) {
				getRestrictions().add(restriction);
			}
		}
	}

	public void consolidate() {
	}
}

/*
 * Implements an Oomph setup task that refreshes, cleans and builds the Eclipse workspace, driven
 * by four boolean flags and a list of setup tasks that decide whether it runs. On the EMF side,
 * the flags live in fields, and each setter fires a SET notification. eGet, eSet, eUnset and
 * eIsSet map feature IDs to these fields and pass unknown IDs to SetupTaskImpl. isNeeded consults
 * the triggering tasks. perform cancels manual builds, then runs one workspace operation whose
 * steps and scheduling rule both follow from the flags.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.BuildWorkspaceTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;

import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;

public class BuildWorkspaceTaskImpl extends SetupTaskImpl implements BuildWorkspaceTask
{
	/**
	 * Every flag defaults to false, so a new task does only an incremental build; eIsSet compares
	 * against these defaults and eUnset restores them.
	 */
	protected static final boolean REFRESH_BEFORE_BUILD_EDEFAULT = false;

	protected boolean refreshBeforeBuild = REFRESH_BEFORE_BUILD_EDEFAULT;

	protected static final boolean REFRESH_AFTER_BUILD_EDEFAULT = false;

	protected boolean refreshAfterBuild = REFRESH_AFTER_BUILD_EDEFAULT;

	protected static final boolean CLEAN_EDEFAULT = false;

	protected boolean clean = CLEAN_EDEFAULT;

	protected static final boolean REFRESH_ONLY_EDEFAULT = false;

	protected boolean refreshOnly = REFRESH_ONLY_EDEFAULT;

	/**
	 * Stays null until getTriggeredBy first runs, so direct reads of the field must handle null,
	 * as eIsSet does.
	 */
	protected EList<SetupTask> triggeredBy;

	/**
	 * Difference between the ID the EClass reports for refreshBeforeBuild and the constant 10. It
	 * is added to outgoing IDs (notifications, list owner, derived IDs) and subtracted from
	 * incoming IDs before each switch. For example, if the EClass reported 12, the offset would be
	 * 2, and eGet(15, ...) would land on REFRESH_ONLY as 15 - 2 = 13.
	 */
	private static final int EOFFSET_CORRECTION = ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK
			.getFeatureID(ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD) - ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD;

	protected BuildWorkspaceTaskImpl()
	{
		super();
	}

	@Override
	protected EClass eStaticClass()
	{
		return ProfilesTasksPackage.Literals.BUILD_WORKSPACE_TASK;
	}

	@Override
	public boolean isRefreshBeforeBuild()
	{
		return refreshBeforeBuild;
	}

	/**
	 * All four setters follow the same pattern: store the new value, then notify with the old and
	 * new values whenever listeners exist, even if the value did not change.
	 */
	@Override
	public void setRefreshBeforeBuild(boolean newRefreshBeforeBuild)
	{
		boolean oldRefreshBeforeBuild = refreshBeforeBuild;
		refreshBeforeBuild = newRefreshBeforeBuild;
		if (eNotificationRequired())
		{
			eNotify(new ENotificationImpl(this, Notification.SET,
					ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD
							+ EOFFSET_CORRECTION,
					oldRefreshBeforeBuild, refreshBeforeBuild));
		}
	}

	@Override
	public boolean isRefreshAfterBuild()
	{
		return refreshAfterBuild;
	}

	@Override
	public void setRefreshAfterBuild(boolean newRefreshAfterBuild)
	{
		boolean oldRefreshAfterBuild = refreshAfterBuild;
		refreshAfterBuild = newRefreshAfterBuild;
		if (eNotificationRequired())
		{
			eNotify(new ENotificationImpl(this, Notification.SET,
					ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD
							+ EOFFSET_CORRECTION,
					oldRefreshAfterBuild, refreshAfterBuild));
		}
	}

	@Override
	public boolean isClean()
	{
		return clean;
	}

	@Override
	public void setClean(boolean newClean)
	{
		boolean oldClean = clean;
		clean = newClean;
		if (eNotificationRequired())
		{
			eNotify(new ENotificationImpl(this, Notification.SET,
					ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN
							+ EOFFSET_CORRECTION,
					oldClean, clean));
		}
	}

	@Override
	public boolean isRefreshOnly()
	{
		return refreshOnly;
	}

	@Override
	public void setRefreshOnly(boolean newRefreshOnly)
	{
		boolean oldRefreshOnly = refreshOnly;
		refreshOnly = newRefreshOnly;
		if (eNotificationRequired())
		{
			eNotify(new ENotificationImpl(this, Notification.SET,
					ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY
							+ EOFFSET_CORRECTION,
					oldRefreshOnly, refreshOnly));
		}
	}

	/**
	 * Creates the list lazily as a non-containment list that resolves proxies, owned by this
	 * object under the offset feature ID so that its notifications name the right feature.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EList<SetupTask> getTriggeredBy()
	{
		if (triggeredBy == null)
		{
			triggeredBy = new EObjectResolvingEList<SetupTask>(SetupTask.class,
					this,
					ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY
							+ EOFFSET_CORRECTION);
		}
		return triggeredBy;
	}

	/**
	 * Subtracts the offset and matches the result against the package constants. The flags come
	 * back boxed, and the list is returned live; any other ID, including the common features 0 to
	 * 9, is answered by SetupTaskImpl.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
				return Boolean.valueOf(isRefreshBeforeBuild());
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
				return Boolean.valueOf(isRefreshAfterBuild());
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
				return Boolean.valueOf(isClean());
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
				return Boolean.valueOf(isRefreshOnly());
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY:
				return getTriggeredBy();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * A value of the wrong type raises ClassCastException, and a null Boolean raises
	 * NullPointerException on unboxing. triggeredBy is replaced wholesale: the list is cleared,
	 * then every element of the given collection is added.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
				setRefreshBeforeBuild(((Boolean) newValue).booleanValue());
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
				setRefreshAfterBuild(((Boolean) newValue).booleanValue());
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
				setClean(((Boolean) newValue).booleanValue());
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
				setRefreshOnly(((Boolean) newValue).booleanValue());
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY:
				getTriggeredBy().clear();
				getTriggeredBy().addAll(((Collection<? extends SetupTask>) newValue));
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Restores the false defaults; triggeredBy becomes an empty list rather than null, which
	 * eIsSet also reports as unset.
	 */
	@Override
	public void eUnset(int featureID)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
				setRefreshBeforeBuild(REFRESH_BEFORE_BUILD_EDEFAULT);
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
				setRefreshAfterBuild(REFRESH_AFTER_BUILD_EDEFAULT);
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
				setClean(CLEAN_EDEFAULT);
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
				setRefreshOnly(REFRESH_ONLY_EDEFAULT);
				return;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY:
				getTriggeredBy().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A flag counts as set only when true, and the list only when it exists and is non-empty, so
	 * an assigned false or an empty list reads as unset.
	 */
	@Override
	public boolean eIsSet(int featureID)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
				return refreshBeforeBuild != REFRESH_BEFORE_BUILD_EDEFAULT;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
				return refreshAfterBuild != REFRESH_AFTER_BUILD_EDEFAULT;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
				return clean != CLEAN_EDEFAULT;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
				return refreshOnly != REFRESH_ONLY_EDEFAULT;
			case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY:
				return triggeredBy != null && !triggeredBy.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * For IDs relative to BuildWorkspaceTask, returns the same number for the five own features
	 * and -1 for anything else; other base classes go to the superclass.
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass)
	{
		if (baseClass == BuildWorkspaceTask.class)
		{
			switch (baseFeatureID - EOFFSET_CORRECTION)
			{
				case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD:
					return ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_BEFORE_BUILD
							+ EOFFSET_CORRECTION;
				case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD:
					return ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_AFTER_BUILD
							+ EOFFSET_CORRECTION;
				case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN:
					return ProfilesTasksPackage.BUILD_WORKSPACE_TASK__CLEAN
							+ EOFFSET_CORRECTION;
				case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY:
					return ProfilesTasksPackage.BUILD_WORKSPACE_TASK__REFRESH_ONLY
							+ EOFFSET_CORRECTION;
				case ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY:
					return ProfilesTasksPackage.BUILD_WORKSPACE_TASK__TRIGGERED_BY
							+ EOFFSET_CORRECTION;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * Proxies print only the superclass text; otherwise the four flags are appended, as in "
	 * (refreshBeforeBuild: false, refreshAfterBuild: false, clean: true, refreshOnly: false)", and
	 * triggeredBy is left out.
	 */
	@Override
	public String toString()
	{
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (refreshBeforeBuild: ");
		result.append(refreshBeforeBuild);
		result.append(", refreshAfterBuild: ");
		result.append(refreshAfterBuild);
		result.append(", clean: ");
		result.append(clean);
		result.append(", refreshOnly: ");
		result.append(refreshOnly);
		result.append(')');
		return result.toString();
	}

	/**
	 * With no triggers, the task is always needed. Otherwise it is needed as soon as one trigger
	 * is, and later triggers are not asked; it is skipped only when every trigger answers false.
	 * Exceptions from a trigger propagate.
	 */
	@Override
	public boolean isNeeded(SetupTaskContext context) throws Exception
	{
		EList<SetupTask> triggeredBy = getTriggeredBy();
		if (!triggeredBy.isEmpty())
		{
			for (SetupTask setupTask : triggeredBy)
			{
				if (setupTask.isNeeded(context))
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	@Override
	public void perform(final SetupTaskContext context) throws Exception
	{
		Job.getJobManager().cancel(ResourcesPlugin.FAMILY_MANUAL_BUILD);

		IProgressMonitor monitor = context.getProgressMonitor(true);

		IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws CoreException
			{
				// Work units follow the steps taken: 10 for a refresh before the build or a
				// refresh-only run, 30 for clean, and, unless refresh-only, 100 for the build plus
				// 10 for a refresh after it. All flags true except refreshOnly give 10 + 30 + 100
				// + 10 = 150, and refreshOnly with clean gives 10 + 30 = 40. The total is never 0.
				SubMonitor progress = SubMonitor.convert(monitor,
						(isRefreshBeforeBuild() || isRefreshOnly() ? 10 : 0)
								+ (isClean() ? 30 : 0)
								+ (isRefreshOnly() ? 0 : 100 + (isRefreshAfterBuild() ? 10 : 0)));

				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IWorkspaceRoot root = workspace.getRoot();
				// refreshOnly forces this refresh even when refreshBeforeBuild is false.
				if (isRefreshBeforeBuild() || isRefreshOnly())
				{
					root.refreshLocal(IResource.DEPTH_INFINITE,
							progress.newChild(10));
				}

				// Clean runs even when refreshOnly is set, and always before the incremental
				// build.
				if (isClean())
				{
					workspace.build(IncrementalProjectBuilder.CLEAN_BUILD,
							progress.newChild(30));
				}

				// refreshOnly skips both the incremental build and the refresh after it, whatever
				// refreshAfterBuild says.
				if (!isRefreshOnly())
				{
					workspace.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, progress.newChild(100));

					if (isRefreshAfterBuild())
					{
						root.refreshLocal(IResource.DEPTH_INFINITE,
								progress.newChild(10));
					}
				}
			}
		};

		IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
		ISchedulingRule resourceRule = null;
		// Any refresh flag needs a refresh rule on the root, including refreshAfterBuild when
		// refreshOnly will suppress that refresh.
		if (isRefreshBeforeBuild() || isRefreshOnly() || isRefreshAfterBuild())
		{
			resourceRule = ruleFactory
					.refreshRule(ResourcesPlugin.getWorkspace().getRoot());
		}

		// A build rule is added whenever a clean or incremental build will run. refreshOnly
		// without clean already holds the refresh rule, so the rule passed to run is never null.
		if (!isRefreshOnly() || isClean())
		{
			ISchedulingRule buildRule = ruleFactory.buildRule();
			resourceRule = resourceRule == null ? buildRule : MultiRule.combine(resourceRule, buildRule);
		}

		// The rule is held for the whole refresh, clean and build sequence, and AVOID_UPDATE asks
		// the workspace to avoid interim resource change notifications while the runnable works.
		ResourcesPlugin.getWorkspace().run(workspaceRunnable, resourceRule, IWorkspace.AVOID_UPDATE, monitor);
	}

	/**
	 * Fixed weight of 100 whatever flags are set; the runnable splits whatever monitor it receives
	 * into its own 10 to 150 units.
	 */
	@Override
	public int getProgressMonitorWork()
	{
		return 100;
	}

}

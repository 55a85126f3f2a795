/*
 * Finds setup tasks marked with the custom-tasks annotation in the resources that hold the
 * installation's product version and each workspace stream, and merges copies of them into the
 * scope named by the annotation's scope detail. isNeeded and perform walk the same resources in
 * the same order, sharing one set of seen resources per call so that each resource is scanned at
 * most once. isNeeded stops at the first annotated task that has a leaf with no ID-and-type match
 * in its scope. perform pairs profile tasks with scope tasks that have the same override token. A
 * customised EcoreUtil.Copier then merges paired tasks into their scope tasks and appends the
 * unpaired copies to the scope. Each changed scope is saved at once and, inside a running job,
 * saved again when that job is done.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.CopyCustomTasksTask;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.tasks.util.OverrideHandler;
import de.ixveza.eclipse.launcher.oomph.tasks.util.OverrideTokenProvider;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil.ContextScope;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil.TaskVisitor;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil.TaskVisitorWithResult;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.impl.SetupTaskImpl;

/**
 * <p>
 * The implementation of the '<em><b>Copy Custom Tasks Task</b></em>' model object.
 * </p>
 */
@SuppressWarnings("deprecation")
public class CopyCustomTasksTaskImpl extends SetupTaskImpl implements CopyCustomTasksTask
{
    /**
     * Annotation source that marks a task in a profile model for copying; the annotation's details
     * must name the target scope.
     */
    public static final String CUSTOM_TASKS_ANNOTATION = "http://ns.ixveza.de/profiles/CustomTasks";

    /**
     * Detail key whose value ContextScope.get resolves; when that returns null, the annotated task
     * is ignored.
     */
    public static final String CUSTOM_TASKS_SCOPE = "scope";

    /**
     * Created by the first save made inside a job and kept for the life of this task object, so
     * the listener is attached only to the first job seen; later saves just add objects to it.
     */
    private PostFinishSaver saver;

    /**
     * <p>
     * helper class to install delayed save of the model when oomph job has finished
     * </p>
     */
    private static class PostFinishSaver extends JobChangeAdapter
    {
        /**
         * Insertion-ordered and free of duplicates, so each object is saved once per done call, in
         * the order it was first hooked.
         */
        private Set<EObject> saveObjects;

        /**
         * Runs once the job ends, whatever its result; the set is filled before the saver is used,
         * because hookSaveOnFinish calls add right after creating it.
         */
        @Override
        public void done(final IJobChangeEvent event)
        {
            for (final EObject eObject : this.saveObjects)
            {
                // Objects that have turned into proxies, for example because their resource was
                // unloaded meanwhile, are skipped rather than saved.
                if (!eObject.eIsProxy())
                {
                    ResourceUtil.save(eObject);
                }
            }
        }

        public void add(final EObject eObject)
        {
            if (this.saveObjects == null)
            {
                this.saveObjects = new LinkedHashSet<EObject>();
            }
            this.saveObjects.add(eObject);
        }
    }

    protected CopyCustomTasksTaskImpl()
    {
        super();
    }

    @Override
    protected EClass eStaticClass()
    {
        return ProfilesTasksPackage.Literals.COPY_CUSTOM_TASKS_TASK;
    }

    // highest possible priority
    @Override
    public int getPriority()
    {
        return Integer.MAX_VALUE;
    }

    /**
     * Only the resource holding the product version and the resources holding the streams are
     * searched, and a resource shared by several of them counts once; the first scope with a
     * missing task makes the result true.
     */
    @Override
    public boolean isNeeded(final SetupTaskContext context) throws Exception
    {
        final Set<Resource> profileResources = new HashSet<Resource>();

        // first search Profiles Tasks in Installation
        final Installation installation = context.getInstallation();
        if (installation != null)
        {
            final ProductVersion productVersion = installation.getProductVersion();
            if (productVersion != null)
            {
                if (isNeeded(context, productVersion, profileResources))
                {
                    return true;
                }
            }
        }

        // then search in all workspace streams
        final Workspace workspace = context.getWorkspace();
        if (workspace != null)
        {
            final EList<Stream> streams = workspace.getStreams();
            for (final Stream stream : streams)
            {
                if (isNeeded(context, stream, profileResources))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Iterates every object in the target's resource, not only the target's own subtree. Returns
     * false when the resource is null, was already scanned in this call, or holds no annotated
     * task with a missing counterpart.
     */
    private boolean isNeeded(final SetupTaskContext context, final EObject target, final Set<Resource> resources)
    {
        final Resource resource = target.eResource();
        if (resource != null && resources.add(resource))
        {
            final TreeIterator allContents = resource.getAllContents();
            while (allContents.hasNext())
            {
                final EObject eObject = (EObject)allContents.next();
                if (eObject instanceof SetupTask)
                {
                    final SetupTask task = (SetupTask)eObject;

                    final Annotation annotation = task.getAnnotation(CUSTOM_TASKS_ANNOTATION);
                    if (annotation != null)
                    {
                        final ContextScope contextScope = ContextScope.get(annotation.getDetails().get(CUSTOM_TASKS_SCOPE));
                        if (contextScope != null)
                        {
                            // The scope depends on the context; when none resolves, this task
                            // can't be missing anything there.
                            final Scope scope = contextScope.getScope(context);
                            if (scope != null)
                            {
                                if (hasMissingTasks(scope, task))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * A compound task is never looked up itself; only its leaves are, recursively, and an empty
     * compound counts as complete. A leaf without an ID always counts as missing, because
     * findByIdAndType returns null for it. Example: compound {A with ID x, B without ID} gives
     * true because of B, even if the scope holds A.
     */
    private boolean hasMissingTasks(final Scope scope, final SetupTask task)
    {
        if (task instanceof CompoundTask)
        {
            final CompoundTask compound = (CompoundTask)task;
            final EList<SetupTask> setupTasks = compound.getSetupTasks();
            for (final SetupTask setupTask : setupTasks)
            {
                if (hasMissingTasks(scope, setupTask))
                {
                    return true;
                }
            }
            return false;
        }

        // Lax matching accepts a scope task with the same ID whose class is a subtype or a
        // supertype of the task's class.
        if (findByIdAndType(task, scope, true) == null)
        {
            return true;
        }

        return false;
    }

    /**
     * Same traversal as isNeeded, but every annotated task in every reached resource is processed
     * instead of stopping at the first hit.
     */
    @Override
    public void perform(final SetupTaskContext context) throws Exception
    {
        final Set<Resource> profileResources = new HashSet<Resource>();

        // first search Profiles Tasks in Installation
        final Installation installation = context.getInstallation();
        if (installation != null)
        {
            final ProductVersion productVersion = installation.getProductVersion();
            if (productVersion != null)
            {
                visit(context, productVersion, profileResources);
            }
        }

        // then search in all workspace streams
        final Workspace workspace = context.getWorkspace();
        if (workspace != null)
        {
            final EList<Stream> streams = workspace.getStreams();
            for (final Stream stream : streams)
            {
                visit(context, stream, profileResources);
            }
        }
    }

    /**
     * Each annotated task is copied into its scope, and that scope is saved right after that task,
     * so a scope targeted by several tasks is saved several times.
     */
    private void visit(final SetupTaskContext context, final EObject target, final Set<Resource> resources)
    {
        final Resource resource = target.eResource();
        if (resource != null && resources.add(resource))
        {
            final TreeIterator allContents = resource.getAllContents();
            while (allContents.hasNext())
            {
                final EObject eObject = (EObject)allContents.next();
                if (eObject instanceof SetupTask)
                {
                    final SetupTask task = (SetupTask)eObject;

                    final Annotation annotation = task.getAnnotation(CUSTOM_TASKS_ANNOTATION);
                    if (annotation != null)
                    {
                        ContextScope contextScope = ContextScope.get(annotation.getDetails().get(CUSTOM_TASKS_SCOPE));
                        if (contextScope != null)
                        {
                            final Scope scopeRoot = contextScope.getScope(context);
                            // copy returns at once for a null scope, so the call comes before the
                            // null check without harm.
                            copy(task, scopeRoot, context);
                            if (scopeRoot != null)
                            {
                                save(scopeRoot);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Writes the scope's resource immediately; when running inside a job, the object is also
     * queued to be written again once that job is done.
     */
    private void save(final EObject eObject)
    {
        ResourceUtil.save(eObject);

        // now hook listener to save afterwards
        final Job currentJob = Job.getJobManager().currentJob();
        if (currentJob != null)
        {
            hookSaveOnFinish(eObject, currentJob);
        }
    }

    /**
     * Only the first call attaches the listener; afterwards currentJob is ignored and the object
     * is just queued on the existing saver.
     */
    private void hookSaveOnFinish(final EObject eObject, final Job currentJob)
    {
        if (this.saver == null)
        {
            this.saver = new PostFinishSaver();
            currentJob.addJobChangeListener(this.saver);
        }
        this.saver.add(eObject);
    }

    /**
     * A compound annotated task contributes its children, not itself; any other task contributes
     * itself. Tasks whose override token also occurs in the scope are merged into scope tasks, and
     * the rest are appended as fresh copies.
     */
    private void copy(final SetupTask task, final Scope scope, final SetupTaskContext context)
    {
        if (scope == null)
        {
            return;
        }

        final List<SetupTask> customTasks;
        if (task instanceof CompoundTask)
        {
            customTasks = ((CompoundTask)task).getSetupTasks();
        }
        else
        {
            customTasks = Collections.singletonList(task);
        }

        // Keyed by override token; each list keeps tasks in visiting order, which createMappings
        // relies on for its first-match and last-task rules.
        final Map<Object, List<SetupTask>> overrideTokenToProfileTasks = new HashMap<Object, List<SetupTask>>();
        final Map<Object, List<SetupTask>> overrideTokenToScopeTasks = new HashMap<Object, List<SetupTask>>();

        // first collect profile tasks with override tokens, so we can later decide whether a profile task has equal token in
        // scope
        TaskVisitor<SetupTask> overrideTokensVisitor = createOverrideTokensVisitor(overrideTokenToProfileTasks);
        for (final SetupTask setupTask : customTasks)
        {
            ProfileSetupUtil.visitTasks(setupTask, overrideTokensVisitor);
        }

        // now collect scope tasks with override tokens
        overrideTokensVisitor = createOverrideTokensVisitor(overrideTokenToScopeTasks);
        // The scope is visited as a whole, so its tasks at any depth the visitor reaches can be
        // matched.
        ProfileSetupUtil.visitTasks(scope, overrideTokensVisitor);

        // for each override token that has tasks in both sets, create mapping from profile tasks to scope tasks
        final Map<SetupTask, SetupTask> taskMappings = new HashMap<SetupTask, SetupTask>();
        // The result maps each paired profile task to one scope task; several profile tasks may
        // share the same scope task.
        createMappings(taskMappings, overrideTokenToProfileTasks, overrideTokenToScopeTasks);

        // now create a special copier that either maps copies or removes copies and actually merges properly
        final EcoreUtil.Copier copier = new EcoreUtil.Copier()
        {
            // super.copy has already recorded the fresh copy in the map. For a mapped leaf the
            // entry is replaced by the scope task, so copyReferences and the later loops see the
            // scope task; the fresh copy only serves as the source of values for the override
            // handler.
            @Override
            public EObject copy(final EObject eObject)
            {
                // first use standard EcoreUtil.Copier to copy tasks
                final EObject copy = super.copy(eObject);

                // now before it is used in our own copied structure, we try to map it to a scope task
                final SetupTask mappedTask = taskMappings.get(eObject);

                // mapped CompoundTasks are already replaced by the scope task in createCopy
                if (mappedTask != null && !(eObject instanceof CompoundTask))
                {
                    // if so, put it to the mapping as return value
                    put(eObject, mappedTask);

                    // remove the copy of the profile task
                    EcoreUtil.remove(copy);

                    // and let the override handler merge the copied profile task into the scope task
                    OverrideHandler.DEFAULT.overrideFor(mappedTask, (SetupTask)copy, context);

                    // return the scope task instead of the copy
                    return mappedTask;
                }

                // otherwise simply return the copy
                return copy;
            }

            // Returning the scope compound here lets super.copy write the profile compound's
            // attributes and copied children into that existing object instead of a new one.
            @Override
            protected EObject createCopy(final EObject eObject)
            {
                // only allow to use the mapped tasks when CompoundTask, so all children make into the mapping
                final SetupTask mappedTask = taskMappings.get(eObject);
                if (mappedTask != null && eObject instanceof CompoundTask)
                {
                    return mappedTask;
                }

                return super.createCopy(eObject);
            }
        };

        // copy the profile tasks
        copier.copyAll(customTasks);
        // Resolves non-containment references of all copies through the map, so a reference to a
        // mapped profile task ends up pointing at its scope task.
        copier.copyReferences();

        // consolidate the children of all mapped tasks
        for (final SetupTask setupTask : taskMappings.values())
        {
            setupTask.consolidate();
        }

        // transfer IDs from the profile tasks to the scope tasks that have none
        for (final Entry<EObject, EObject> entry : copier.entrySet())
        {
            // The map also holds non-task objects, such as copied annotations, which are skipped.
            // Unmapped copies already carry the profile ID, and a mapped compound got it from
            // copyAttributes, so in effect only mapped leaves whose ID is null change here.
            if (entry.getKey() instanceof SetupTask)
            {
                final SetupTask profileTask = (SetupTask)entry.getKey();
                final SetupTask scopeTask = (SetupTask)entry.getValue();

                if (profileTask.getID() != null && scopeTask.getID() == null)
                {
                    scopeTask.setID(profileTask.getID());
                }
            }
        }

        // add unmapped tasks at the end of the scope
        for (final SetupTask setupTask : customTasks)
        {
            // A mapped scope task already sits in a container, so only fresh copies, which have
            // none, are appended; a mapped top-level task stays where it is in the scope.
            final SetupTask scopeTask = (SetupTask)copier.get(setupTask);
            if (scopeTask != null)
            {
                if (scopeTask.eContainer() == null)
                {
                    scope.getSetupTasks().add(scopeTask);
                }
            }
        }
    }

    /**
     * Groups each visited task under its override token; tokens are compared by equals and
     * hashCode, and a null token forms its own group.
     */
    private TaskVisitor<SetupTask> createOverrideTokensVisitor(final Map<Object, List<SetupTask>> overrideTokenToTasks)
    {
        final TaskVisitor<SetupTask> visitor = new TaskVisitor<SetupTask>(SetupTask.class)
        {
            @Override
            public void visit(final SetupTask task)
            {
                final Object overrideToken = OverrideTokenProvider.DEFAULT.getOverrideToken(task);
                addOverride(task, overrideToken, overrideTokenToTasks);
            }
        };
        return visitor;
    }

    private void addOverride(final SetupTask task, final Object overrideToken, final Map<Object, List<SetupTask>> overrideTokenToTasks)
    {
        List<SetupTask> tasks = overrideTokenToTasks.get(overrideToken);
        if (tasks == null)
        {
            tasks = new ArrayList<SetupTask>(2);
            overrideTokenToTasks.put(overrideToken, tasks);
        }
        tasks.add(task);
    }

    /**
     * Only tokens present on both sides produce pairs; profile tasks whose token is absent from
     * the scope stay unpaired and become new copies.
     */
    private void createMappings(final Map<SetupTask, SetupTask> taskMappings, final Map<Object, List<SetupTask>> overrideTokenToProfileTasks,
        final Map<Object, List<SetupTask>> overrideTokenToScopeTasks)
    {
        for (final Object token : overrideTokenToProfileTasks.keySet())
        {
            final List<SetupTask> scopeTasks = overrideTokenToScopeTasks.get(token);
            if (scopeTasks != null && !scopeTasks.isEmpty())
            {
                final List<SetupTask> profileTasks = overrideTokenToProfileTasks.get(token);
                if (profileTasks != null && !profileTasks.isEmpty())
                {
                    createMappings(taskMappings, profileTasks, scopeTasks);
                }
            }
        }
    }

    /**
     * With exactly one task on each side they are paired without checking IDs or types. Otherwise
     * the rules below are tried in order, and the fallback ensures every profile task in a shared
     * token group gets a partner. Example: profile [p1 with ID a, p2 without ID] and scope [s1
     * with ID a, s2]: p1 goes to s1, and p2 goes to s2 unless EcoreUtil.equals finds an equal
     * scope task first.
     */
    private void createMappings(final Map<SetupTask, SetupTask> taskMappings, final List<SetupTask> profileTasks, final List<SetupTask> scopeTasks)
    {
        if (profileTasks.size() == 1 && scopeTasks.size() == 1)
        {
            final SetupTask profileTask = profileTasks.get(0);
            final SetupTask scopeTask = scopeTasks.get(0);
            taskMappings.put(profileTask, scopeTask);
            return;
        }

        // for each of the profile tasks find the counterpart in the scope tasks:
        for (final SetupTask profileTask : profileTasks)
        {
            // o by find matching ID and super type
            SetupTask scopeTask = findByIdAndType(profileTask, scopeTasks, true);
            // o match compound tasks in scope, by the root task name
            if (scopeTask == null && profileTask instanceof CompoundTask)
            {
                scopeTask = findCompoundByName(((CompoundTask)profileTask).getName(), scopeTasks);
            }
            // o by find matching task (with ignored ID)
            if (scopeTask == null)
            {
                scopeTask = findEqualTask(profileTask, scopeTasks);
            }
            // o otherwise the last task in the scope tasks
            if (scopeTask == null)
            {
                // Lists in the maps are never empty, so the last index is valid.
                scopeTask = scopeTasks.get(scopeTasks.size() - 1);
            }

            // let the profile task map to the found scope task
            taskMappings.put(profileTask, scopeTask);
        }
    }

    /**
     * Returns the first scope task that EcoreUtil.equals considers structurally equal to the
     * profile task, or null.
     */
    private SetupTask findEqualTask(final SetupTask profileTask, final List<SetupTask> scopeTasks)
    {
        for (final SetupTask setupTask : scopeTasks)
        {
            if (EcoreUtil.equals(profileTask, setupTask))
            {
                return setupTask;
            }
        }
        return null;
    }

    /**
     * A null name matches nothing, and scope tasks that aren't compounds are passed over.
     */
    private SetupTask findCompoundByName(final String name, final List<SetupTask> scopeTasks)
    {
        for (final SetupTask scopeTask : scopeTasks)
        {
            if (scopeTask instanceof CompoundTask)
            {
                if (name != null && name.equals(((CompoundTask)scopeTask).getName()))
                {
                    return scopeTask;
                }
            }
        }
        return null;
    }

    /**
     * A task without an ID matches nothing; otherwise the first list entry accepted by
     * matchesIdAndType is returned.
     */
    private SetupTask findByIdAndType(final SetupTask task, final List<SetupTask> setupTasks, final boolean laxType)
    {
        final String taskId = task.getID();
        if (taskId == null)
        {
            return null;
        }

        final EClass taskType = task.eClass();
        for (final SetupTask setupTask : setupTasks)
        {
            if (matchesIdAndType(taskId, taskType, setupTask, laxType))
            {
                return setupTask;
            }
        }

        return null;
    }

    /**
     * Walks the container with ProfileSetupUtil.visitTasks instead of a flat list and returns
     * whatever the visitor recorded through setResult.
     */
    private SetupTask findByIdAndType(final SetupTask task, final SetupTaskContainer container, final boolean laxType)
    {
        final String taskId = task.getID();
        if (taskId == null)
        {
            return null;
        }

        final EClass taskType = task.eClass();
        final TaskVisitorWithResult<SetupTask, SetupTask> visitor = new TaskVisitorWithResult<SetupTask, SetupTask>(SetupTask.class)
        {
            @Override
            public void visit(final SetupTask scopeTask)
            {
                if (matchesIdAndType(taskId, taskType, scopeTask, laxType))
                {
                    setResult(scopeTask);
                }
            }
        };
        ProfileSetupUtil.visitTasks(container, visitor);
        return visitor.getResult();
    }

    /**
     * The IDs must be equal, so a scope task with a null ID fails because taskId is never null
     * here. Example: profile class B extends A; a scope task of class A matches only with laxType,
     * while one of class C extending B always matches.
     */
    private boolean matchesIdAndType(final String taskId, final EClass taskType, final SetupTask scopeTask, final boolean laxType)
    {
        final String id = scopeTask.getID();
        if (taskId.equals(id))
        {
            if (taskType.isSuperTypeOf(scopeTask.eClass()) || (laxType && scopeTask.eClass().isSuperTypeOf(taskType)))
            {
                return true;
            }
        }

        return false;
    }

} //CopyCustomTasksTaskImpl

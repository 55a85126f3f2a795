package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;

/**
 * Builders are collected from all factories, sorted by ascending getPriority and then reordered by
 * their dependencies. retainDependencies receives all other builders, and the narrowed list is
 * what build later gets. getWork is the builder's share of the progress monitor. Builders that are
 * also ResourceHandlers are shown workspace resources before any build starts. An exception from
 * build only records an error, and the remaining builders still run. Created tasks get unique IDs
 * afterwards, so duplicates need no handling here.
 */
public interface SetupTaskBuilder
{
    /**
     * A label usable for UIs to identify the builder.
     *
     * @return A label usable for UIs to identify the builder.
     */
    String getLabel();

    /**
     * A longer description of this builder providing some more information
     * about this task's inner workings (e.g. used default values can be
     * included here).
     *
     * @return description
     */
    String getDescription();

    /**
     * An estimate of how long the building of the tasks might take relative to
     * the other builders.
     *
     * @return work
     */
    int getWork();

    /**
     * Priority used to sort the builders before they are {@link de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder#build(SetupTaskContainer, List, IProgressMonitor) build}.
     * Builders are sorted by ascending priority value.
     *
     * @return priority
     */
    int getPriority();

    /**
     * A builder restricts its dependencies by removing unwanted ones
     * from the given list.
     *
     * @param dependencies
     *            Builders on which this builder should directly depend.
     */
    void retainDependencies(List<SetupTaskBuilder> dependencies);

    /**
     * Create the {@link org.eclipse.oomph.setup.SetupTask}s for this builder.
     * All created tasks should be appended into the given {@code container}.
     *
     * @param  container      The temporary TaskContainer in which all tasks should be added.
     * @param  dependencies    Builders this builder depends on. It is safe to ignore these elements.
     * @param  monitor        monitor
     * @throws Exception      if building the tasks fails
     */
    void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor) throws Exception;

    /**
     * Provides an adapter that can provide resources (i.e. {@link SetupTask}s)
     * for the given instance type
     *
     * @param instance
     *            An object that serves as a hint for the type of {@link SetupTask}.
     * @return An applicable ResourceProviderAdapter for the given type.
     */
    ResourceProviderAdapter getResourceProviderAdapter(Object instance);

    /**
     * Provides an adapter that can provide resources (i.e. {@link SetupTask}s)
     * for the given instance type
     *
     * @param instanceType
     *            A type that serves as a hint for the type of {@link SetupTask}.
     * @return An applicable ResourceProviderAdapter for the given type.
     */
    ResourceProviderAdapter getResourceProviderAdapter(Class<?> instanceType);

    /**
     * @param container
     *            The {@link SetupTaskContainer} the dependency lies in.
     * @param instance
     *            The dependent object (e.g. {@code EObject} or {@code File}).
     * @return The {@link SetupTask} that provides the given source.
     */
    SetupTask getProvidingTask(SetupTaskContainer container, Object instance);
}

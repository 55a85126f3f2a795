/*
 * Collects the resources accepted by filterResource as they are offered, then gives the collected
 * list to the subclass's build. Resources gather per instance and are never cleared here, so each
 * build sees everything accepted since construction.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.ResourceHandler;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.oomph.setup.SetupTaskContainer;

public abstract class ResourceTaskBuilder extends BasicSetupTaskBuilder implements ResourceHandler {
    private List<IResource> resources = new ArrayList<IResource>();

    @Override
    public boolean handleResource(IResource resource) throws Exception {
        if (filterResource(resource)) {
            resources.add(resource);
        }
        return true;
    }

    @Override
    public final void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor)
            throws Exception {

        // The build method is final, so subclasses receive only the filtered list through the
        // abstract overload.
        build(container, dependencies, resources, monitor);
    }

    protected abstract boolean filterResource(IResource resource);

    protected abstract void build(SetupTaskContainer container, List<SetupTaskBuilder> dependencies, List<IResource> resources,
            IProgressMonitor monitor) throws Exception;

}

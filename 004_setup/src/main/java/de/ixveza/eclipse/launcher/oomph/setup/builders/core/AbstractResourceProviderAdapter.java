/*
 * Decides whether an Oomph setup task provides a resource, for subclasses that name the resource
 * class R and the task class T. Each public check rejects null, tests the runtime type with
 * isAssignableFrom, and only then casts and calls the matching Impl hook. The two-argument check
 * first runs the task check and the resource check, then the abstract pair hook.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import org.eclipse.oomph.setup.SetupTask;

public abstract class AbstractResourceProviderAdapter<R, T extends SetupTask>
    implements ResourceProviderAdapter
{
    // --------------------------------------------------------------------------
    // Resource Provider Adapter implementation
    // --------------------------------------------------------------------------
    public abstract Class<R> getProvidedResourceType();

    public abstract Class<T> getProviderTaskType();

    @Override
    public boolean isProviderTask( final SetupTask task )
    {
        boolean isProviderTask = false;

        // Null is tested first and the cast comes only after the type test, so neither step can
        // throw.
        if( null != task &&
            getProviderTaskType().isAssignableFrom( task.getClass() ) &&
            isProviderTaskImpl( getProviderTaskType().cast( task ) ) )
        {
            isProviderTask = true;
        }

        return isProviderTask;
    }

    /**
     * Intended to be overridden by derived classes to provide further custom
     * checks.
     */
    protected boolean isProviderTaskImpl( final T task )
    {
        return true;
    }

    @Override
    public boolean isProviderTask( final SetupTask task, final Object resource )
    {
        boolean isProviderTask = false;

        // Both single-value hooks must pass before the pair hook runs.
        if( isProviderTask( task ) &&
            isSupportedResource( resource ) &&
            isProviderTaskImpl(
                getProviderTaskType().cast(
                    task ), getProvidedResourceType().cast( resource ) ) )
        {
            isProviderTask = true;
        }

        return isProviderTask;
    }

    /**
     * Receives only non-null values already of types T and R.
     */
    protected abstract boolean isProviderTaskImpl(
        final T task,
        final R resource );

    @Override
    public boolean isSupportedResource( final Object resource )
    {
        boolean isSupportedResource = false;

        // A resource whose class is R or a subclass of R passes the type test.
        if( null != resource &&
            isSupportedResourceType( resource.getClass() ) &&
            isSupportedResourceImpl( getProvidedResourceType().cast( resource ) ) )
        {
            isSupportedResource = true;
        }

        return isSupportedResource;
    }

    /**
     * Intended to be overridden by derived classes to provide further custom
     * checks.
     */
    protected boolean isSupportedResourceImpl( final R resource )
    {
        return true;
    }

    @Override
    public boolean isSupportedResourceType( final Class<?> resource )
    {
        // A null class argument makes isAssignableFrom throw a NullPointerException.
        return getProvidedResourceType().isAssignableFrom( resource );
    }
}

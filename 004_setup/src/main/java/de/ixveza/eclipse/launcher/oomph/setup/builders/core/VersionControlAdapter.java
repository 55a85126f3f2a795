/*
 * Defines how a version-control adapter reports whether a workspace resource is versioned, which
 * team provider it stands for, and which checkout setup task it offers for a resource.
 * ProviderAdapter connects an adapter to the resource-provider machinery by accepting only
 * existing resources that lie inside a project and that the adapter reports as versioned. Helper
 * searches mixed provider lists for adapters, where the first match wins. It also resolves Team
 * provider types by id, falling back to alias types when the direct lookup finds nothing.
 */
package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.internal.core.TeamPlugin;

public interface VersionControlAdapter {
    public boolean isVersioned(IResource resource) throws CoreException;

    public String getProviderId();

    public boolean isSupportedProviderType(String providerID);

    public SetupTask getCheckoutTask(SetupTaskContainer container, IResource resource);

    /**
     * Subclasses decide task matching in isProviderTaskImpl; resource support is decided here and
     * delegated to the wrapped adapter, which must be non-null.
     */
    public static abstract class ProviderAdapter<T extends SetupTask> extends AbstractResourceProviderAdapter<IResource, T> {
        protected final VersionControlAdapter versionControlAdapter;

        public ProviderAdapter(VersionControlAdapter versionControlAdapter) {
            this.versionControlAdapter = versionControlAdapter;
        }

        @Override
        public Class<IResource> getProvidedResourceType() {
            return IResource.class;
        }

        @Override
        protected abstract boolean isProviderTaskImpl(T object, IResource project);

        @Override
        protected boolean isSupportedResourceImpl(IResource resource) {
            // The existence and project checks run first, so isVersioned is only asked about
            // existing resources that lie inside a project; a CoreException from it counts as "not
            // versioned" instead of propagating.
            if (!resource.exists() || resource.getProject() == null) {
                return false;
            }
            try {
                return versionControlAdapter.isVersioned(resource);
            }
            catch (CoreException ex) {
                return false;
            }
        }
    }

    public static class Helper {
        public static SetupTask getCheckoutTask(VersionControlAdapter versionControlAdapter,
                SetupTaskContainer container, IResource resource) {
            // Precondition: the adapter must also be a SetupTaskBuilder, or the cast throws
            // ClassCastException; the checkout task is whatever that builder's getProvidingTask
            // returns for the resource.
            SetupTaskBuilder builder = (SetupTaskBuilder) versionControlAdapter;
            return builder.getProvidingTask(container, resource);
        }

        public static SetupTask getCheckoutTask(Iterable<?> resourceProviders, SetupTaskContainer container,
                IResource resource) {
            // Entries that are not adapters are skipped; the first non-null task wins, so list
            // order decides between adapters, and null means no adapter offered one.
            for (Object provider : resourceProviders) {
                if (provider instanceof VersionControlAdapter) {
                    VersionControlAdapter versionControlAdapter = (VersionControlAdapter) provider;
                    SetupTask task = versionControlAdapter.getCheckoutTask(container, resource);
                    if (task != null) {
                        return task;
                    }
                }
            }

            return null;
        }

        public static RepositoryProviderType getProviderType(IProject project) {
            // Closed projects and projects without a repository provider both yield null;
            // otherwise the provider's id is resolved through the string overload, which also
            // tries aliases.
            if (project.isOpen()) {
                RepositoryProvider provider = RepositoryProvider.getProvider(project);

                if (provider != null) {
                    String providerID = provider.getID();
                    RepositoryProviderType type = getProviderType(providerID);

                    return type;
                }
            }

            return null;
        }

        public static RepositoryProviderType getProviderType(String id) {
            // The direct registry lookup comes first, and the alias table is consulted only when
            // it returns null, so the result can still be null.
            RepositoryProviderType type = RepositoryProviderType.getProviderType(id);

            if (type == null) {
                type = TeamPlugin.getAliasType(id);
            }

            return type;
        }

        /**
         * Matching runs from cheap to costly: exact id equality first, then the given id is
         * resolved to a type (alias included) and compared by the type overload. For example, an
         * id known only as an alias of the adapter's id still matches, while an adapter with a
         * null id never matches anything.
         */
        public static boolean isSupportedProviderType(VersionControlAdapter versionControlAdapter, String providerID) {
            String id = versionControlAdapter.getProviderId();
            if (id == null) {
                return false;
            }
            if (id.equals(providerID)) {
                return true;
            }

            RepositoryProviderType providerType = getProviderType(providerID);

            if (providerType != null) {
                return isSupportedProviderType(versionControlAdapter, providerType);
            }
            return false;
        }

        public static boolean isSupportedProviderType(VersionControlAdapter versionControlAdapter,
            RepositoryProviderType providerType) {
            String id = versionControlAdapter.getProviderId();
            if (id == null) {
                return false;
            }
            // The adapter's own id may itself be an alias, so its alias type's id is compared as a
            // second chance.
            if (id.equals(providerType.getID())) {
                return true;
            }

            RepositoryProviderType aliasType = TeamPlugin.getAliasType(id);

            if (aliasType != null) {
                if (aliasType.getID().equals(providerType.getID())) {
                    return true;
                }
            }

            return false;
        }

        public static VersionControlAdapter getAdapter(IResource resource, Iterable<?> resourceProviders) throws CoreException {
            // This returns the first adapter that claims the resource; unlike ProviderAdapter, a
            // CoreException from isVersioned propagates to the caller.
            for (Object provider : resourceProviders) {
                if (provider instanceof VersionControlAdapter) {
                    VersionControlAdapter adapter = (VersionControlAdapter) provider;
                    if (adapter.isVersioned(resource)) {
                        return adapter;
                    }
                }
            }
            return null;
        }
    }
}

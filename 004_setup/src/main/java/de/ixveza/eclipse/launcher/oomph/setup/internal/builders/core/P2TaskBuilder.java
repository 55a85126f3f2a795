/*
 * Builds a p2 install task that mirrors the running installation's own profile. Root installable
 * units become requirements limited to their major version, and the known metadata repositories
 * become task repositories, with a release or update repository added for recognised product
 * units. Disabled non-system repositories go into a second p2 task marked by an annotation, and
 * when that task exists both tasks are wrapped in one compound task. The result is cached in
 * static state shared by all instances and keyed by profile id and timestamp, so a later build
 * against an unchanged profile adds copies of the cached task instead of querying p2 again.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.core;

import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionAttribute;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionCategory;
import de.ixveza.eclipse.launcher.oomph.core.index.DescriptionElement;
import de.ixveza.eclipse.launcher.oomph.core.index.ProfilesIndexFactory;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.util.EclipseOptional;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.oomph.base.Annotation;
import org.eclipse.oomph.base.BaseFactory;
import org.eclipse.oomph.base.ModelElement;
import org.eclipse.oomph.p2.P2Factory;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.p2.core.Agent;
import org.eclipse.oomph.p2.core.P2Util;
import org.eclipse.oomph.setup.CompoundTask;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.setup.p2.P2Task;
import org.eclipse.oomph.setup.p2.SetupP2Factory;
import org.eclipse.oomph.util.StringUtil;

public class P2TaskBuilder extends BasicSetupTaskBuilder {
    public static class Factory extends BasicSetupTaskBuilder.BasicFactory {
        @Override
        public void collectBuilders(List<SetupTaskBuilder> children) {
            // Each call contributes one fresh builder, so builders collected from separate calls
            // share only the static cache.
            children.add(new P2TaskBuilder());
        }
    }

    /**
     * Guarded by its own monitor; it holds at most one task, an EMF copy of the last built result,
     * and is empty when the last build produced nothing.
     */
    private static final List<SetupTask> cachedP2Tasks = new ArrayList<SetupTask>();

    private static final String PROP_TYPE_PRODUCT = "org.eclipse.equinox.p2.type.product";

    /**
     * Null until a build has passed the profile check; it is written only under the cachedP2Tasks
     * lock.
     */
    private static String cachedProfileVersion = null;

    /**
     * Defaults to false; getRootIUs reads it to decide whether marked roots that other units
     * require are dropped.
     */
    private boolean minimalRequirements;

    public P2TaskBuilder() {
        setLabel("Installed Plug-Ins");
        setDescription("Creates a task to install the current software.");
    }


    @Override
    public int getWork() {
        return 50;
    }

    @Override
    public void build(final SetupTaskContainer container, List<SetupTaskBuilder> dependencies, IProgressMonitor monitor)
            throws Exception {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        final Agent agent = P2Util.getAgentManager().getCurrentAgent();
        IProfileRegistry profileRegistry = agent.getProfileRegistry();
        IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);

        // Without a self profile nothing is added and the cache stays untouched.
        if (profile == null) {
            return;
        }

        // Id plus timestamp changes whenever the profile is modified, so a cache hit means the
        // installed set is the same as in the last build.
        String profileVersion = profile.getProfileId() + "/" + Long.toString(profile.getTimestamp());
        synchronized (cachedP2Tasks) {
            if (cachedProfileVersion != null && profileVersion.equals(cachedProfileVersion)) {
                // Copies are added because EMF containment would move the cached objects into the
                // container, leaving the cache empty for the next build.
                Collection<SetupTask> copy = EcoreUtil.copyAll(cachedP2Tasks);
                container.getSetupTasks().addAll(copy);
                progress.setWorkRemaining(0);
                return;
            }
        }

        SetupTask task = null;
        P2Task p2Task = buildFromRootIUs(container, agent, profile, progress);

        if (p2Task != null) {
            task = p2Task;

            // Order matters: requirements are sorted before descriptions are created, and initTask
            // runs on the finished task.
            normalize(p2Task);
            createDescription(p2Task);
            initTask(p2Task);

            P2Task disabledRepositoriesTask = buildFromDisabledRepositories();

            if (disabledRepositoriesTask != null) {
                normalize(disabledRepositoriesTask);
                initTask(disabledRepositoriesTask);

                CompoundTask compoundTask = SetupFactory.eINSTANCE.createCompoundTask("P2");
                compoundTask.getSetupTasks().add(p2Task);
                compoundTask.getSetupTasks().add(disabledRepositoriesTask);

                task = compoundTask;
            }

            container.getSetupTasks().add(task);
        }

        // A null result is cached too, as an empty list, so an unchanged profile later adds
        // nothing without a rebuild; the cached copy stays separate from the object that was added
        // to the container.
        synchronized (cachedP2Tasks) {
            cachedProfileVersion = profileVersion;
            cachedP2Tasks.clear();

            if (task != null) {
                SetupTask copy = EcoreUtil.copy(task);
                cachedP2Tasks.add(copy);
            }
        }
    }


    private void createDescription(P2Task task) {
        // Only requirements that carry an installable unit attached by createRequirement get a
        // description element; other requirements are skipped.
        DescriptionCategory cat = getDescriptionCategory(task, "requirements", "Installed Software");
        for (final Requirement requirement : task.getRequirements()) {
            final AdapterWrapper<IInstallableUnit> adapter = AdapterWrapper.get(requirement, IInstallableUnit.class);
            if (adapter == null || adapter.getAdapter() == null) {
                continue;
            }
            final IInstallableUnit iu = adapter.getAdapter();
            createDescriptionElement(iu, requirement, cat);
        }
    }


    private P2Task buildFromRootIUs(SetupTaskContainer container, Agent agent, IProfile profile, IProgressMonitor monitor) {
        Set<IInstallableUnit> rootIUs = getRootIUs(profile, monitor);
        IMetadataRepositoryManager metadataRepositoryManager = agent.getMetadataRepositoryManager();
        Set<String> repositories = P2Util.getKnownRepositories(metadataRepositoryManager);

        // Null only when there are neither root units nor known repositories; with repositories
        // alone, a task holding only repositories is still built.
        if (rootIUs.isEmpty() && repositories.isEmpty()) {
            return null;
        }

        P2Task p2Task = SetupP2Factory.eINSTANCE.createP2Task();
        for (IInstallableUnit iu : rootIUs) {

            //dont install skills automatically
            if (iu.getId().contains("de.ixveza.platform.skill")) {
                continue;
            }

            Requirement requirement = createRequirement(iu);
            p2Task.getRequirements().add(requirement);

            Version version = iu.getVersion();
            // Only the first three segments are kept, so the qualifier is dropped; they must be
            // integers or the casts fail. For example, 4.7.3 with a qualifier gives the range
            // [4.7.3, 5.0.0), which allows any later minor version of the same major.
            Version minVersion = Version.createOSGi(//
                    (Integer) version.getSegment(0), //
                    (Integer) version.getSegment(1), //
                    (Integer) version.getSegment(2));
            Version maxVersion = Version.createOSGi(//
                    (Integer) version.getSegment(0) + 1, //
                    0, //
                    0);
            VersionRange versionRange = new VersionRange(minVersion, true, maxVersion, false);
            requirement.setVersionRange(versionRange);

            boolean isProduct = isProduct(iu);
            // Products become mandatory requirements, and all other root units become optional, so
            // failing to install them does not stop the task.
            requirement.setOptional(!isProduct);

            if (isProduct) {
                // This can add entries to the same set that the loop below turns into task
                // repositories, so product repositories end up in the task.
                addRequiredProductRepository(iu, versionRange, repositories);
            }
        }

        // Repositories are added in set order; normalize later sorts them by URL.
        for (String url : repositories) {
            Repository repository = P2Factory.eINSTANCE.createRepository(url);
            p2Task.getRepositories().add(repository);
        }

        return p2Task;
    }


    private Requirement createRequirement(IInstallableUnit iu) {
        Requirement requirement = P2Factory.eINSTANCE.createRequirement(iu.getId());
        // The unit is attached to the requirement so that createDescription can look it up later
        // without querying p2 again.
        AdapterWrapper.adapt(requirement, IInstallableUnit.class, iu);
        return requirement;
    }


    private void createDescriptionElement(final IInstallableUnit iu, final Requirement requirement,
            final DescriptionCategory cat) {
        EclipseOptional.run(new EclipseOptional() {
            @Override
            protected void safeRun() throws Exception {
                DescriptionElement desc = ProfilesIndexFactory.eINSTANCE.createDescriptionElement();

                DescriptionAttribute displayNameAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
                displayNameAttribute.setKey("displayName");
                // The display name may be null when the unit has no name property; the provider
                // attribute, by contrast, is added only when it is non-empty.
                displayNameAttribute.setValue(iu.getProperty(IInstallableUnit.PROP_NAME, null));
                desc.getAttributes().add(displayNameAttribute);

                DescriptionAttribute versionAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
                versionAttribute.setKey("version");
                versionAttribute.setValue(iu.getVersion().toString());
                desc.getAttributes().add(versionAttribute);

                String provider = iu.getProperty(IInstallableUnit.PROP_PROVIDER, null);
                if (!StringUtil.isEmpty(provider)) {
                    DescriptionAttribute providerAttribute = ProfilesIndexFactory.eINSTANCE.createDescriptionAttribute();
                    providerAttribute.setKey("provider");
                    providerAttribute.setValue(provider);
                    desc.getAttributes().add(providerAttribute);
                }

                // Links the element to its requirement, so each requirement has at most one
                // description in the category.
                desc.setDescribes(requirement);

                cat.getDescriptionElements().add(desc);
            }
        });
    }


    private void addRequiredProductRepository(IInstallableUnit iu, VersionRange versionRange, Set<String> repositories) {
        String id = iu.getId();

        // For platform and package ids, the minimum of the computed range picks the release
        // repository for that minor line; only 4.3 through 4.7 are recognised. For example, a
        // minimum of 4.6.2 falls in [4.6.0,4.7.0) and adds that release's repository, while 4.8.0
        // matches none and adds nothing.
        if (id.startsWith("org.eclipse") || id.startsWith("epp.package")) {
            VersionRange releaseVersionRange = new VersionRange("[4.7.0,4.8.0)");
            if (releaseVersionRange.isIncluded(versionRange.getMinimum())) {
                repositories.add("http://download.eclipse.org/releases/oxygen");
                return;
            }

            releaseVersionRange = new VersionRange("[4.6.0,4.7.0)");
            if (releaseVersionRange.isIncluded(versionRange.getMinimum())) {
                repositories.add("http://download.eclipse.org/releases/neon");
                return;
            }

            releaseVersionRange = new VersionRange("[4.5.0,4.6.0)");
            if (releaseVersionRange.isIncluded(versionRange.getMinimum())) {
                repositories.add("http://download.eclipse.org/releases/mars");
                return;
            }

            releaseVersionRange = new VersionRange("[4.4.0,4.5.0)");
            if (releaseVersionRange.isIncluded(versionRange.getMinimum())) {
                repositories.add("http://download.eclipse.org/releases/luna");
                return;
            }

            releaseVersionRange = new VersionRange("[4.3.0,4.4.0)");
            if (releaseVersionRange.isIncluded(versionRange.getMinimum())) {
                repositories.add("http://download.eclipse.org/releases/kepler");
                return;
            }
        }
        else {
            // Outside the platform prefixes, only one fixed product-id prefix maps to a fixed
            // update repository; all other products add none.
            if (id.startsWith("com.yattasolutions.umllab")) {
                repositories.add("http://updates.product.example");
                return;
            }
        }
    }


    private Set<IInstallableUnit> getRootIUs(IProfile profile, IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Set<IInstallableUnit> roots = new LinkedHashSet<IInstallableUnit>();

        if (profile != null) {
            // Progress is split 10/10/80: querying all units, scanning them for the root marker,
            // then walking requirements.
            SubMonitor loopProgress = progress.newChild(10);
            IQuery<IInstallableUnit> candidatesQuery = QueryUtil.createIUAnyQuery();
            Set<IInstallableUnit> candidates = profile.query(candidatesQuery, loopProgress).toSet();

            Set<IInstallableUnit> visitedIUs = new LinkedHashSet<IInstallableUnit>();

            int totalWork = candidates.size();
            loopProgress = SubMonitor.convert(progress.newChild(10), totalWork);
            for (IInstallableUnit iu : candidates) {
                // Marked roots are collected first, independent of the requirement walk below.
                String isRoot = profile.getInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root");
                if (isRoot != null && Boolean.parseBoolean(isRoot)) {
                    roots.add(iu);
                }

                loopProgress.worked(1);
            }

            loopProgress = SubMonitor.convert(progress.newChild(80), totalWork);
            int w = 0;
            for (IInstallableUnit iu : candidates) {
                // Top-level candidates are walked with recordVisit false, so a unit is marked
                // visited only when another unit reaches it through a greedy requirement.
                addRequirements(profile, iu, roots, visitedIUs, false, loopProgress.newChild(1));

                // Remaining work shrinks by whichever is larger: the candidates already handled or
                // the units already visited. For example, with 100 candidates, after the first one
                // w gives 99, and if its walk visited 40 units max gives 60, so the remaining work
                // becomes 60.
                int max = totalWork - visitedIUs.size();
                int min = totalWork - (++w);
                loopProgress.setWorkRemaining(Math.min(max, min));
            }

            // Units that no other unit requires are always roots. Units that another unit requires
            // stay roots only if they were marked and minimalRequirements is off.
            for (IInstallableUnit iu : candidates) {
                if (visitedIUs.contains(iu)) {
                    if (isMinimalRequirements()) {
                        roots.remove(iu);
                    }
                }
                else {
                    roots.add(iu);
                }
            }
        }
        else {
            progress.setWorkRemaining(0);
        }
        return roots;
    }


    private boolean isProduct(IInstallableUnit iu) {
        // A unit counts as a product if it has the product property, or if it is a group whose id
        // does not end in ".feature.group". For example, a plain feature group is not a product,
        // but a group with another id is.
        boolean product = Boolean.parseBoolean(iu.getProperty(PROP_TYPE_PRODUCT));

        if (!product) {
            boolean group = Boolean.parseBoolean(iu.getProperty("org.eclipse.equinox.p2.type.group"));
            if (group && !iu.getId().endsWith(".feature.group")) {
                product = true;
            }
        }

        return product;
    }


    private void addRequirements(IProfile profile, IInstallableUnit iu, Set<IInstallableUnit> roots,
            Set<IInstallableUnit> visitedIUs, boolean recordVisit, IProgressMonitor monitor) {
        // Already visited units are not walked again, which also ends cycles. A top-level
        // candidate is not recorded, though, so it can be walked again when another unit reaches
        // it.
        if (visitedIUs.contains(iu)) {
            return;
        }

        if (recordVisit) {
            visitedIUs.add(iu);
        }

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Collection<IRequirement> requirements = iu.getRequirements();
        if (requirements.size() > 0) {
            List<IExpression> requiredStatements = new ArrayList<IExpression>(requirements.size());
            // Only greedy requirements are followed; non-greedy ones do not pull units into the
            // walk.
            for (IRequirement requirement : requirements) {
                if (requirement.isGreedy()) {
                    requiredStatements.add(requirement.getMatches());
                }
            }

            IExpressionFactory factory = ExpressionUtil.getFactory();
            // All greedy requirement expressions are combined into one OR match, so the profile is
            // queried once per unit instead of once per requirement.
            IQuery<IInstallableUnit> requirementsQuery = QueryUtil.createMatchQuery(
                    factory.or(requiredStatements.toArray(new IExpression[requiredStatements.size()])), new Object[0]);

            Set<IInstallableUnit> requirementResult = profile.query(requirementsQuery, progress.newChild(25)).toSet();
            SubMonitor loopProgress = SubMonitor.convert(progress.newChild(75), requirementResult.size());
            for (IInstallableUnit reqIU : requirementResult) {
                addRequirements(profile, reqIU, roots, visitedIUs, true, loopProgress.newChild(1));
            }
        }

        // This closes any unused progress, including the branch taken for a unit that has no
        // requirements.
        progress.setWorkRemaining(0);
    }


    private P2Task buildFromDisabledRepositories() {
        Agent agent = P2Util.getAgentManager().getCurrentAgent();
        IMetadataRepositoryManager metadataRepositoryManager = agent.getMetadataRepositoryManager();
        // disabled, non-system repositories
        URI[] disabledRepositories = metadataRepositoryManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_DISABLED | IRepositoryManager.REPOSITORIES_NON_SYSTEM);

        // Null means no second task is built, and build then adds the main task on its own.
        if (disabledRepositories == null || disabledRepositories.length == 0) {
            return null;
        }

        P2Task disabledReposTask = SetupP2Factory.eINSTANCE.createP2Task();
        // This annotation is what generateTaskId checks, giving this task an id distinct from the
        // main task's.
        annotateDisabled(disabledReposTask);

        for (URI uri : disabledRepositories) {
            Repository repository = P2Factory.eINSTANCE.createRepository();
            repository.setURL(uri.toString());
            disabledReposTask.getRepositories().add(repository);
        }

        return disabledReposTask;
    }


    private void annotateDisabled(ModelElement element) {
        Annotation annotation = BaseFactory.eINSTANCE.createAnnotation();
        annotation.setSource("P2Info");
        annotation.getDetails().put("disabled", "true");
        element.getAnnotations().add(annotation);
    }


    private void normalize(P2Task p2Task) {
        EList<Requirement> requirements = p2Task.getRequirements();
        // Requirements are ordered by name, then by version range, with null ranges first, then by
        // minimum and then maximum. This makes the order independent of profile query order.
        ECollections.sort(requirements, new Comparator<Requirement>() {
            @Override
            public int compare(Requirement o1, Requirement o2) {
                if (o1 == o2) {
                    return 0;
                }

                int cmp = o1.getName().compareTo(o2.getName());
                if (cmp != 0) {
                    return cmp;
                }

                VersionRange vr1 = o1.getVersionRange();
                VersionRange vr2 = o2.getVersionRange();
                if (vr1 == null) {
                    if (vr2 != null) {
                        return -1;
                    }

                    return 0;
                }
                else if (vr2 == null) {
                    return 1;
                }

                cmp = compareVersions(vr1.getMinimum(), vr2.getMinimum());
                if (cmp != 0) {
                    return cmp;
                }

                cmp = compareVersions(vr1.getMaximum(), vr2.getMaximum());
                return cmp;
            }


            private int compareVersions(Version v1, Version v2) {
                // Nulls sort before any version, so the comparison stays consistent when only one
                // side is missing.
                if (v1 == null) {
                    if (v2 != null) {
                        return -1;
                    }

                    return 0;
                }
                else if (v2 == null) {
                    return 1;
                }

                return v1.compareTo(v2);
            }
        });

        EList<Repository> repositories = p2Task.getRepositories();
        // Repositories are ordered by URL, then by type, which makes their order independent of
        // set iteration.
        ECollections.sort(repositories, new Comparator<Repository>() {
            @Override
            public int compare(Repository o1, Repository o2) {
                int cmp = o1.getURL().compareTo(o2.getURL());
                if (cmp != 0) {
                    return cmp;
                }

                cmp = o1.getType().compareTo(o2.getType());
                return cmp;
            }
        });
    }


    /**
     * Read only during getRootIUs, so it must be set before build to have an effect.
     */
    public boolean isMinimalRequirements() {
        return minimalRequirements;
    }


    public void setMinimalRequirements(boolean minimalRequirements) {
        this.minimalRequirements = minimalRequirements;
    }

    @Override
    protected String generateTaskId(SetupTask task) {
        // Gives "p2.install" for an enabled task and "p2.install.disabled" for a disabled or
        // disabled-annotated one, so the two tasks get different ids.
        Annotation annotation = task.getAnnotation("P2Info");
        boolean disabled = task.isDisabled()
                || annotation != null && "true".equals(annotation.getDetails().get("disabled"));
        return "p2.install" + (disabled ? ".disabled" : "");
    }
}

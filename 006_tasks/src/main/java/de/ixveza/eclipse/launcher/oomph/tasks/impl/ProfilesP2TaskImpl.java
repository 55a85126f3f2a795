/*
 * Installs p2 requirements for a setup task, wrapping the inherited P2 task run with agent
 * selection, repository preloading, Oomph version narrowing and one retry. perform picks a p2
 * agent, optionally attaches an event-tracing listener, preloads the task's repositories and
 * rewrites every "org.eclipse.oomph." requirement before calling the inherited perform. If that
 * first attempt throws a CoreException, RetryContext turns off mirrors and offline mode and sets
 * the cache refresh to zero. The repository list and the cached Oomph range are then reset, and
 * the install is tried once more. The AutoCloseable helpers run in try-with-resources, so each
 * temporary change is undone in reverse order. A null resource is simply skipped there.
 */
package de.ixveza.eclipse.launcher.oomph.tasks.impl;

import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesP2Task;
import de.ixveza.eclipse.launcher.oomph.tasks.ProfilesTasksPackage;
import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.reflect.Field;
import de.ixveza.eclipse.launcher.oomph.util.reflect.InstanceField;
import de.ixveza.eclipse.launcher.oomph.util.reflect.InstanceMethod;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.repository.DownloadProgressEvent;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.SynchronousProvisioningListener;
import org.eclipse.equinox.internal.provisional.p2.repository.RepositoryEvent;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.oomph.p2.Repository;
import org.eclipse.oomph.p2.Requirement;
import org.eclipse.oomph.p2.core.Agent;
import org.eclipse.oomph.p2.core.AgentManager;
import org.eclipse.oomph.p2.core.BundlePool;
import org.eclipse.oomph.p2.core.P2Util;
import org.eclipse.oomph.p2.internal.core.AgentManagerImpl;
import org.eclipse.oomph.p2.internal.core.CacheUsageConfirmer;
import org.eclipse.oomph.p2.internal.core.CachingTransport;
import org.eclipse.oomph.p2.internal.core.DownloadArtifactEvent;
import org.eclipse.oomph.p2.internal.core.P2CorePlugin;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.internal.core.AbstractSetupTaskContext;
import org.eclipse.oomph.setup.internal.core.SetupCorePlugin;
import org.eclipse.oomph.setup.log.ProgressLogMonitor;
import org.eclipse.oomph.setup.p2.impl.P2TaskImpl;
import org.eclipse.oomph.util.OfflineMode;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ProfilesP2TaskImpl extends P2TaskImpl implements ProfilesP2Task {

  private static final String CLIENT_BUNDLE_ID = "de.ixveza.eclipse.launcher.client";
  private static final String CLIENT_FEATURE_ID = "de.ixveza.eclipse.launcher.client.feature.group";
  /**
   * Name prefix used both to pick which task requirements get narrowed and which client bundle
   * dependencies feed the restriction range.
   */
  private static final String OOMPH_ENABLEMENT_IU_PREFIX = "org.eclipse.oomph.";
  /**
   * Assigned at the start of every perform; the instance methods that trace or check debug options
   * rely on it being set first.
   */
  private DebugHelper.Dynamic debug;
  /**
   * Cached result of getOomphVersionRange; it stays set across calls until
   * retryPreloadingRepositories clears it so the retry recomputes it against the reloaded
   * repositories.
   */
  private VersionRange oomphVersionRange;

  /**
   * Writes each provisioning event to a debug trace, choosing the option path by event class:
   * download, download progress, repository or any other event.
   */
  private static final class DebugTracingListener implements SynchronousProvisioningListener {

    private final DebugHelper.Dynamic debug;

    public DebugTracingListener(final DebugHelper.Dynamic debug) {
      this.debug = debug;
    }

    @Override
    public void notify(final EventObject event) {
      if (event instanceof DownloadArtifactEvent) {
        final DownloadArtifactEvent downloadEvent = (DownloadArtifactEvent)event;
        final Object source = downloadEvent.getSource();
        final URI artifactURI = downloadEvent.getArtifactURI();
        final boolean completed = downloadEvent.isCompleted();
        this.debug.trace("/trace/p2/events/download", "Download event: {source={0}, uri={1}, completed={2}}", source, artifactURI, completed);
      } else if (event instanceof DownloadProgressEvent) {
        final DownloadProgressEvent downloadEvent = (DownloadProgressEvent)event;
        final Object source = downloadEvent.getSource();
        this.debug.trace("/trace/p2/events/downloadProgress", "Download progress: {source={0}, progress={1}}", source, downloadEvent);
      } else if (event instanceof RepositoryEvent) {
        final RepositoryEvent repoEvent = (RepositoryEvent)event;
        final Object source = repoEvent.getSource();
        final URI repositoryLocation = repoEvent.getRepositoryLocation();
        final int repositoryType = repoEvent.getRepositoryType();
        final boolean repositoryEnabled = repoEvent.isRepositoryEnabled();
        final int kind = repoEvent.getKind();
        this.debug.trace("/trace/p2/events/repository", "Repository event: {source={0}, repository={1}/{2}, enabled={3}, event={4}}", source, repositoryLocation, repositoryType,
            repositoryEnabled, kind);
      } else {
        final Object source = event.getSource();
        final String eventType = event.getClass().getName();
        final String eventString = event.toString();
        this.debug.trace("/trace/p2/events/other", "Provisioning event: {source={0}, type={1}, event={2}}", source, eventType, eventString);
      }
    }

  }

  /**
   * Owns the agent for the duration of perform; when cleanupAgentLocation is still true at close,
   * the agent is deleted from its manager.
   */
  private static class AgentContext implements AutoCloseable {
    private final Agent agent;
    private boolean cleanupAgentLocation;

    public AgentContext(final Agent agent, final boolean cleanupAgentLocation) {
      this.agent = agent;
      this.cleanupAgentLocation = cleanupAgentLocation;
    }

    public Agent getAgent() {
      return this.agent;
    }

    public void setCleanupAgentLocation(final boolean cleanupAgentLocation) {
      this.cleanupAgentLocation = cleanupAgentLocation;
    }

    @Override
    public void close() throws Exception {
      // The flag is true only for an agent that createAgentContextForProductLocation newly added,
      // and perform clears it after a successful install, so only a failed run removes that agent.
      if (this.cleanupAgentLocation && this.agent != null) {
        ((AgentManagerImpl)this.agent.getAgentManager()).deleteAgent(this.agent);
      }
    }

  }

  /**
   * Detaches the tracing listener from the event bus when closed; since it is opened after the
   * AgentContext, it is closed first, before any agent deletion.
   */
  private static class DebugTracingContext implements AutoCloseable {
    private final ProvisioningListener provisioningListener;
    private final IProvisioningEventBus eventBus;

    public DebugTracingContext(final IProvisioningEventBus eventBus, final ProvisioningListener provisioningListener) {
      this.eventBus = eventBus;
      this.provisioningListener = provisioningListener;
    }

    @Override
    public void close() throws Exception {
      this.eventBus.removeListener(this.provisioningListener);
    }

  }

  /**
   * Switches the environment into a state for one more download attempt and records the old values
   * so close can put them back.
   */
  private static class RetryContext implements AutoCloseable {
    final SetupTaskContext context;
    final Agent agent;
    boolean oldOfflineMode;
    boolean oldMirrors;
    boolean changedMirrors = false;
    long oldRefresh = -1;
    boolean canRetry = false;

    RetryContext(final SetupTaskContext context, final Agent agent) {
      this.oldOfflineMode = context.isOffline();
      this.oldMirrors = context.isMirrors();
      this.context = context;
      this.agent = agent;

      // canRetry is false only when there is nothing to change: mirrors were not switched off, no
      // agent exists and offline mode was already off.
      this.canRetry = init();
    }

    private boolean init() {
      // Mirrors can only be switched off through AbstractSetupTaskContext; any other context type
      // leaves mirrors as they are.
      if (this.oldMirrors && this.context instanceof AbstractSetupTaskContext) {
        ((AbstractSetupTaskContext)this.context).setMirrors(false);
        this.changedMirrors = true;
      } else {
        // Reached when mirrors were not changed; with no agent there is no cache to refresh, so
        // unless offline mode can be lifted the retry would repeat the same conditions.
        if (this.agent == null && !this.oldOfflineMode) {
          return false;
        }
      }

      if (this.agent != null) {
        // A refresh interval of 0 makes the caching transport reconsider cached content; the old
        // value is kept for close, or -1 if it could not be read.
        this.oldRefresh = setOfflineCacheRefresh(this.agent, 0L);
      }

      if (this.oldOfflineMode) {
        OfflineMode.setEnabled(false);
      }

      return true;
    }

    public boolean canRetry() {
      return this.canRetry;
    }

    /**
     * Also runs when init returned false; in that case oldRefresh is -1, oldOfflineMode is false
     * and changedMirrors is false, so nothing is restored.
     */
    @Override
    public void close() throws Exception {
      if (this.agent != null && this.oldRefresh != -1) {
        setOfflineCacheRefresh(this.agent, this.oldRefresh);
      }

      if (this.oldOfflineMode) {
        OfflineMode.setEnabled(true);
      }
      if (this.changedMirrors) {
        ((AbstractSetupTaskContext)this.context).setMirrors(this.oldMirrors);
      }
    }

  }

  protected ProfilesP2TaskImpl() {
    super();
  }

  @Override
  protected EClass eStaticClass() {
    return ProfilesTasksPackage.Literals.PROFILES_P2_TASK;
  }

  @Override
  public Object getOverrideToken() {
    // When merging is allowed, the token is the P2TaskImpl class, so this task is keyed together
    // with any task using that same token; with merging disabled the inherited token is used.
    if (isMergeDisabled()) {
      return super.getOverrideToken();
    }
    return P2TaskImpl.class;
  }

  @Override
  public void perform(final SetupTaskContext context) throws Exception {
    final long start = System.currentTimeMillis();
    final IProgressMonitor monitor = new ProgressLogMonitor(context);
    final LogHelper.ContextLogStatusHandler log = LogHelper.create(this).contextLog(context);

    this.debug = ProfilesTasksPlugin.INSTANCE.debug();
    // True only when this call switched CachingTransport debugging from false to true, so the
    // finally block turns it back off and never touches a value set elsewhere.
    final boolean disableOomphCacheTrace = initCachingTransportDebugTracing();

    // Snapshot taken before preloading and the first attempt, so a retry can restore the
    // repository list to exactly these entries.
    final List<Repository> originalRepositories = new ArrayList<>(getRepositories());

    // Runs before any narrowing, so every requirement whose range ends at an exclusive MAX_VERSION
    // is already in the inclusive form when intersections are computed.
    fixMaxVersionBounds(getRequirements());

    try {
      try (AgentContext agentContext = createAgentContext(context);
          DebugTracingContext tracingContext = addDebugTraceListener(agentContext);) {
        try {
          // With no agent this returns null and try-with-resources skips closing it; the install
          // then runs without preloaded repositories.
          try (RepositoryPreloader preloader = preloadRepositories(context, agentContext.getAgent(), false, monitor);) {
            applyOomphVersionRange(agentContext.getAgent());

            final long beforeSuper = System.currentTimeMillis();
            monitor.subTask("Resolving Download");
            super.perform(context);
            final long afterSuper = System.currentTimeMillis();

            logTiming(context, beforeSuper, afterSuper, "Installation");
            // Keeps a newly created agent only after the install succeeded; on failure it stays
            // marked and AgentContext.close deletes it.
            agentContext.setCleanupAgentLocation(false);
          }
        } catch (final CoreException ex) {
          // Catches CoreExceptions from both preloading and the inherited install; an exception
          // thrown during the retry is not caught here and propagates.
          log.warning("Failed to perform install - clearing cache and retrying", ex);
          try (RetryContext retry = new RetryContext(context, agentContext.getAgent());) {
            try (RepositoryPreloader retryPreloader = retryPreloadingRepositories(retry, originalRepositories, monitor);) {
              if (retry.canRetry()) {
                retryPerform(context, agentContext);
              } else {
                // Rethrows the first failure unchanged when RetryContext found nothing to change,
                // so the caller sees the original cause.
                throw ex;
              }
            }

          }
        }
      }
    } finally {
      // Runs whether perform succeeds or fails, and the total time is always logged.
      if (disableOomphCacheTrace) {
        setCachingTransportDebug(false);
      }

      final long end = System.currentTimeMillis();
      logTiming(context, start, end, "Performing P2 task");
    }
  }

  private void retryPerform(final SetupTaskContext context, final AgentContext agentContext) throws Exception {
    applyOomphVersionRange(agentContext.getAgent());
    final long beforeSuper = System.currentTimeMillis();
    super.perform(context);
    final long afterSuper = System.currentTimeMillis();

    logTiming(context, beforeSuper, afterSuper, "Retry: Installation");
    agentContext.setCleanupAgentLocation(false);
  }

  private RepositoryPreloader retryPreloadingRepositories(final RetryContext retry, final List<Repository> originalRepositories, final IProgressMonitor monitor)
      throws CoreException {
    // Without an agent or a permitted retry, nothing is reloaded; perform still calls retryPerform
    // if retry is permitted, just without preloading.
    if (retry == null || retry.agent == null || !retry.canRetry()) {
      return null;
    }

    final Agent agent = retry.agent;

    // reset
    this.oomphVersionRange = null;
    // Clearing before adding back keeps entries added during the first attempt out of the retry.
    getRepositories().clear();
    getRepositories().addAll(originalRepositories);

    return preloadRepositories(retry.context, agent, true, monitor);
  }

  private boolean initCachingTransportDebugTracing() {
    boolean disableOomphCacheTrace = false;
    if (this.debug.isDebug("/trace/p2/oomphCache")) {
      final Boolean oldValue = setCachingTransportDebug(true);
      // A null result, meaning the field could not be read, also yields false, so no reset is
      // attempted later.
      disableOomphCacheTrace = Boolean.FALSE.equals(oldValue);
    }
    return disableOomphCacheTrace;
  }

  private static AgentContext createAgentContext(final SetupTaskContext context) {
    AgentContext result = null;
    try {
      // Only a bootstrap run selects or creates an agent here; every other trigger reuses the
      // current agent and never deletes it.
      if (context.getTrigger() == Trigger.BOOTSTRAP) {
        final String bundlePoolLocation = (String)context.get("oomph.p2.pool");
        final AgentManager agentManager = P2Util.getAgentManager();
        if (bundlePoolLocation != null) {
          result = createAgentContextFromBundlePoolLocation(bundlePoolLocation, agentManager);
        } else {
          result = createAgentContextForProductLocation(context, agentManager);
        }
      } else {

        result = new AgentContext(P2Util.getAgentManager().getCurrentAgent(), false);
      }
    } catch (final Exception ex) {
      // Any failure while finding an agent falls back to a null agent, which disables preloading,
      // event tracing, cache refresh changes and the client-bundle restriction.
      LogHelper.create(ProfilesP2TaskImpl.class).log().warning("Failed to acquire P2 agent for repository preloading. Proceeding without it.", ex);
      result = new AgentContext(null, false);
    }
    return result;
  }

  private static AgentContext createAgentContextForProductLocation(final SetupTaskContext context, final AgentManager agentManager) {
    boolean cleanupAgentLocation = false;
    // The agent lives in a "p2" folder inside the product location, and the bundle pool is
    // registered at the product location itself, the agent folder's parent.
    final File agentLocation = new File(context.getProductLocation(), "p2");
    Agent agent = agentManager.getAgent(agentLocation);
    BundlePool bundlePool;
    if (agent == null) {
      // Only an agent created here is marked for cleanup; an existing agent is never deleted by
      // this task.
      cleanupAgentLocation = true;
      agent = agentManager.addAgent(agentLocation);
      bundlePool = agent.addBundlePool(agentLocation.getParentFile());
    } else {

      bundlePool = agent.getBundlePool(agentLocation.getParentFile());
    }

    if (bundlePool != null) {
      // Stored under the same "oomph.p2.pool" key that createAgentContext reads, so later lookups
      // from this context take the bundle pool path.
      context.put("oomph.p2.pool", bundlePool.getLocation().getAbsolutePath());
    }
    return new AgentContext(agent, cleanupAgentLocation);
  }

  private static AgentContext createAgentContextFromBundlePoolLocation(final String bundlePoolLocation, final AgentManager agentManager) {
    final BundlePool bundlePool = agentManager.getBundlePool(new File(bundlePoolLocation));
    // An unknown pool location yields a null agent rather than an error, and such an agent is
    // never marked for deletion.
    final Agent agent = bundlePool == null ? null : bundlePool.getAgent();

    return new AgentContext(agent, false);
  }

  private DebugTracingContext addDebugTraceListener(final AgentContext agentContext) {
    // Attaches only when the agent exists and "/trace/p2/events" is enabled; otherwise null is
    // returned and there is nothing to detach.
    if (agentContext.getAgent() != null && this.debug.isDebug("/trace/p2/events")) {
      final IProvisioningAgent provisioningAgent = agentContext.getAgent().getProvisioningAgent();
      final IProvisioningEventBus eventBus = (IProvisioningEventBus)provisioningAgent.getService(IProvisioningEventBus.SERVICE_NAME);
      if (eventBus != null) {
        final ProvisioningListener provisioningListener = new DebugTracingListener(this.debug);
        eventBus.addListener(provisioningListener);
        return new DebugTracingContext(eventBus, provisioningListener);
      }
    }
    return null;
  }

  private Boolean setCachingTransportDebug(final boolean debug) {
    try {
      // Reads and writes CachingTransport's static DEBUG field by reflection; the returned value
      // is the previous one, or null if access failed.
      final InstanceField<CachingTransport, Boolean> field = Field.Factory.create(CachingTransport.class, "DEBUG", Boolean.class).bindStatic();

      final Object oldValue = field.get();
      // Skips the write when the field already holds the requested value.
      if (!Boolean.valueOf(debug).equals(oldValue)) {
        field.set(debug);
      }

      return (Boolean)oldValue;
    } catch (final Exception ex) {
      LogHelper.create(this).log().warning("Failed to set CachingTransport debug state to {0}", debug, ex);
    }

    return null;
  }

  private static void logTiming(final SetupTaskContext context, final long start, final long end, final String description, final Object... args) {
    final long duration = end - start;
    // The conversion truncates, so 2999 ms is reported as 2 seconds and any run under one second
    // as 0.
    final long seconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
    // The description is itself a MessageFormat pattern: "Preloading {0} repositories" with 3
    // gives "Preloading 3 repositories took N seconds".
    final String formattedDescription = MessageFormat.format(description, args);
    final String finalMessage = MessageFormat.format("{0} took {1} seconds", formattedDescription, seconds);

    LogHelper.create(ProfilesP2TaskImpl.class).contextLog(context).info(finalMessage);
    // The same message also goes to standard output, in addition to the context log and the
    // performance trace.
    System.out.println(finalMessage);

    final DebugHelper.Dynamic debug = ProfilesTasksPlugin.INSTANCE.debug();
    debug.trace("/trace/p2/performance", finalMessage);
    debug.trace("/trace/p2/performance", "{0} start: {1}", formattedDescription, start);
    debug.trace("/trace/p2/performance", "{0} end: {1}", formattedDescription, end);
  }

  private void applyOomphVersionRange(final Agent agent) {
    try {
      // May be the cached range from an earlier call in the same attempt.
      final VersionRange oomphVersionRange = getOomphVersionRange(agent);
      final EList<Requirement> requirements = getRequirements();
      for (final Requirement requirement : requirements) {
        if (requirement.getName().startsWith(OOMPH_ENABLEMENT_IU_PREFIX)) {
          applyOomphVersionRange(requirement, oomphVersionRange);
        }
      }
    } catch (final Exception ex) {
      LogHelper.create(this).log().error("Failed to apply Oomph version constraint", ex);
    }
  }

  private static void applyOomphVersionRange(final Requirement requirement, final VersionRange oomphVersionRange) {
    final VersionRange versionRange = requirement.getVersionRange();
    // A missing range and VersionRange.emptyRange are handled alike: the requirement simply takes
    // the whole Oomph range.
    if (versionRange == null || VersionRange.emptyRange.equals(versionRange)) {
      requirement.setVersionRange(oomphVersionRange);
      return;
    }

    VersionRange intersection = versionRange.intersect(oomphVersionRange);
    // Disjoint ranges: [1.10.0,1.11.0) against [1.20.0,MAX] lies below, so the requirement is
    // replaced; [1.30.0,2.0.0) against [1.20.0,1.25.0) lies above and is left as it is.
    if (intersection == null) {
      // does the defined version imply we need a newer version?
      if (versionRange.getMinimum().compareTo(oomphVersionRange.getMinimum()) < 0) {
        // force oomphVersionRange as requirement...
        requirement.setVersionRange(oomphVersionRange);
      }
      return;
    }

    // The intersection can end at an exclusive MAX_VERSION, so it is normalized like the ranges
    // fixMaxVersionBounds handled.
    intersection = fixMaxVersionBound(intersection);

    requirement.setVersionRange(intersection);
  }

  private VersionRange getOomphVersionRange(final Agent agent) {
    if (this.oomphVersionRange != null) {
      return this.oomphVersionRange;
    }

    final Version minVersion = getRunningSetupCoreBundleVersion();
    // Starts as an unbounded range from the running setup core version; for core 1.25.3 that is
    // [1.25.3, MAX].
    VersionRange versionRange = new VersionRange(minVersion, true, Version.MAX_VERSION, true);

    final VersionRange restrictionRange = calculateClientOomphDependencyRange(agent);
    if (restrictionRange != null) {
      final VersionRange intersection = versionRange.intersect(restrictionRange);
      // A disjoint restriction is ignored, so the minimum from the running core always wins;
      // [1.25.3,MAX] with [1.20.0,2.0.0) becomes [1.25.3,2.0.0).
      if (intersection != null) {
        versionRange = intersection;
      }
    }

    versionRange = fixMaxVersionBound(versionRange);

    // Cached until retryPreloadingRepositories resets it, so both applyOomphVersionRange calls in
    // one attempt see the same range.
    this.oomphVersionRange = versionRange;
    return this.oomphVersionRange;
  }

  private VersionRange calculateClientOomphDependencyRange(final Agent agent) {
    if (agent != null) {
      final IInstallableUnit clientBundle = findClientBundleToInstall(agent);

      if (clientBundle != null) {
        return calculateClientOomphDependencyRange(clientBundle);
      }
    }
    return null;
  }

  private static VersionRange calculateClientOomphDependencyRange(final IInstallableUnit clientBundle) {
    final Collection<IRequirement> clientRequirements = clientBundle.getRequirements();
    VersionRange restrictionRange = null;
    // iterate over client's dependencies
    for (final IRequirement requirement : clientRequirements) {
      if (!(requirement instanceof IRequiredCapability)) {
        continue;
      }

      final IRequiredCapability capability = (IRequiredCapability)requirement;
      // Only bundle dependencies in the osgi.bundle namespace on names with the Oomph prefix
      // count; package imports and other namespaces are ignored.
      if ("osgi.bundle".equals(capability.getNamespace()) && capability.getName().startsWith(OOMPH_ENABLEMENT_IU_PREFIX)) {
        final VersionRange range = capability.getRange();
        if (range != null && !VersionRange.emptyRange.equals(range)) {
          // Combines all matching ranges into one range covering them, so the restriction allows
          // whatever any single dependency allows.
          restrictionRange = relax(restrictionRange, range);
        }
      }
    }

    return restrictionRange;
  }

  private static Version getRunningSetupCoreBundleVersion() {
    final Bundle setupCoreBundle = FrameworkUtil.getBundle(SetupCorePlugin.class);
    // use major.minor.micro of the running setup core as the minimum version
    final org.osgi.framework.Version setupCoreVersion = setupCoreBundle.getVersion();
    // The qualifier segment is dropped, so the running build and later builds of the same micro
    // version all fall inside the range.
    final Version minVersion = Version.createOSGi(setupCoreVersion.getMajor(), setupCoreVersion.getMinor(), setupCoreVersion.getMicro());
    return minVersion;
  }

  private IInstallableUnit findClientBundleToInstall(final Agent agent) {
    IInstallableUnit clientBundle = null;
    VersionRange clientVersionRange = null;

    final EList<Requirement> requirements = getRequirements();
    for (final Requirement requirement : requirements) {
      // Takes the range of the first requirement for the client feature; with no such requirement
      // the range stays null.
      if (CLIENT_FEATURE_ID.equals(requirement.getName())) {
        clientVersionRange = requirement.getVersionRange();
        break;
      }
    }

    IQuery<IInstallableUnit> clientBundleQuery = QueryUtil.createIUQuery(CLIENT_BUNDLE_ID, clientVersionRange);
    // Wraps the query so that only the highest matching version of the client bundle is returned.
    clientBundleQuery = QueryUtil.createLatestQuery(clientBundleQuery);

    // Queries every repository known to the agent's metadata manager, which after preloading
    // includes the task's repositories.
    final IQueryResult<IInstallableUnit> clientResult = agent.getMetadataRepositoryManager().query(clientBundleQuery, new NullProgressMonitor());
    if (!clientResult.isEmpty()) {
      clientBundle = clientResult.iterator().next();
    }

    return clientBundle;
  }

  private static void fixMaxVersionBounds(final EList<Requirement> requirements) {
    for (final Requirement requirement : requirements) {
      VersionRange versionRange = requirement.getVersionRange();
      // A null range is left as it is.
      if (versionRange != null) {
        versionRange = fixMaxVersionBound(versionRange);
        requirement.setVersionRange(versionRange);
      }
    }
  }

  public static VersionRange fixMaxVersionBound(final VersionRange versionRange) {
    // Only a maximum equal to MAX_VERSION and excluded is changed: [1.0.0, MAX) becomes [1.0.0,
    // MAX]; every other range is returned as it came in.
    if (!versionRange.getIncludeMaximum() && Version.MAX_VERSION.equals(versionRange.getMaximum())) {
      return new VersionRange(versionRange.getMinimum(), versionRange.getIncludeMinimum(), Version.MAX_VERSION, true);
    }
    return versionRange;
  }

  /**
   * Widens range1 toward range2: a lower minimum is taken, and an equal bound becomes inclusive if
   * either side includes it; [1.20,1.30] with [1.10,2.0) gives [1.10,2.0).
   */
  private static VersionRange relax(final VersionRange range1, final VersionRange range2) {
    if (range1 == null) {
      return range2;
    }

    if (range2 == null) {
      return range1;
    }

    if (range1.equals(range2)) {
      return range1;
    }

    final Version range2Min = range2.getMinimum();
    final boolean range2IncludeMin = range2.getIncludeMinimum();
    final Version range2Max = range2.getMaximum();
    final boolean range2IncludeMax = range2.getIncludeMaximum();
    Version targetRangeMin = range1.getMinimum();
    boolean targetRangeIncludeMin = range1.getIncludeMinimum();
    Version targetRangeMax = range1.getMaximum();
    boolean targetRangeIncludeMax = range1.getIncludeMaximum();

    boolean changed = false;
    final int compareMin = targetRangeMin.compareTo(range2Min);
    if (compareMin > 0) {
      targetRangeMin = range2Min;
      targetRangeIncludeMin = range2IncludeMin;
      changed = true;
    } else if (compareMin == 0 && !targetRangeIncludeMin && range2IncludeMin) {
      targetRangeIncludeMin = true;
      changed = true;
    }

    final int compareMax = targetRangeMax.compareTo(range2Max);
    // A maximum of MAX_VERSION is never adopted, so an unbounded dependency does not lift the
    // upper bound: [1.20,1.30] with [1.0,MAX] gives [1.0,1.30].
    if (compareMax < 0 && !Version.MAX_VERSION.equals(range2Max)) {
      targetRangeMax = range2Max;
      targetRangeIncludeMax = range2IncludeMax;
      changed = true;
    } else if (compareMax == 0 && !targetRangeIncludeMax && range2IncludeMax) {
      targetRangeIncludeMax = true;
      changed = true;
    }

    if (changed) {
      return new VersionRange(targetRangeMin, targetRangeIncludeMin, targetRangeMax, targetRangeIncludeMax);
    }

    return range1;
  }

  private static long setOfflineCacheRefresh(final Agent agent, final long timeout) {
    final IProvisioningAgent provisioningAgent = agent.getProvisioningAgent();
    // -1 means there was no value to change; RetryContext treats it as nothing to restore.
    if (provisioningAgent == null) {
      return -1L;
    }

    final Object transportService = provisioningAgent.getService(Transport.SERVICE_NAME);
    // The refresh interval exists only on the caching transport; any other transport leaves
    // caching untouched.
    if (!(transportService instanceof CachingTransport)) {
      return -1L;
    }

    final CachingTransport cachingTransport = (CachingTransport)transportService;
    try {
      // Both methods are looked up and called by reflection; a failure is logged at debug level
      // and yields -1.
      final InstanceMethod<?, Long> getRefreshInterval = InstanceMethod.Factory.create(cachingTransport, "getRefreshInterval", long.class);
      final InstanceMethod<?, Void> setRefreshInterval = InstanceMethod.Factory.create(cachingTransport, "setRefreshInterval", void.class, long.class);

      final long oldRefreshInterval = getRefreshInterval.invoke();
      setRefreshInterval.invoke(timeout);
      return oldRefreshInterval;
    } catch (final Exception ex) {
      LogHelper.create(ProfilesP2TaskImpl.class).log().debug("Failed to set offline cache refresh interval to {0}", timeout, ex);
    }
    return -1L;
  }

  private RepositoryPreloader preloadRepositories(final SetupTaskContext context, final Agent agent, final boolean reload, final IProgressMonitor monitor) throws CoreException {
    if (agent == null) {
      return null;
    }

    // The context's CacheUsageConfirmer replaces the agent's own only for the preload, and the
    // finally block puts the previous one back.
    final CacheUsageConfirmer cacheUsageConfirmer = (CacheUsageConfirmer)context.get(CacheUsageConfirmer.class);
    final IProvisioningAgent provisioningAgent = agent.getProvisioningAgent();

    CacheUsageConfirmer oldCacheUsageConfirmer = null;
    if (cacheUsageConfirmer != null) {
      oldCacheUsageConfirmer = (CacheUsageConfirmer)provisioningAgent.getService(CacheUsageConfirmer.SERVICE_NAME);
      provisioningAgent.registerService(CacheUsageConfirmer.SERVICE_NAME, cacheUsageConfirmer);
    }

    final RepositoryPreloader preloader = new RepositoryPreloader(agent, reload, getRepositories());
    final long before = System.currentTimeMillis();
    try {
      IStatus repositoriesStatus = preloadRepositories(preloader, monitor);
      // A cancel that did not come from the context, such as an interrupted preload, is turned
      // into OK so the install still goes ahead.
      if (repositoriesStatus.getSeverity() == IStatus.CANCEL && !context.isCanceled()) {
        repositoriesStatus = Status.OK_STATUS;
      }
      P2CorePlugin.INSTANCE.coreException(repositoriesStatus);
    } catch (CoreException | RuntimeException ex) {
      // The caller never receives a preloader that failed here, so it is closed before the
      // exception is rethrown.
      preloader.close();
      throw ex;
    } finally {
      final long after = System.currentTimeMillis();
      // Runs on failure too, reporting how many repositories loaded before the preload stopped.
      logTiming(context, before, after, "Preloading {0} repositories", preloader.getLoadedRepositories().size());

      if (cacheUsageConfirmer != null) {
        provisioningAgent.unregisterService(CacheUsageConfirmer.SERVICE_NAME, cacheUsageConfirmer);
        if (oldCacheUsageConfirmer != null) {
          // Re-registration only happens when an earlier confirmer existed; otherwise the service
          // stays unregistered.
          provisioningAgent.registerService(CacheUsageConfirmer.SERVICE_NAME, oldCacheUsageConfirmer);
        }
      }
    }

    return preloader;
  }

  private IStatus preloadRepositories(final RepositoryPreloader preloader, final IProgressMonitor monitor) throws CoreException {
    try {
      preloader.begin(monitor);
    } catch (final InterruptedException e) {
      return Status.CANCEL_STATUS;
    }

    MultiStatus returnStatus = preloader.getResultStatus();
    // With an empty repository list, each child status is recreated as an ERROR; adding them lifts
    // the new MultiStatus to ERROR, while with no children it stays OK.
    if (returnStatus.getSeverity() < IStatus.ERROR && this.repositories.isEmpty()) {
      final IStatus[] children = returnStatus.getChildren();

      // Report every child status as an error.
      returnStatus = new MultiStatus(returnStatus.getPlugin(), 0, returnStatus.getMessage(), null);
      for (IStatus status : children) {
        status = new Status(IStatus.ERROR, status.getPlugin(), status.getMessage(), status.getException());
        returnStatus.add(status);
      }
    }

    return returnStatus;
  }
}

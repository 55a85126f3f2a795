/*
 * Turns the workspace's active PDE target platform into one target definition setup task. The
 * static initializer resolves two PDE methods reflectively and gathers any lookup problems into a
 * single logged status; Factory enables the builder only when the PDE core bundle is resolved and
 * the stream accessor was found. build borrows the target platform service and returns the service
 * in a finally block. It skips empty or default targets. A target whose file is provided by a
 * version-controlled dependency is referenced by handle with that dependency's task as
 * predecessor; any other target is embedded as XML.
 */
package de.ixveza.eclipse.launcher.oomph.setup.internal.builders.pde;

import de.ixveza.eclipse.launcher.oomph.setup.builders.core.BasicSetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.SetupTaskBuilder;
import de.ixveza.eclipse.launcher.oomph.setup.builders.core.VersionControlAdapter;
import de.ixveza.eclipse.launcher.oomph.setup.internal.builders.SetupBuildersPlugin;
import de.ixveza.eclipse.launcher.oomph.tasks.impl.ProfilesTasksPlugin;
import de.ixveza.eclipse.launcher.oomph.util.ActivationUtil;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.SetupTaskContainer;
import org.eclipse.oomph.util.ReflectUtil;
import org.eclipse.oomph.util.ServiceUtil;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.internal.core.target.AbstractTargetHandle;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class TargetPlatformTaskBuilder extends BasicSetupTaskBuilder {
  /**
   * Mementos starting with this prefix are replaced by "local:" plus the definition name.
   */
  private static final String LOCAL_HANDLE_SCHEME = "local:";

  /**
   * The rest of such a memento is a workspace path, e.g. "resource:/proj/my.target" gives
   * /proj/my.target.
   */
  private static final String WORKSPACE_HANDLE_SCHEME = "resource:";

  /**
   * Null when lookup failed; build then falls back to getWorkspaceTargetHandle.
   */
  private static final Method GET_WORKSPACE_TARGET_DEFINITION_METHOD;

  /**
   * Null when lookup failed; check then reports false and the builder stays disabled.
   */
  private static final Method GET_INPUT_STREAM_METHOD;

  static {
    final LogHelper log = LogHelper.create(TargetPlatformTaskBuilder.class);
    // Every lookup problem below becomes a child of this status, which is logged once at the end.
    final MultiStatus status = log.create().multiStatus(//
        "Initialization of TargetPlatformTaskBuilder encountered some problems - target platform detection features might be disabled");

    Class<ITargetPlatformService> targetPlatformServiceClass = null;
    Method getWorkspaceTargetDefinition = null;
    try {

      targetPlatformServiceClass = ITargetPlatformService.class;

      try {
        getWorkspaceTargetDefinition = targetPlatformServiceClass.getMethod("getWorkspaceTargetDefinition");
      } catch (final Exception ex) {
        MultiStatus error = log.create().multiStatus("Unable to access workspace target definitions");

        try {
          IStatus child = log.create().warning("ITargetPlatformService.getWorkspaceTargetDefinition does not exist", ex);
          error.add(child);

          // Bundle name and version are added to show which PDE lacks the method; the inner catch
          // keeps the main error even if gathering these details fails.
          final Bundle bundle = FrameworkUtil.getBundle(targetPlatformServiceClass);
          child = log.create().info("Bundle version is {0} {1}", bundle.getSymbolicName(), bundle.getVersion());
          error.add(child);
        } catch (final Exception e) {
          final IStatus child = log.create().error("Unable to generate error details", e);
          error.add(child);
        }

        status.add(error);
      }
    } catch (final Exception ex) {
      MultiStatus error = log.create().multiStatus("Unable to access workspace target definitions");
      final IStatus child = log.create().warning("Class ITargetPlatformService not found", ex);
      error.add(child);
      status.add(error);
    }

    GET_WORKSPACE_TARGET_DEFINITION_METHOD = getWorkspaceTargetDefinition;

    Class<AbstractTargetHandle> abstractTargetHandleClass = null;
    try {
      abstractTargetHandleClass = AbstractTargetHandle.class;
    } catch (final Exception ex) {
      final MultiStatus error = log.create().multiStatus("Unable to access target handle streams");
      final IStatus child = log.create().warning("Class AbstractTargetHandle not found", ex);
      error.add(child);
      status.add(error);
    }

    Method getInputStream = null;
    if (abstractTargetHandleClass != null) {
      try {
        // Looked up with Oomph's ReflectUtil.
        getInputStream = ReflectUtil.getMethod(abstractTargetHandleClass, "getInputStream");
      } catch (final Exception ex) {
        MultiStatus error = log.create().multiStatus("Unable to access target handle streams");
        IStatus child = log.create().warning("AbstractTargetHandle.getInputStream does not exist", ex);
        error.add(child);

        try {
          final Bundle bundle = FrameworkUtil.getBundle(abstractTargetHandleClass);
          child = log.create().info("Bundle version is {0} {1}", bundle.getSymbolicName(), bundle.getVersion());
          error.add(child);
        } catch (final Exception e) {
          child = log.create().error("Unable to generate error details", e);
          error.add(child);
        }

        status.add(error);
      }
    }

    GET_INPUT_STREAM_METHOD = getInputStream;

    // Logged only when at least one problem was added.
    if (!status.isOK()) {
      log.log().log(status);
    }
  }

  /**
   * Only the stream accessor is required, since serialize needs it and the workspace definition
   * lookup has a fallback.
   */
  private static boolean check() {
    if (GET_INPUT_STREAM_METHOD == null) {
      return false;
    }

    return true;
  }

  @Override
  protected boolean isDependency(final SetupTaskBuilder builder) {
    // Version control adapters and resource providers are dependencies, so their tasks can appear
    // in the dependencies list that getWorkspaceTargetFileProvider searches.
    if (builder instanceof VersionControlAdapter) {
      return true;
    }

    if (builder.getResourceProviderAdapter(IResource.class) != null) {
      return true;
    }

    return false;
  }

  @Override
  public void build(final SetupTaskContainer container, final List<SetupTaskBuilder> dependencies, final IProgressMonitor monitor) throws Exception {
    final ITargetPlatformService targetPlatformService = ServiceUtil.getService(getBundleContext(), ITargetPlatformService.class);
    if (targetPlatformService == null) {
      // PDE's target platform service is not running: there is no target platform to describe
      return;
    }

    ITargetDefinition targetDefinition;
    ITargetHandle targetHandle;

    try {
      if (GET_WORKSPACE_TARGET_DEFINITION_METHOD != null) {
        try {
          // If the invocation fails or returns null, the NullPointerException from getHandle lands
          // in the catch below and the handle-based lookup is used.
          targetDefinition = (ITargetDefinition) GET_WORKSPACE_TARGET_DEFINITION_METHOD.invoke(targetPlatformService);
          targetHandle = targetDefinition.getHandle();
        } catch (final Exception e) {
          targetHandle = targetPlatformService.getWorkspaceTargetHandle();
          targetDefinition = targetHandle == null ? null : targetHandle.getTargetDefinition();
        }
      } else {
        targetHandle = targetPlatformService.getWorkspaceTargetHandle();
        targetDefinition = targetHandle == null ? null : targetHandle.getTargetDefinition();
      }

      // No active target means there is nothing to describe.
      if (targetDefinition == null || targetHandle == null) {
        return;
      }

      final ITargetLocation[] targetLocations = targetDefinition.getTargetLocations();
      if (targetLocations == null || targetLocations.length == 0) {
        return; // no target locations are provided
      }

      // A target that matches the default target adds nothing, so no task is created.
      if (isDefaultTargetDefinition(targetPlatformService, targetDefinition)) {
        return; // just use the default target definition
      }

      String handle = getHandle(targetDefinition);
      String definition = null;
      SetupTask providerTask = null;

      // If a dependency's task provides the target file, only the handle is stored and that task
      // must run first. Otherwise the handle becomes "local:<name>" and the XML is embedded, so
      // the task does not depend on a file that no task provides.
      if (isWorkspaceHandle(handle)) {
        providerTask = getWorkspaceTargetFileProvider(handle, targetDefinition, container, dependencies);
        if (providerTask == null) {
          handle = getLocalHandle(targetDefinition);
          definition = serialize(targetDefinition);
        } else {
          definition = null;
        }
      } else {
        definition = serialize(targetDefinition);
      }

      final SetupTask targetDefinitionTask = createTargetDefinitionTask(handle, definition);
      if (providerTask != null) {
        // Adding the provider as predecessor makes Oomph perform it before the target definition
        // task.
        targetDefinitionTask.getPredecessors().add(providerTask);
      }

      // At most one target definition task is added per build.
      container.getSetupTasks().add(targetDefinitionTask);
    } finally {
      ServiceUtil.ungetService(getBundleContext(), targetPlatformService);
    }
  }

  protected final SetupTask createTargetDefinitionTask(final String handle, final String definition) {
    return factory.createTask(handle, definition);
  }

  private SetupTask getWorkspaceTargetFileProvider(final String handle, final ITargetDefinition targetDefinition, final SetupTaskContainer container,
      final List<SetupTaskBuilder> dependencies) throws CoreException {
    // Returns null, and so no provider, unless the handle is a workspace handle naming an existing
    // file.
    final IFile targetFile = getWorkspaceTargetFileFromHandle(handle);
    if (targetFile != null) {
      // The provider is searched for only when a dependency's version control adapter covers the
      // file.
      final VersionControlAdapter versionControlAdapter = VersionControlAdapter.Helper.getAdapter(targetFile, dependencies);
      if (versionControlAdapter != null) {
        final SetupTask providingTask = getProvidingTaskFromDependencies(container, targetFile, dependencies);
        return providingTask;
      }
    }

    return null;
  }

  private IFile getWorkspaceTargetFileFromHandle(final String handle) {
    if (handle != null && handle.startsWith(WORKSPACE_HANDLE_SCHEME)) {
      // The part after the scheme is read as a workspace-relative path, e.g.
      // "resource:/proj/a.target" gives /proj/a.target.
      final IPath path = new Path(handle.substring(WORKSPACE_HANDLE_SCHEME.length()));
      final IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
      if (targetFile != null && targetFile.exists()) {
        return targetFile;
      }
    }

    return null;
  }

  private boolean isDefaultTargetDefinition(final ITargetPlatformService targetPlatformService, final ITargetDefinition targetDefinition) {
    final ITargetLocation[] targetLocations = targetDefinition.getTargetLocations();
    // Only a one-location target can match: the names must be equal, the new default target must
    // also have one location, and the two locations must be equal.
    if (targetLocations != null && targetLocations.length == 1) {
      final ITargetDefinition defaultTarget = targetPlatformService.newDefaultTarget();
      if (defaultTarget.getName().equals(targetDefinition.getName()) && defaultTarget.getTargetLocations().length == 1) {
        final ITargetLocation defaultLocation = defaultTarget.getTargetLocations()[0];
        if (defaultLocation.equals(targetLocations[0])) {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  private BundleContext getBundleContext() {
    return SetupBuildersPlugin.INSTANCE.getBundleContext();
  }

  protected boolean isWorkspaceHandle(final String handle) {
    // Throws NullPointerException for a null handle; build passes the result of getHandle.
    return handle.startsWith(WORKSPACE_HANDLE_SCHEME);
  }

  protected String getHandle(final ITargetDefinition targetDefinition) throws CoreException {
    String memento = targetDefinition.getHandle().getMemento();

    // e.g. a memento "local:..." for a definition named "Dev" becomes "local:Dev", so it depends
    // only on the name.
    if (memento.startsWith(LOCAL_HANDLE_SCHEME)) {
      memento = getLocalHandle(targetDefinition);
    }

    return memento;
  }

  protected String getLocalHandle(final ITargetDefinition targetDefinition) {
    // e.g. a definition named "My Target" gives "local:My Target"; a null name gives "local:null".
    return new StringBuilder(LOCAL_HANDLE_SCHEME).append(targetDefinition.getName()).toString();
  }

  protected String serialize(final ITargetDefinition targetDefinition) throws CoreException {
    try {
      final ITargetHandle handle = targetDefinition.getHandle();

      // Only AbstractTargetHandle exposes the stream through the reflected method; any other
      // handle type is rejected.
      if (handle instanceof AbstractTargetHandle) {
        try {
          // try-with-resources closes the stream after reading; the bytes are decoded as UTF-8.
          try (final InputStream data = (InputStream) GET_INPUT_STREAM_METHOD.invoke(handle)) {
            return read(data, "UTF-8");
          }
        } catch (final InvocationTargetException e) {
          // The reflective wrapper is removed so that the outer CoreException carries PDE's own
          // exception when it is an Exception.
          final Throwable cause = e.getCause();
          if (cause instanceof Exception) {
            throw (Exception) cause;
          }

          throw e;
        }
      } else {
        throw new IllegalArgumentException(MessageFormat.format("Target definition type {0} has unsupported handle type {1}", targetDefinition.getClass(),
            handle.getClass()));
      }
    } catch (final Exception ex) {
      // Every failure, including the unsupported handle case, reaches callers as one
      // CoreException.
      throw new CoreException(new Status(IStatus.ERROR, ProfilesTasksPlugin.INSTANCE.getSymbolicName(), "Unable to serialize target definition", ex));
    }
  }

  private static String read(final InputStream data, final String charset) throws IOException, UnsupportedEncodingException {
    byte[] buffer = new byte[32768];
    int pos = 0;
    int read = -1;
    // Each read fills the free space after pos, and grow keeps that space above 128 bytes, until
    // read returns -1 at end of stream.
    while ((read = data.read(buffer, pos, buffer.length - pos)) != -1) {
      pos += read;
      buffer = grow(buffer, pos);
    }

    // Only the first pos bytes are decoded; the rest of the buffer is unused capacity.
    final String content = new String(buffer, 0, pos, charset);
    return content;
  }

  private static byte[] grow(final byte[] buffer, final int pos) {
    // Grows once fewer than 128 bytes remain free: with a 32768-byte buffer, pos 32640 grows it to
    // 40960 and copies the old contents, while pos 32639 keeps it.
    if (pos < buffer.length - 128) {
      return buffer;
    }

    final byte[] buffer2 = new byte[buffer.length + 8192];
    System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
    return buffer2;
  }

  @Override
  protected String generateTaskId(final SetupTask task) {
    // Fixed id, which matches a build producing at most one such task.
    return "pde.targetplatform";
  }

  public static class Factory extends BasicFactory {
    /**
     * Resolved once, when the class is initialized.
     */
    private static boolean PDE_AVAILABLE = ActivationUtil.bundleResolved("org.eclipse.pde.core");

    @Override
    public boolean isEnabled() {
      // Both checks are needed: PDE core must be resolved and the static initializer must have
      // found getInputStream.
      if (PDE_AVAILABLE && check()) {
        return true;
      }

      return false;
    }

    @Override
    public void collectBuilders(final List<SetupTaskBuilder> builders) {
      if (!isEnabled()) {
        return;
      }

      builders.add(new TargetPlatformTaskBuilder());
    }
  }

  /**
   * Created for each builder instance before the constructor body runs, so build can always use
   * it.
   */
  private TargetPlatformModelFactory factory = TargetPlatformModelFactory.newInstance();
}

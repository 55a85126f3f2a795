/*
 * Background job that watches the installed Oomph setup file of the current profile and, when it
 * is newer than a ".updated" marker file beside it, runs Oomph's perform handler on the UI thread
 * and then queues a one-off export. Each run also aligns the Oomph workspace stream and
 * installation product with the profile whenever the profile id changes. After each run a
 * RescheduleJob is queued 2000 ms later and schedules this job again, so the check loops while the
 * bundle is active or starting; the first RescheduleJob run waits for startup to complete.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.client.export.ExportJob;
import de.ixveza.eclipse.launcher.client.export.Messages;
import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.NonInteractive;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.oomph.base.util.BaseUtil;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.ProductVersion;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.presentation.handlers.PerformHandler;
import org.eclipse.oomph.setup.ui.wizards.SetupWizard;
import org.eclipse.oomph.util.OfflineMode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class UpdateJob extends Job {
  /**
   * Used in non-interactive mode: passes a 30000 limit to waitForWizard while waiting for the
   * setup wizard, then configures the wizard so that cancel acts as finish. Unlike the other jobs
   * it is not a system job.
   */
  public class AutoCloseJob extends Job {
    public AutoCloseJob() {
      super("Autoclosing Oomph update wizard");
      setUser(false);
      setSystem(false);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      try {
        SetupWizard wizard = (SetupWizard) NonInteractive.waitForWizard(SetupWizard.class, 30000);
        nonInteractive.setCancelToFinish(true);
        nonInteractive.configure(wizard, SetupWizard.class.getName());
      } catch (InterruptedException e) {
        return LogHelper.create(this).create().error("Autoclose timed out.", e);
      } catch (Exception e) {
        return LogHelper.create(this).create().error("Error while waiting for setup wizard", e);
      }
      return Status.OK_STATUS;
    }
  }

  private class RescheduleJob extends Job {
    public RescheduleJob() {
      super("Waiting to update Eclipse Profile");
      setUser(false);
      setSystem(true);
      setPriority(Job.LONG);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      // firstRun is static, so only the first RescheduleJob run in the JVM, across all UpdateJob
      // instances, waits for startup before scheduling the update.
      if (firstRun.getAndSet(false)) {
        NonInteractive.waitForStartupPerformed(monitor);
      }

      UpdateJob.this.schedule();
      return Status.OK_STATUS;
    }

    @Override
    public boolean belongsTo(Object family) {
      if (family == bundle) {
        return true;
      }
      return false;
    }

    @Override
    public boolean shouldSchedule() {
      // Returning false once the bundle is stopping or stopped keeps the loop from scheduling
      // itself again.
      if (bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING) {
        return true;
      }
      return false;
    }
  }

  public UpdateJob() {
    super(Messages.UpdateJob_Check_Name);
    this.setUser(false);
    setSystem(true);
    setPriority(Job.LONG);
    logger = LogHelper.create(this);

  }

  private static AtomicBoolean firstRun = new AtomicBoolean(true);
  private RescheduleJob rescheduleJob = new RescheduleJob();
  private final Bundle bundle = FrameworkUtil.getBundle(UpdateJob.class);
  /**
   * Field initializers run in declaration order, so bundle must stay above this line or
   * getSymbolicName() is called on null.
   */
  final NonInteractive nonInteractive = new NonInteractive(bundle.getSymbolicName());
  /**
   * Refreshed at the start of each run; if the lookup throws, the previous value is kept.
   */
  private String profileId;
  private String lastCheckedProfileId;
  private LogHelper logger;

  @Override
  public IStatus run(final IProgressMonitor monitor) {
    IStatus updateStatus = null;
    try {
      if (monitor.isCanceled()) {
        return Status.CANCEL_STATUS;
      }

      try {
        profileId = LauncherClientPlugin.getProfileId(false);
      } catch (Exception e) {
        logger.error("Error while retrieving profileid", e);
      }

      if (getSetupFile().isFile()) {
        updateProfileLinks();
      }
      updateStatus = checkForUpdate(monitor);
    } finally {
      // The asynchronous path reschedules from its UI runnable, so it is skipped here; every other
      // outcome, including the early cancel return and thrown exceptions, queues the next check.
      if (updateStatus != ASYNC_FINISH) {
        reschedule();
      }
    }
    return updateStatus;
  }

  /**
   * Update the currently selected {@link #profileId} for the oomph installation in case it was updated or context switched.
   */
  private void updateProfileLinks() {
    // Runs only when the id differs from the last one handled. A profile that no longer exists
    // returns before lastCheckedProfileId is set, so it is checked again next run; an exception
    // still records the id, so that id is not retried until it changes.
    if (profileId != null && !profileId.equals(lastCheckedProfileId)) {
      try {
        SetupContext context = LauncherClientPlugin.getDefaultClient().createContext();
        ResourceSet rs = ResourceUtil.getResourceSet(context);
        URI profileUri = ProfilesURIHandlerImpl.createProfileURI(profileId);
        if (!rs.getURIConverter().exists(profileUri, null)) {
          return; // No profile available anymore. Stop here.
        }

        Stream profileStream = ProfileSetupUtil.loadProject(profileUri, rs);
        ProductVersion profileProduct = ProfileSetupUtil.findProduct(profileStream);

        if (profileProduct == null) {
          profileProduct = ProfileSetupUtil.getDefaultProduct(rs);
        }
        Workspace workspace = context.getWorkspace();
        Installation installation = context.getInstallation();
        EList<Stream> streams = workspace.getStreams();
        // Streams and product version are compared by identity and saved only when they differ, so
        // an unchanged setup is not written again on every run.
        if (!streams.contains(profileStream)) {
          streams.clear();
          streams.add(profileStream);
          BaseUtil.saveEObject(workspace);
        }
        if (installation.getProductVersion() != profileProduct) {
          installation.setProductVersion(profileProduct);
          BaseUtil.saveEObject(installation);
        }
      } catch (Exception ex) {
        logger.log(ex);
      }
      lastCheckedProfileId = profileId;
    }
  }

  private IStatus checkForUpdate(final IProgressMonitor monitor) {
    try {
      // At first sight there is no marker, so no update is reported and touch() creates one
      // stamped with the setup file's time: a setup file at 1000 gives a marker at 1000, and only
      // a later rewrite of the setup file, say to 2000, then counts as an update.
      if (!isUpdateAvailable()) {
        if (getSetupFile().isFile()) {
          if (!getMarkerFile().isFile()) {
            touch();
          }
        }
      } else {
        monitor.subTask(Messages.UpdateJob_Update_Name);
        final AbstractHandler performHandler = new PerformHandler();
        if (performHandler.isEnabled()) {
          // The marker is stamped before the perform handler runs, so the same setup change is not
          // picked up again even if performing fails.
          touch();

          if (nonInteractive.isNonInteractive()) {
            OfflineMode.setEnabled(true);
            // Start a job to auto close the oomph installer wizard.
            new AutoCloseJob().schedule();
          }

          final Display display = getDisplay();
          // Without a live display the run ends cancelled, and run() then reschedules because the
          // status is not ASYNC_FINISH.
          if (display == null || display.isDisposed()) {
            return Status.CANCEL_STATUS;
          }
          display.asyncExec(new Runnable() {
            @Override
            public void run() {
              try {
                // Registers the UI thread as this job's thread, as the Job API expects for a job
                // that returned ASYNC_FINISH and is finished later through done().
                setThread(Thread.currentThread());
                IStatus status = Status.OK_STATUS;
                if (monitor.isCanceled()) {
                  status = Status.CANCEL_STATUS;
                } else {
                  try {
                    performHandler.execute(new ExecutionEvent());
                    status = Status.OK_STATUS;
                  } catch (ExecutionException | RuntimeException e) {
                    status = LogHelper.create(this).create().error("Failed to run manual tasks.", e);
                  }
                }

                // Re-export the updated profile in a dedicated job
                try {
                  ExportJob exportJob = new ExportJob();
                  exportJob.setPriority(Job.INTERACTIVE);
                  exportJob.setUser(true);
                  exportJob.setReschedule(false);
                  exportJob.schedule();
                } catch (Exception e) {
                  status = LogHelper.create(this).create().error("Failed to rexport updated profile.", e);
                }

                // Ends the asynchronous run with the status of the perform step, or with the
                // export error if scheduling the export failed.
                UpdateJob.this.done(status);
              } finally {
                // Update done, reschedule the job.
                UpdateJob.this.reschedule();
              }
            }
          });

          return Job.ASYNC_FINISH;
        }
      }
    } catch (IOException e) {
      return LogHelper.create(this).create().error("Cannot touch {0}", getMarkerFile().getAbsolutePath(), e);
    }

    return Status.OK_STATUS;
  }

  private void reschedule() {
    rescheduleJob.schedule(2000L);
  }

  private Display getDisplay() {
    if (PlatformUI.isWorkbenchRunning()) {
      return PlatformUI.getWorkbench().getDisplay();
    }
    return null;
  }


  private void touch() throws IOException {
    File markerFile = getMarkerFile();
    if (!markerFile.isFile()) {
      markerFile.createNewFile();
    }

    // Copies the setup file's modification time onto the marker, making the two equal, so
    // isUpdateAvailable() reports false until the setup file changes again.
    markerFile.setLastModified(getSetupFile().lastModified());
  }

  private boolean isUpdateAvailable() {
    File setupFile = getSetupFile();
    File markerFile = getMarkerFile();

    // True only when both files exist and the setup file is strictly newer; equal timestamps mean
    // there is nothing to do.
    boolean isUpdateAvailable = setupFile.isFile() && markerFile.isFile() && setupFile.lastModified() > markerFile.lastModified();

    String manualTrigger = System.getProperty("de.ixveza.eclipse.launcher.profileUpdate.disabled", "enabled");
    // The property defaults to "enabled"; only "enabled" or "false" allow updates, so any other
    // value, such as "true", turns them off.
    if ("enabled".equals(manualTrigger) || "false".equals(manualTrigger)) {
      return isUpdateAvailable;
    }
    return false;
  }

  private File getMarkerFile() {
    // The marker sits beside the setup file: "/x/p.setup" maps to "/x/p.setup.updated".
    return new File(getSetupFile().getAbsolutePath() + ".updated");
  }

  private File getSetupFile() {
    return LauncherClientPlugin.getDefaultClient().getInstalledSetupFile(profileId);
  }

  @Override
  public boolean belongsTo(Object family) {
    if (family == bundle) {
      return true;
    }
    return false;
  }

  @Override
  public boolean shouldSchedule() {
    if (bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING) {
      return true;
    }
    return false;
  }

  /**
   * Starts the loop through RescheduleJob, so the first check waits for startup when this is the
   * first run.
   */
  public void start() {
    rescheduleJob.schedule();
  }
}

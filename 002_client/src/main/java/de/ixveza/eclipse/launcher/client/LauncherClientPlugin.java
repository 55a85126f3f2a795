/*
 * Bundle activator for the launcher client: start() sets the shared static instance, injects the
 * LauncherClient and LoginSynchronizer from the OSGi service context, takes hold of the EventBus
 * and notification services, builds the export and update jobs and makes a first profile
 * registration call. The IStartup hook later schedules those jobs, so it relies on start() having
 * run first. Static accessors give other classes the client, logger and profile id through the
 * shared instance, and stop() releases the services and clears that instance.
 */
package de.ixveza.eclipse.launcher.client;

import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.client.events.LoginSynchronizer;
import de.ixveza.eclipse.launcher.client.export.ExportJob;
import de.ixveza.eclipse.launcher.communication.LauncherHttpClient;
import de.ixveza.eclipse.launcher.events.EventBus;
import de.ixveza.eclipse.launcher.oomph.util.DebugHelper;
import de.ixveza.eclipse.launcher.oomph.util.JobUtil;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.NonInteractive;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.commons.notifications.core.INotificationService;
import org.eclipse.mylyn.internal.commons.notifications.ui.NotificationsPlugin;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle.
 */
public class LauncherClientPlugin extends AbstractUIPlugin {

  public static final String DEFAULT_UPDATE_URL = Configuration.getDefaultUpdateSiteUrlPrefix();

  private static final String DEFAULT_PROFILES_SERVER_URL = MessageFormat.format("{0}://{1}/profiles", Configuration.getDefaultServerProtocol(), Configuration.getDefaultServer());

  public static final String PREF_SAVED_PREFERENCE_RECORDER_TARGET = "saved.preference.recorder.target"; //$NON-NLS-1$

  public static final String PLUGIN_ID = "de.ixveza.eclipse.launcher.client"; //$NON-NLS-1$

  // The shared instance
  private static LauncherClientPlugin plugin;

  /**
   * Filled by ContextInjectionFactory in start() and null until then, so getClient() and the
   * static helpers that go through it must not run before start().
   */
  @Inject
  private LauncherClient launcherClient;
  
  @Inject
  private LoginSynchronizer loginSynchronizer;

  private LogHelper logger;
  private ExportJob exportJob;
  private UpdateJob updateJob;

  /**
   * Kept so stop() can release the EventBus service obtained in start().
   */
  private ServiceReference<EventBus> eventBusServiceReference;
  /**
   * Set only when this plug-in registered the notification service itself; stop() unregisters it
   * only in that case.
   */
  private ServiceRegistration<INotificationService> notificationServiceRegistration;
  private ServiceReference<INotificationService> notificationServiceReference;
  
  /**
   * Early-startup hook called by the workbench; it reaches the plug-in through getDefault(), so
   * the activator must already be started or the call fails with a NullPointerException.
   */
  public static class Startup implements IStartup {
	  public void earlyStartup() {
		  getDefault().startJobs();
	  }
  }
  
  /**
   * In debug mode a hidden job is queued first that drives the workspace setup wizard when running
   * non-interactively. The update job is delayed 1000 ms and the export job 2000 ms, so the update
   * check starts ahead of the export; registration is queued last with no delay.
   */
  void startJobs() {
	  if (DebugHelper.DEBUG) {
		  // use debug helper
		  new Job("Setup Automator") { //$NON-NLS-1$
			  {
				  setPriority(Job.SHORT);
				  setSystem(true);
				  setUser(false);
			  }
			  protected IStatus run(IProgressMonitor monitor) {
				NonInteractive nonInteractive = new NonInteractive(LauncherClientPlugin.PLUGIN_ID);
			    if (nonInteractive.isNonInteractive() && nonInteractive.getDebugHelper().isDebug()) {
			      return nonInteractive.automateWorkspaceSetupWizard();
			    }
			    return Status.OK_STATUS;
			  }
		  }.schedule();
	  }
    exportJob.schedule(2000L);
    updateJob.schedule(1000L);
    
    registerClient();
  }
  
  void registerClient() {
	  // Repeats the profile registration from start() in a background system job, so a launcher
	  // that was unreachable at activation gets another attempt; failures are only logged and the
	  // job always reports OK.
	  Job registerJob = new Job("Registering Profile") { //$NON-NLS-1$
		  protected IStatus run(IProgressMonitor monitor) {
			  try {
				  launcherClient.getProfileId(false);
			  } catch (Exception ex) {
			      logger.error("Unable to register running profile with launcher: {0}", ex);
			  }
			  return Status.OK_STATUS;
		  }
		  // Resolved from the anonymous job's class, which lives in this bundle, and used as the
		  // job family, so any lookup that passes this bundle as the family matches the job.
		  final Bundle bundle = FrameworkUtil.getBundle(getClass());
		  @Override
		  public boolean belongsTo(Object family) {
		    if (family == bundle) {
		      return true;
		    }
		    return false;
		  }
	  };
	  registerJob.setPriority(Job.SHORT);
	  registerJob.setUser(false);
	  registerJob.setSystem(true);
	  registerJob.schedule();
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;

    logger = new LogHelper(PLUGIN_ID, getLog());
    
    // Injection has to happen before the registration call at the end of start(), which uses
    // launcherClient.
    IEclipseContext serviceContext = EclipseContextFactory.getServiceContext(context);
    ContextInjectionFactory.inject(this, serviceContext);
    
    // The service object is fetched only to hold a use of it; the returned object is not kept.
    this.eventBusServiceReference = context.getServiceReference(EventBus.class);
    if (eventBusServiceReference != null) {
      context.getService(eventBusServiceReference);
    }
    
    notificationServiceReference = context.getServiceReference(INotificationService.class);
    // When no notification service is registered yet, Mylyn's own instance is published so other
    // bundles can look it up, and its reference is kept for release in stop().
    if (notificationServiceReference == null) {
    	notificationServiceRegistration = context.registerService(INotificationService.class, NotificationsPlugin.getDefault().getService(), null); 
    	notificationServiceReference = notificationServiceRegistration.getReference();
    }

    // The jobs are created here but scheduled later by startJobs(), so getExportJob() and
    // getUpdateJob() return them from this point until stop().
    exportJob = new ExportJob();
    updateJob = new UpdateJob();

    try {
      // A failed registration does not abort activation; it is logged and tried again by
      // registerClient().
      launcherClient.getProfileId(false);
    } catch (Exception ex) {
      logger.error("Unable to register running profile with launcher: {0}", ex);
    }

  }

  @Override
  public void stop(BundleContext context) throws Exception {
	// Jobs are dropped and this bundle's jobs cancelled before the services are released; the
	// static instance is cleared last, after which getDefault() returns null.
	exportJob = null;
	updateJob = null;
	JobUtil.cancelJobs(context.getBundle(), 0);
	if (eventBusServiceReference != null) {
		context.ungetService(eventBusServiceReference);
	}
	if (notificationServiceReference != null) {
		context.ungetService(notificationServiceReference);
	}
    if (notificationServiceRegistration != null) {
    	notificationServiceRegistration.unregister();
    }
    plugin = null;
    super.stop(context);
  }

  public LauncherClient getClient() {
    return launcherClient;
  }

  public LogHelper getLogger() {
    return logger;
  }

  public String getProfilesServerURL() {
    try {
      // Asks the launcher for its profilesServerURL; any failure, including an unreachable
      // launcher, falls back to the class-load default, with a warning logged only in debug mode.
      return getDefaultClient().getHttpClient().getLauncherValue("profilesServerURL", null);
    } catch (Exception e) {
      if (isDebugging()) {
        getLogger().warning("Failed to retrieve profiles server URL from launcher. Using default URL: {1}", e, DEFAULT_PROFILES_SERVER_URL);
      }
    }

    return DEFAULT_PROFILES_SERVER_URL;
  }

  /**
   * Passes the current profile id as the "id" parameter; unlike getProfilesServerURL(), launcher
   * errors are thrown to the caller rather than replaced by a default.
   */
  public String getProfileOnlineURL() throws LauncherHttpClient.NotAvailableException, IOException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("id", getProfileId(false));
    return getDefaultClient().getHttpClient().getLauncherValue("profileOnlineURL", params);
  }

  public ExportJob getExportJob() {
    return exportJob;
  }

  public UpdateJob getUpdateJob() {
    return updateJob;
  }

  /**
   * Returns the shared instance
   * @return the shared instance
   */
  public static LauncherClientPlugin getDefault() {
    return plugin;
  }

  /**
   * These static helpers go through getDefault(), so they throw NullPointerException before
   * start() or after stop().
   */
  public static LauncherClient getDefaultClient() {
    return getDefault().getClient();
  }

  public static String getProfileId(boolean correctIdImportant) {
    return getDefaultClient().getProfileId(correctIdImportant);
  }

  public static LogHelper logger() {
    return getDefault().getLogger();
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in relative path
   * @param path the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

}

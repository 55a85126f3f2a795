package de.ixveza.eclipse.launcher.oomph.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.oomph.setup.Installation;
import org.eclipse.oomph.setup.InstallationTask;
import org.eclipse.oomph.setup.Scope;
import org.eclipse.oomph.setup.SetupFactory;
import org.eclipse.oomph.setup.SetupTask;
import org.eclipse.oomph.setup.Stream;
import org.eclipse.oomph.setup.Trigger;
import org.eclipse.oomph.setup.Workspace;
import org.eclipse.oomph.setup.WorkspaceTask;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.log.ProgressLog.Severity;
import org.eclipse.oomph.util.OfflineMode;

import de.ixveza.eclipse.launcher.oomph.core.ProfilesURIHandlerImpl;
import de.ixveza.eclipse.launcher.oomph.util.ProfileSetupUtil;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

/**
 * The installer's application (de.ixveza.profiles.oomph.setup.application, plugin.xml), which the
 * launcher's Setup starts with "secret=&lt;hex&gt; port=&lt;listener port&gt;". It talks to the
 * launcher's OomphCommunication under http://127.0.0.1:&lt;port&gt;/oomph/&lt;secret&gt;/: it reports
 * "started", long-polls "command", installs a profile for each "install" command with the
 * ProfilesPerformer while reporting "progress", "info" and "error" under "command/&lt;id&gt;/", and
 * ends it with "done" (eclipse=&amp;workspace=) or "failed". On "stop" it reports "stopped" and
 * exits.
 */
public class ProfilesSetupApplication implements IApplication {
	private static final String PROTOCOL_VERSION = "protocolVersion=1.3.1";

	private String launcherUrl;

	public Object start(IApplicationContext context) throws Exception {
		Map<String, String> arguments = new HashMap<String, String>();
		for (String argument : (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)) {
			arguments.putAll(HttpUtils.fromFormUrlEncoded(argument));
		}
		launcherUrl = "http://127.0.0.1:" + arguments.get("port") + "/oomph/" + arguments.get("secret") + "/";

		// The launcher writes "secure" and its key, or "insecure", then closes the stream. The
		// commands come over the plain channel.
		while (System.in.read() != -1) {
			// skip
		}

		release(call("started", null));
		for (;;) {
			HttpURLConnection connection = call("command", null);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				release(connection);
				continue;
			}
			Map<String, String> command = HttpUtils.fromFormUrlEncoded(connection.getInputStream());
			release(connection);
			if ("stop".equals(command.get("command"))) {
				release(call("stopped", null));
				return EXIT_OK;
			}
			if ("install".equals(command.get("command"))) {
				install("command/" + command.get("id") + "/", command);
			}
		}
	}

	public void stop() {
		// the application ends with the stop command
	}

	private void install(final String path, Map<String, String> command) throws IOException {
		try {
			ResourceSet resourceSet = ResourceUtil.createResourceSet();
			String sourceFile = command.get("sourceFile");
			URI source = sourceFile != null ? URI.createFileURI(sourceFile) : ProfilesURIHandlerImpl.createProfileURI(command.get("sourceId"));
			Stream stream = ProfileSetupUtil.loadProject(source, resourceSet);

			Installation installation = SetupFactory.eINSTANCE.createInstallation();
			installation.setName(command.get("name"));
			installation.setProductVersion(ProfileSetupUtil.getDefaultProduct(resourceSet));
			InstallationTask installationTask = SetupFactory.eINSTANCE.createInstallationTask();
			installationTask.setLocation(command.get("eclipse"));
			installation.getSetupTasks().add(installationTask);
			Workspace workspace = SetupFactory.eINSTANCE.createWorkspace();
			workspace.getStreams().add(stream);
			WorkspaceTask workspaceTask = SetupFactory.eINSTANCE.createWorkspaceTask();
			workspaceTask.setLocation(command.get("workspace"));
			workspace.getSetupTasks().add(workspaceTask);
			SetupContext setupContext = SetupContext.create(installation, workspace, SetupFactory.eINSTANCE.createUser());

			// The tasks of each scope and of the scopes above it: installation, product version,
			// product and catalog; workspace, stream, project and catalog.
			final EList<SetupTask> setupTasks = new BasicEList<SetupTask>();
			for (Scope scope : new Scope[] { installation, installation.getProductVersion(), workspace, stream }) {
				ProfileSetupUtil.visitScopeTasks(scope, new ProfileSetupUtil.TaskVisitor<SetupTask>(SetupTask.class, false, true, false) {
					@Override
					public void visit(SetupTask task) {
						setupTasks.add(task);
					}
				});
			}

			OfflineMode.setEnabled(Boolean.parseBoolean(command.get("offline")));
			ProfilesPerformer performer = new ProfilesPerformer(resourceSet.getURIConverter(), null, Trigger.BOOTSTRAP, setupContext, setupTasks) {
				@Override
				public void log(String line, boolean filter, Severity severity) {
					super.log(line, filter, severity);
					report(path + (severity == Severity.ERROR ? "error" : "info"), line);
				}
			};
			performer.perform(progressMonitor(path));
			release(call(path + "done", HttpUtils.toFormUrlEncoded("eclipse", performer.getProductLocation(), "workspace", command.get("workspace"))));
		} catch (Exception ex) {
			report(path + "failed", String.valueOf(ex.getMessage() != null ? ex.getMessage() : ex));
		}
	}

	/**
	 * Reports the work done as "progress/&lt;percent&gt;;&lt;task&gt;".
	 */
	private IProgressMonitor progressMonitor(final String path) {
		return new NullProgressMonitor() {
			private double totalWork = 1;

			private double work;

			private String task = "";

			@Override
			public void beginTask(String name, int totalWork) {
				this.totalWork = totalWork;
				subTask(name);
			}

			@Override
			public void subTask(String name) {
				task = name == null ? "" : name;
				internalWorked(0);
			}

			@Override
			public void worked(int work) {
				internalWorked(work);
			}

			@Override
			public void internalWorked(double work) {
				this.work += work;
				report(path + "progress", (int) Math.min(100, 100 * this.work / totalWork) + ";" + task);
			}
		};
	}

	/**
	 * Sends one value; the launcher takes the single field of the form as the report's data.
	 */
	private void report(String path, String value) {
		try {
			release(call(path, HttpUtils.toFormUrlEncoded("value", value)));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the response stream of a connection so that its resources are released.
	 */
	private static void release(HttpURLConnection connection) {
		try {
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				in.close();
			}
		} catch (IOException ex) {
			connection.disconnect();
		}
	}

	/**
	 * GET, or POST of a form, to the launcher; returns the connection after the response arrived.
	 */
	private HttpURLConnection call(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(launcherUrl + path + "?" + PROTOCOL_VERSION).openConnection();
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		}
		connection.getResponseCode();
		return connection;
	}
}

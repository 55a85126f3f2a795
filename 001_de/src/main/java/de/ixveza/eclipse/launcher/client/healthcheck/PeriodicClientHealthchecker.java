package de.ixveza.eclipse.launcher.client.healthcheck;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.analytics.LauncherUserIdProvider;
import de.ixveza.eclipse.launcher.communication.utils.UploadClientHealthcheckRequest;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.tasks.ScheduledCancelableTask;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;

/**
 * Task that checks the profile workspaces for reported profiles-client
 * problems and sends them.
 *
 */
public class PeriodicClientHealthchecker extends ScheduledCancelableTask {

	private static final String HEALTHSTATE_INFO = "profiles-healthstate.info";

	private Launcher launcher;

	/**
	 * Creates a periodic client healthchecker run
	 * 
	 * @param launcher the launcher
	 */
	public PeriodicClientHealthchecker(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected void runInternal() throws Exception {
		launcher.log(Level.FINER, "Testing for Profiles Client installations health states.");
		// No workspace is scanned until terms version "1.2" has been accepted.
		if (!launcher.getModel().isLicenseAccepted("1.2")) {
			launcher.log(Level.FINER, "Stopped Profiles Client healthchecks since the TnC were not accepted yet.");
			return;
		}

		for (final Profile profile : launcher.getModel().getProfiles()) {
			final LocalWorkspace workspace = profile.getLocalWorkspace();
			// Profiles without a local workspace have no health state file and are skipped.
			if (workspace != null) {
				final Path healthcheckFilesLocation = healthcheckFilesLocation(workspace);
				final File problemsInfoFile = problemsInfoFile(healthcheckFilesLocation);
				if (problemsInfoFile.exists()) {
					launcher.log(Level.FINER, "Found Profiles Client installation problem for profile {0} (id={1}).",
							profile.getDisplayname(), profile.getId());
					synchronizeStateInfo(problemsInfoFile);
				}
			}
		}
	}

	private void synchronizeStateInfo(File problemsInfoFile) {
		boolean allSent = true;
		try (final FileInputStream fis = new FileInputStream(problemsInfoFile)) {
			try (Scanner scanner = new Scanner(fis)) {
				// A shared lock over the whole file. An exclusive lock would fail on a channel
				// opened only for reading. The call blocks while another process holds an
				// exclusive lock.
				final FileLock lock = fis.getChannel().lock(0L, Long.MAX_VALUE, true);
				try {
					while (scanner.hasNextLine()) {
						String problemInformation = scanner.nextLine();
						String problemDescription = problemInformation;

						// Each line is one form-url-encoded record. The "startuptrace" field is
						// sent separately and removed from the description.
						final Map<String, String> infoData = HttpUtils.fromFormUrlEncoded(problemInformation);
						final String startupTrace = infoData.get("startuptrace");
						if (startupTrace != null) {
							infoData.remove("startuptrace");
							problemDescription = HttpUtils.toFormUrlEncoded(infoData);
						}

						launcher.log(Level.FINER, "ProblemDescription: {0}, StackTrace available: {1}",
								problemDescription, startupTrace);

						// One request is sent per line.
						try {
							sendProblemInfo(problemsInfoFile, problemDescription, startupTrace);
						}
						catch (final IOException exception) {
							allSent = false;
						}
					}
				}
				finally {
					// Released inside the scanner's try block, so the lock is freed before the
					// stream is closed.
					lock.release();
				}
			}
		}
		catch (final IOException exception) {
			allSent = false;
			launcher.log(Level.SEVERE, "Could not send information about profiles client problems.", exception);
		}
		if (allSent) {
			// all problems were successfully reported
			problemsInfoFile.delete();
		}
	}

	private void sendProblemInfo(File problemsInfoFile, String problemDescription, String startupTrace)
			throws IOException {
		// A failed send is reported as an IOException, so the file stays in place and is retried on the next run.
		if (!sendClientHealthcheckIssue(problemDescription, startupTrace)) {
			throw new IOException("Failed to send problem information from " + problemsInfoFile);
		}
	}

	/**
	 * Sends the problem described by the given parameters to the Profiles
	 * health checking backend.
	 * 
	 * @param problemDescription a URL-encoded problem description
	 * @param startupTrace an optional startup trace of the client. Might be
	 *            {@code null} to indicate that there was no startup trace
	 *            present.
	 * @return true, if the problem has been reported successfully, otherwise
	 *         false
	 */
	public boolean sendClientHealthcheckIssue(final String problemDescription, final String startupTrace) {
		final LauncherUserIdProvider idProvider = launcher.getLauncherUserIdProvider();
		final UploadClientHealthcheckRequest request = launcher.getRequestFactory()
				.createUploadClientHealthcheckRequest(idProvider.localUserIdentifier(), idProvider.localUserEmail(),
						problemDescription, startupTrace);
		try {
			// Only an IOException counts as a failed send. Other exceptions propagate to the
			// caller.
			request.execute();
			return true;
		}
		catch (final IOException exception) {
			launcher.log(Level.WARNING, "Failed to send client monitoring problem.", exception);
			return false;
		}
	}

	/**
	 * Returns the <code>profiles-healthstate.info</code> file in the given
	 * location.
	 * 
	 * @param healthcheckFilesLocation the directory containing the health check
	 *            files
	 * @return the health state info file
	 */
	private File problemsInfoFile(final Path healthcheckFilesLocation) {
		return healthcheckFilesLocation.resolve(HEALTHSTATE_INFO).toFile();
	}

	private Path healthcheckFilesLocation(final LocalWorkspace workspace) {
		// For example <workspace>/.metadata/.plugins/de.ixveza.eclipse.launcher.client.healthcheck,
		// which holds profiles-healthstate.info.
		return Paths.get(workspace.getPath().getAbsolutePath(), ".metadata", ".plugins",
				"de.ixveza.eclipse.launcher.client.healthcheck");
	}
}

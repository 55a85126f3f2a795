/*
 * Runs the launcher's update process against a local file for debugging. An anonymous
 * LauncherUpdateTaskManager reports a remote date one hour ahead and copies the configured
 * localUpdate file instead of downloading. Reflection installs that manager in the launcher's
 * updateTaskManager field. Before the update callable runs, BUILD_TIMESTAMP in Updater is set to
 * the current time by clearing its final modifier, and the finally block restores the old value.
 * An info message naming the local file follows.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.updater.LauncherUpdateTaskManager;
import de.ixveza.eclipse.launcher.updater.UpdateTaskManager;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.platform.commons.MarkerFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.Date;

public class TriggerDebugUpdateHandler extends SimpleActionHandler {

	@Override
	public Object action(Launcher launcher, String id, String... parameters) throws Exception {
		LauncherUpdateTaskManager manager = new LauncherUpdateTaskManager(launcher, launcher.getConfiguration().getUpdateUrlPrefix()) {
			
			@Override
			protected Date remoteDate(String urlPrefix) throws IOException {
				// 1000 ms × 60 × 60 = 3,600,000 ms, so the remote date is one hour later than the
				// current time.
				return new Date(new Date().getTime() + 1000l * 60 * 60);
			}

			@Override
			protected void internalDownloadAndCheck(String url, File destinationFile, MarkerFile downloadLock)
					throws IOException, CertificateException {
				File localUpdateFile = launcher.getConfiguration().getLocalUpdateFile();
				if (localUpdateFile == null) {
					// The localUpdate file is required; its bytes are copied to the destination,
					// and url and downloadLock are not used.
					throw new IOException("Please provide program argument -localUpdate {updateFileLocation} to use this debug function!");
				}
				try (FileOutputStream destination = new FileOutputStream(destinationFile)) {
					Files.copy(localUpdateFile.toPath(), destination);
				}
			}

		};
		Field updateTaskManagerField = Launcher.class.getDeclaredField("updateTaskManager");
		updateTaskManagerField.setAccessible(true);
		updateTaskManagerField.set(launcher, manager);
		
		UpdateTaskManager.UpdateCallable<Object> updateCallable = manager.new UpdateCallable<>();
		
		Field timestampField = Updater.class.getDeclaredField("BUILD_TIMESTAMP");
		Field modifiersField = Field.class.getDeclaredField("modifiers");
		modifiersField.setAccessible(true);
		// With FINAL cleared from the field's modifiers, setLong can write the static final field.
		modifiersField.setInt(timestampField, timestampField.getModifiers() & ~Modifier.FINAL);
		timestampField.setAccessible(true);
		Long previousValue = (Long)timestampField.get(null);
		timestampField.setLong(null, new Date().getTime());

		try {
			updateCallable.call();
		} finally {
			// The old value is restored even when the call throws, so the changed timestamp lasts
			// only for this run.
			timestampField.setLong(null, previousValue);
		}

		launcher.showMessage(MessageType.INFO, "Debug.updatePrepared", launcher.getConfiguration().getLocalUpdateFile() != null ? launcher.getConfiguration().getLocalUpdateFile().getName() : null);
		
		return null;
	}

}

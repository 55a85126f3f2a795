/*
 * Sends download progress to a high-priority progress entry in the launcher UI, and limits how
 * often it is shown. Each progress call first goes to the superclass. The UI is then updated only
 * when more than the delay has passed since the last shown update (200 ms by default), or when the
 * download has finished. Each shown text fills the message format string with the downloaded size,
 * the total size and the amount downloaded since the previous shown update.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.behavior.LauncherProgressManager;
import de.ixveza.eclipse.launcher.utils.CopyDataProgressCallback;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.util.Locale;

@SuppressWarnings("restriction")
public class DownloadLauncherUpdateProgressCallback extends CopyDataProgressCallback {

	
	private static final int DEFAULT_UPDATE_PROGRESS_DELAY = 200;
	private int updateProgessDelay = DEFAULT_UPDATE_PROGRESS_DELAY;
	private Launcher launcher;
	private String message;
	
	private long lastUpdate;
	private long lastUpdateSize = 0;
	private LauncherProgressManager.LauncherUIProgressCallback uiAwareProgressCallback;

	public DownloadLauncherUpdateProgressCallback(Launcher launcher, String message) {
		this.launcher = launcher;
		this.message = message;
		
		// The UI entry is registered once, at construction, and shows 0 right away, before any
		// bytes arrive.
		this.uiAwareProgressCallback = launcher.getProgressManager().registerProgressForLauncherUI(LauncherProgressManager.ProgressPriority.HIGH); 
		uiAwareProgressCallback.progress(0, Messages.getString("Launcher.downloadUpdateNowIfAvailable")); //$NON-NLS-1$
	}

	@Override
	public void progress(double percentage, long currentSize, long totalSize, String task) {
		super.progress(percentage, currentSize, totalSize, task);
		// lastUpdate starts at 0, so with the default delay the first call is always shown.
		if (System.currentTimeMillis() - lastUpdate > getUpdateProgessDelay()) {
			showProgress(percentage, currentSize, totalSize);
		} else if (percentage == 1 || currentSize == totalSize) {
			showProgress(1, currentSize, totalSize);
		}
	}

	private void showProgress(double percentage, long alreadyDownloaded, long totalSize) {
		
		// Example: with lastUpdateSize 1,000,000 and alreadyDownloaded 1,500,000, the chunk is
		// 500,000 bytes.
		long updateIntervalChunkSize = alreadyDownloaded - lastUpdateSize;
		// The format arguments are, in order: downloaded so far, total, and the chunk since the
		// last shown update.
		String progressMessage = String.format(this.message, 
				IOUtils.humanReadableByteCount(alreadyDownloaded, true, Locale.ENGLISH),
				IOUtils.humanReadableByteCount(totalSize, true, Locale.ENGLISH),
				IOUtils.humanReadableByteCount(updateIntervalChunkSize, true, Locale.ENGLISH));
		
		uiAwareProgressCallback.progress(percentage, progressMessage);
				
				
		// Both markers move only when something is shown, so the next chunk counts everything
		// since then.
		lastUpdate = System.currentTimeMillis();
		lastUpdateSize = alreadyDownloaded;
	}

	public Launcher getLauncher() {
		return launcher;
	}

	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getUpdateProgessDelay() {
		return updateProgessDelay;
	}

	public void setUpdateProgessDelay(int updateProgessDelay) {
		this.updateProgessDelay = updateProgessDelay;
	}
	

}

package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Message;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.notifications.NotificationsManager;
import de.ixveza.eclipse.launcher.pages.handler.startPage.CreateHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.LaunchHandler;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javafx.concurrent.Task;

public abstract class AbstractStartPage<P extends Page<P>> extends Page<P> {

	private long lastReadProfiles;
	private ReadProfilesAgainTask readProfilesAgainTask;
	List<Profile> profileInError=new ArrayList<Profile>();
	/**
	 * <code>ReadProfilesAgainTask</code> will wake up every 5 minutes to update
	 * the list of profiles. It will call
	 * {@link #updateProfilesIfLate updateProfilesIfLate}
	 */
	final class ReadProfilesAgainTask extends Task<Void> {
		@Override
		protected Void call() throws Exception {
			try {
				while (!isCancelled()) {
					// Sleeps 300,000 ms (1000 * 60 * 5) before each refresh, so the first refresh
					// comes five minutes after start. cancel() interrupts the sleep, and the catch
					// below then ends the loop quietly.
					Thread.sleep(1000 * 60 * 5);
					updateProfilesIfLate();
				}
			} catch (InterruptedException e) {
			}
			return null;
		}
	}

	/**
	 * If last update has been more than five seconds ago,
	 * {@link #updateProfiles() UpdateProfiles} will be called.
	 * 
	 * @return the running task or <code>null</code> if no update task had been
	 *         started.
	 */
	public synchronized Future<Void> updateProfilesIfLate() {
		// Calls within 5000 ms of the last started update return null. The timestamp is set before
		// the update starts, so even a failed update blocks retries for five seconds.
		// Synchronization keeps the timer task and UI callers from both passing this check.
		if (lastReadProfiles + 5000 < System.currentTimeMillis()) {
			lastReadProfiles = System.currentTimeMillis();
			return updateProfiles();
		}
		return null;
	}
	/**
	 * Checks for Notifications only if the notifications manager reports that a check
	 * is required; the check is then marked as done before it is started.
	 * 
	 * @See #checkNotifications()
	 * @return the running task or <code>null</code> if no check task had been
	 *         started.
	 *
	 */
	public synchronized Future<Message> checkNotificationsIfLate() {
		NotificationsManager notificationsManager = getLauncher().getNotificationsManager();
		if (notificationsManager.shouldCheckNotifications()) {
			// Marked before the check runs, so later calls skip it even if the check itself fails.
			notificationsManager.markNotificationsChecked();
			return checkNotifications();
		} else {
			LogManager.get().log(Level.FINER, "No checking for notifications required.");
			return null;	
		}
	}

	/**
	 * Starts the <code>CheckNotifications</code>- Task to Check for Notification now; a found
	 * Notification is shown by the launcher.
	 * 
	 * @See #checkNotificationsIfLate()
	 */
	public Future<Message> checkNotifications() {
		CheckNotifications checkNotificationsTask = new CheckNotifications(getLauncher());	
		getLauncher().start(checkNotificationsTask);
		return checkNotificationsTask;
	}	
	
	/**
	 * Constructs and starts a {@link UpdateProfilesTask}.
	 */
	public Future<Void> updateProfiles() {
		UpdateProfilesTask updateTask = new UpdateProfilesTask(this);
		getLauncher().start(updateTask);
		return updateTask;
	}

	@Override
	public void init() {
		super.init();
		// init may run again without leave; cancelling the previous task keeps only one refresh
		// loop alive.
		if (this.readProfilesAgainTask != null) {
			this.readProfilesAgainTask.cancel();
		}
		this.readProfilesAgainTask = new ReadProfilesAgainTask();
		getLauncher().start(this.readProfilesAgainTask);
		this.focused();
	}

	@Override
	public Future<?> focused() {
		getLauncher().ping();
		return super.focused();
	}

	@Override
	public void leave() {
		if (this.readProfilesAgainTask != null) {
			this.readProfilesAgainTask.cancel();
			// Cleared so a later init does not cancel an already cancelled task again.
			this.readProfilesAgainTask = null;
		}
		super.leave();
	}

	public AbstractStartPage() {
		registerAction("add", new CreateHandler());
		registerAction("launch", new LaunchHandler());
	}

	/**
	 * Generates the call to the javascript method
	 * <code>showProfile(id, displayName, description, icon, installed, isOnlinePublished, tab, owned, running, inProgress, updateable, publishable, index).</code>
	 * 
	 * @param profile
	 * @param index
	 * @param tab
	 */
	protected void showProfile(final Profile profile, final int index, final int tab) {
		boolean publishable=profile.isPublishable();
		logForPublishable(getLauncher(), profile);
		boolean updateable = profile.isUpdateAvailable() && profile.isInstalled();
		logForUpdatable(getLauncher(), profile);
		
		boolean isPublishedOnlineProfile = profile.isOnline();
		// Argument order must match the javascript signature above. Strings are quoted with single
		// quotes and escaped; booleans and ints are concatenated unquoted. Tab 1 shows the long
		// description, any other tab the subline. The installed flag is true only if a setup file
		// also exists.
		getLauncher().executeScript(
				"showProfile('" + IdGenerator.htmlId(profile.getId()) + "','"
						+ JavascriptBridge.escapeSingleQuote(StringUtils.camelCaseToSpaces(profile.getDisplayname())) + "','"
						+ JavascriptBridge.escapeSingleQuote(tab != 1 ? profile.getSubline() : profile.getLongDescription())
						+ "','" + JavascriptBridge.escapeSingleQuote(profile.getIconFullName()) + "',"
						+ (profile.isInstalled() && isSetupFilePresent(profile)) + "," + isPublishedOnlineProfile
						+ ", " + tab + "," + profile.isOwned() + "," + (profile.getState() == Profile.State.RUNNING)
						+ ","
						+ (profile.getState() == Profile.State.DIRECTOR_IN_PROGRESS
								|| profile.getState() == Profile.State.INSTALL_IN_PROGRESS)
						+ "," + updateable + "," + publishable + "," + index + ")");
	}
	/**
	 * Returns true if the original setup file or the exported setup are present
	 * in file system
	 * 
	 * @param profile
	 * @return
	 */
	private boolean isSetupFilePresent(Profile profile){
		boolean isPresent = false;
		File setupFile = profile.getSetupFile();
		// The original setup file is checked first; the exported one is only a fallback.
		if (setupFile.exists()) {
			isPresent = true;
		} else {
			setupFile = profile.getExportedSetupFile();
			if (setupFile.exists()) {
				isPresent = true;
			}
		}
		return isPresent;
	}
	private void sortPackages() {
		// Positions are applied in ascending order; an id with no profile is skipped and leaves
		// its slot unchanged.
		moveIfProfileExistsTo("epp.package.jee", 0);
		moveIfProfileExistsTo("epp.package.java", 1);
		moveIfProfileExistsTo("epp.package.cpp", 2);
		moveIfProfileExistsTo("epp.package.php", 3);
		moveIfProfileExistsTo("epp.package.cpp", 4);
		moveIfProfileExistsTo("epp.package.committers", 5);
	}

	private void moveIfProfileExistsTo(final String id, final int pos) {
		Profile profile = getLauncher().getModel().getProfile(id, false);
		if (profile != null) {
			try {
				getLauncher().getModel().move(profile, pos);
			} catch (Exception e) {
				getLauncher().log(Level.SEVERE, "Error while sorting or moving profile list", e);
			}
		}

	}

	protected void updateProfileList() {
		sortPackages();
		Launcher launcher = getLauncher();
		// The handleProfile calls must happen between markProfileList and removeMarkedProfiles.
		launcher.executeScript("markProfileList()");
		// Passed as an array so handleProfile can advance the two counters across calls.
		int[] index = new int[2];
		List<Profile> profiles = launcher.getModel().getProfiles();
		Profile startProfile = launcher.getProfile(ProfileUtils.EMPTY_PAGE_PROFILE_ID, false);
		if (startProfile != null) {
			// The empty-page profile is moved to the last position.
			launcher.getModel().move(startProfile, profiles.size() - 1);
		}
		for (Profile profile : profiles) {
			handleProfile(index, profile);
		}
		launcher.executeScript("removeMarkedProfiles()");
	
	}

	protected abstract void handleProfile(final int[] index, final Profile profile);

	int tabFor(Profile profile) {
		// Profiles in category "package" go to tab 1, which makes showProfile use the long
		// description.
		if (profile.hasCategory("package")) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * A logged message; entries with the same text count as equal for one hour
	 * after creation, so the same message is not logged repeatedly.
	 */
	private static class LogEntry {
		long timestamp;
		String log;
		public LogEntry(String log){
			this.log=log;
			this.timestamp=Calendar.getInstance().getTimeInMillis();
		}
		@Override
		public int hashCode() {
			return super.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LogEntry)
			{
				LogEntry otherEntry=(LogEntry)obj;
				return (log.trim().equals(otherEntry.log.trim())
						&& otherEntry.timestamp>System.currentTimeMillis()-1000*60*60);
			}
			return super.equals(obj);
		}
		
	
	}
	private List<LogEntry> logs=new ArrayList<LogEntry>();
	private void logForPublishable(final Launcher launcher, final Profile profile){
		if (profile.isPublishable()){
			StringBuilder sb=new StringBuilder();
			
			// Exactly two diff files are expected; any other count logs SEVERE, but the files are
			// still logged.
			if (profile.getPublishDiffFolder().listFiles().length != 2){
				launcher.log(Level.SEVERE, "Profile {0} is publishable but no files are at Diff Directory", profile.getId());
			}
			for (File f :profile.getPublishDiffFolder().listFiles()){
				sb.append(f.getAbsolutePath()).append("\n");
				try {
					// Each file's absolute path is followed by its contents; a missing file is
					// logged and skipped.
					sb.append(IOUtils.get().readStringFromStream(new FileInputStream(f))).append("\n");
				} catch (FileNotFoundException e) {
					launcher.log(Level.SEVERE, "Could not find file to log {0}", f);
				}
			}
			LogEntry log=new LogEntry(sb.toString());
			// Repeated showProfile calls for the same state log the text only once.
			if (!logs.contains(log)){
				launcher.log(Level.FINE, "Profile {0} is publishable \n {1}", profile.getId(), sb.toString());
				logs.add(log);
			}
			
		}
		
	}
	private void logForUpdatable(final Launcher launcher, final Profile profile){
		if ( profile.isUpdateAvailable() && profile.isInstalled()) {
			StringBuilder sb = new StringBuilder();
			// Logs both modification counts behind the update flag.
			sb.append("getUpstream().getModificationCount() =")
					.append(profile.getUpstream().getModificationCount()).append("\n");
			sb.append("getUpstreamModificationCount() =")
					.append(profile.getUpstreamModificationCount()).append("\n");
			LogEntry log = new LogEntry(sb.toString());
			if (!logs.contains(log)) {
				launcher.log(Level.FINE, "For Profile {0} is a update available with the follwoing modifcation count {1}", profile.getId(),
						sb.toString());
				logs.add(log);
			}
		}

	}
}

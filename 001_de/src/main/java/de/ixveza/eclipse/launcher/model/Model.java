package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.utils.IdGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;

/**
 * Root of the model tree: getParent returns null, so touch stops here. The application is
 * transient and null after deserialization.
 */
public class Model extends Node implements Serializable {

	public static final String PROPERTY_PROFILE = "profile";

	private static final long serialVersionUID = 1L;

	private String licenseAccepted;

	/**
	 * The version must not be null. Only an exact match counts, so accepting a new version
	 * replaces the old one.
	 */
	public boolean isLicenseAccepted(String version) {
		return version.equals(licenseAccepted);
	}

	public void setLicenseAccepted(String version) {
		licenseAccepted = version;
		touch();
	}

	private String workspaceBase, eclipseBase;
	private boolean isBundlePoolingEnabled;
	private transient ApplicationInterface application;
	private List<Profile> profiles = new CopyOnWriteArrayList<>();
	private List<Category> categories = new CopyOnWriteArrayList<>();
	private Session session;
	private long installedOomphVersion;
	private long updateSiteRefreshTime;
	private Map<String, String> updateSiteContents;
	private ProxyContext proxyContext;
	private SetupInformation setupInformation;

	/** @deprecated retained only for migration into the proxy context **/
	@Deprecated
	private List<ProxyCredentials> proxyCredentials;

	private String googleAnalyticsCid;

	private NotificationContext notificationContext;

	private LauncherUsageData launcherUsageData;

	public List<Profile> getProfiles() {
		// A read-only snapshot: later changes to the model do not show in it.
		return Collections.unmodifiableList(new ArrayList<>(profiles));
	}

	/**
	 * Returns all profiles that are shown and are not packages.
	 */
	public List<Profile> getVisibleMyProfiles() {

		List<Profile> profiles = new ArrayList<>();

		for (Profile p : getProfiles()) {
			// filter hidden profiles out
			if (p.isShown() &&
					// filter packages out
					!p.hasCategory("package")
			) {
				profiles.add(p);
			}
		}
		return Collections.unmodifiableList(profiles);
	}

	public List<Category> getCategories() {
		return Collections.unmodifiableList(new ArrayList<>(categories));
	}

	/**
	 * Keeps the concurrent list instance. This neither calls touch nor fires an event.
	 */
	public void setProfiles(List<Profile> profiles) {
		this.profiles.clear();
		this.profiles.addAll(profiles);
	}

	/**
	 * Runs after the default fields are read: it restores the session with the account password,
	 * re-links profiles to this instance, upgrades the category list and moves legacy proxy
	 * credentials into the proxy context.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// If no session was serialized, getSession creates one and restores it itself.
		Session session = getSession();
		if (session.restore(Configuration.getAccountPass())) {
			this.session = session;
		}

		for (Profile profile : getProfiles()) {
			profile.setModel(this);
		}

		// serialized data may hold no category list or a non-concurrent one
		if (categories == null) {
			categories = new CopyOnWriteArrayList<>();
		} else if (categories instanceof ArrayList<?>) {
			categories = new CopyOnWriteArrayList<>(categories);
		}

		// getProxyCredentials moves a deserialized legacy proxyCredentials list into the proxy
		// context and clears the field, so the migration happens once.
		getProxyContext().setCredentials(getProxyCredentials());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The session is not restored from the stream alone; it is saved separately with the
		// account password, and a BackingStoreException becomes an IOException so serialization
		// fails.
		out.defaultWriteObject();

		if (session != null) {
			try {
				session.save(Configuration.getAccountPass());
			} catch (BackingStoreException ex) {
				throw new IOException(ex);
			}

		}
	}

	/**
	 * The id is normalized with IdGenerator.htmlId before matching, and a profile also matches a
	 * predecessor id. A null id throws instead of returning null.
	 */
	public Profile getProfile(String id, boolean create) {
		if (id == null) {
			throw new IllegalArgumentException("id must not be null.");
		}

		id = IdGenerator.htmlId(id);
		for (Profile existingProfile : getProfiles()) {
			if (existingProfile.getId().equals(id) || existingProfile.isIdPredecessor(id)) {
				return existingProfile;
			}
		}

		if (create) {
			Profile profile = new Profile(this, id);
			profiles.add(profile);
			touch();

			// Listeners see a new profile as a change from null to the profile.
			getChangeSupport().firePropertyChange(PROPERTY_PROFILE, null, profile);

			return profile;
		}

		return null;
	}

	/**
	 * @param name
	 *            of category
	 * @param create
	 *            if category shall be created
	 * @return category
	 */
	public Category getCategory(String name, boolean create) {
		if (name == null) {
			throw new IllegalArgumentException("name must not be null.");
		}

		for (Category existingCategory : getCategories()) {
			if (existingCategory.getName().equals(name)) {
				return existingCategory;
			}
		}

		if (create) {
			Category category = new Category(name);
			category.setModel(this);
			categories.add(category);
			touch();
			return category;
		}

		return null;
	}

	/**
	 * An event is fired only if the profile was present. Unlike adding, removal does not call
	 * touch.
	 */
	public synchronized void removeProfile(Profile profile) {
		boolean isRemoved = profiles.remove(profile);
		if (isRemoved) {
			getChangeSupport().firePropertyChange(PROPERTY_PROFILE, profile, null);
		}
	}

	/**
	 * Only favouring moves the profile to the front; unfavouring leaves it in place.
	 */
	public synchronized void setFavorite(Profile profile, boolean favorite) {
		if (favorite) {
			move(profile, 0);
		}
		profile.setFavorite(favorite);
		touch();
	}

	/**
	 * The position counts in the list after removal: with three profiles, pos may be 0 to 2. An
	 * unknown profile throws IllegalArgumentException.
	 */
	public synchronized void move(Profile profile, int pos) {
		if (this.profiles.remove(profile)) {
			profiles.add(pos, profile);
			touch();
		} else {
			throw new IllegalArgumentException("Unknown profile " + profile);
		}
	}

	/**
	 * The result of restore is ignored here; the session is kept either way.
	 */
	public Session getSession() {
		if (session == null) {
			session = new Session();
			session.restore(Configuration.getAccountPass());
		}
		return session;
	}

	public void clearSession() {
		session = null;
	}

	@Override
	protected Node getParent() {
		return null;
	}

	public void setInstalledOomphVersion(long timeStamp) {
		installedOomphVersion = timeStamp;
	}

	public long getInstalledOomphVersion() {
		return installedOomphVersion;
	}

	/**
	 * Read-only view of the live map, so later updates show through it.
	 */
	public Map<String, String> getUpdateSiteContents() {
		if (updateSiteContents == null) {
			updateSiteContents = new LinkedHashMap<>();
		}

		return Collections.unmodifiableMap(updateSiteContents);
	}

	/**
	 * Null empties the map and resets the refresh time to 0; any map, even empty, sets it to now.
	 */
	public void setUpdateSiteContents(Map<String, String> installedRootIUs) {
		getUpdateSiteContents();
		updateSiteContents.clear();

		if (installedRootIUs != null) {
			updateSiteRefreshTime = System.currentTimeMillis();
			updateSiteContents.putAll(installedRootIUs);
		} else {
			updateSiteRefreshTime = 0;
		}
	}

	public void addUpdateSiteContents(String id, String version) {
		getUpdateSiteContents();
		updateSiteContents.put(id, version);
		updateSiteRefreshTime = System.currentTimeMillis();
	}

	public Calendar getUpdateSiteRefreshTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(updateSiteRefreshTime);
		return calendar;
	}

	public synchronized SetupInformation getSetupInformation() {
		if (setupInformation == null) {
			setupInformation = new SetupInformation();
		}

		return setupInformation;
	}

	public synchronized ProxyContext getProxyContext() {
		if (proxyContext == null) {
			proxyContext = new ProxyContext();
		}

		return proxyContext;
	}

	@Deprecated
	public synchronized List<ProxyCredentials> getProxyCredentials() {
		if (proxyCredentials != null) {
			getProxyContext().setCredentials(proxyCredentials);
			proxyCredentials = null;
		}

		return getProxyContext().getCredentials();
	}

	public ApplicationInterface getApplication() {
		return application;
	}

	public void setApplication(ApplicationInterface application) {
		this.application = application;
	}

	/**
	 * Runs the task under the same lock as the synchronized methods such as move and
	 * removeProfile.
	 */
	public synchronized void modify(Runnable runnable) {
		runnable.run();
	}

	public synchronized void sortProfiles(Comparator<? super Profile> comparator) {
		Collections.sort(profiles, comparator);
	}

	public String getWorkspaceBase() {
		return workspaceBase;
	}

	public void setWorkspaceBase(String workspaceBase) {
		this.workspaceBase = workspaceBase;
	}

	public String getEclipseBase() {
		return eclipseBase;
	}

	public void setEclipseBase(String eclipseBase) {
		this.eclipseBase = eclipseBase;
	}

	/**
	 * Created once and then kept, so it survives serialization.
	 */
	public synchronized String getGoogleAnalyticsCid() {
		if (googleAnalyticsCid == null) {
			googleAnalyticsCid = UUID.randomUUID().toString();
		}

		return googleAnalyticsCid;
	}

	/**
	 * @return the notificationContext
	 */
	public synchronized NotificationContext getNotificationContext() {
		if (notificationContext == null) {
			notificationContext = new NotificationContext();
			notificationContext.setModel(this);
		}

		return notificationContext;
	}

	/**
	 * @param notificationContext
	 *            the notificationContext to set
	 */
	public void setNotificationContext(NotificationContext notificationContext) {
		this.notificationContext = notificationContext;
	}

	/**
	 * @return the launcherUsageData
	 */
	public synchronized LauncherUsageData getLauncherUsageData() {
		if (launcherUsageData == null) {
			launcherUsageData = new LauncherUsageData();
		}

		return launcherUsageData;
	}

	/**
	 * @param launcherUsageData
	 *            the launcherUsageData to set
	 */
	public void setLauncherUsageData(LauncherUsageData launcherUsageData) {
		this.launcherUsageData = launcherUsageData;
	}

	/**
	 * @param isBundlePoolingEnabled
	 *            the isBundlePoolingEnabled to set
	 */
	public void setBundlePoolingEnabled(boolean isBundlePoolingEnabled) {
		this.isBundlePoolingEnabled = isBundlePoolingEnabled;
	}

	/**
	 * @return the isBundlePoolingEnabled
	 */
	public boolean isBundlePoolingEnabled() {
		return isBundlePoolingEnabled;
	}

}

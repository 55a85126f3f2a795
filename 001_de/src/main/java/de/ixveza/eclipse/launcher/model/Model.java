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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;

/**
 * Root of the model tree: getParent returns null, so touch stops here. The application is
 * transient and null after deserialization.
 */
public class Model extends PlatformModel implements Serializable {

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

	/** Created with the static tabs on first use, also for models saved before tabs existed. */
	private List<ProfilesTab> tabs;
	private List<Feature> features;
	/** The server's error report setting (below 1 off, 1 on, 2 or more with details); null = unknown. */
	private Integer errorReportMode;
	private Double zoomLevelPercentage;
	private boolean termsDeclined;
	private boolean reportTermsUpdate;
	private Set<Profile> profilesShownAsDeleted;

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
	public synchronized Profile getProfile(String id, boolean create) {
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
	 * Like getProfile(id, create); the categories are added to the profile found or created.
	 */
	public Profile getProfile(String id, boolean create, Category... categories) {
		Profile profile = getProfile(id, create);
		if (profile != null) {
			for (Category category : categories) {
				profile.addCategory(category);
			}
		}
		return profile;
	}

	/**
	 * Finds the feature by its key; with create, a missing one is added to the model.
	 */
	public synchronized Feature getFeature(String key, boolean create) {
		if (features == null) {
			features = new CopyOnWriteArrayList<>();
		}
		for (Feature feature : features) {
			if (key.equals(feature.getKey())) {
				return feature;
			}
		}
		if (!create) {
			return null;
		}
		Feature feature = new Feature();
		feature.setKey(key);
		feature.setModel(this);
		features.add(feature);
		touch();
		return feature;
	}

	/**
	 * @param name
	 *            of category
	 * @param create
	 *            if category shall be created
	 * @return category
	 */
	public synchronized Category getCategory(String name, boolean create) {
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
			// a position past the end (StartPage sorts packages up to 5) appends instead of losing the profile
			profiles.add(Math.min(pos, profiles.size()), profile);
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
	public void setUpdateSiteContents(Map<String, String> contents) {
		getUpdateSiteContents();
		updateSiteContents.clear();

		if (contents != null) {
			updateSiteRefreshTime = System.currentTimeMillis();
			updateSiteContents.putAll(contents);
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

	private synchronized List<ProfilesTab> internalTabs() {
		if (tabs == null) {
			tabs = new CopyOnWriteArrayList<>();
			initStaticTabs();
		}
		return tabs;
	}

	/**
	 * The tabs in display order; a snapshot.
	 */
	public List<ProfilesTab> getTabs() {
		return Collections.unmodifiableList(new ArrayList<>(internalTabs()));
	}

	/**
	 * The tab with this id, or null.
	 */
	public ProfilesTab getTabById(Integer id) {
		for (ProfilesTab tab : internalTabs()) {
			if (tab.getId() != null && tab.getId().equals(id)) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Appends the tab (once) and makes this its model.
	 */
	synchronized void addTab(ProfilesTab tab) {
		if (!internalTabs().contains(tab)) {
			internalTabs().add(tab);
			tab.setModel(this);
			touch();
		}
	}

	/**
	 * Adds the built-in tabs (My Profiles, Packages) that are missing.
	 */
	public synchronized void initStaticTabs() {
		for (ProfilesTab.StaticTabs staticTab : ProfilesTab.StaticTabs.values()) {
			if (getTabById(staticTab.getId()) == null) {
				addTab(staticTab.create());
			}
		}
	}

	/**
	 * Leaves exactly one active tab: the first active one, else the first visible tab, else the
	 * first tab.
	 */
	public synchronized void ensureActiveTabs() {
		ProfilesTab active = null;
		for (ProfilesTab tab : internalTabs()) {
			if (tab.isActive()) {
				if (active == null) {
					active = tab;
				} else {
					tab.setActive(false);
				}
			}
		}
		if (active == null && !internalTabs().isEmpty()) {
			ProfilesTab first = internalTabs().get(0);
			for (ProfilesTab tab : internalTabs()) {
				if (!tab.isHidden()) {
					first = tab;
					break;
				}
			}
			first.setActive(true);
		}
	}

	/**
	 * The active tab; ensureActiveTabs runs first, so there always is one.
	 */
	public ProfilesTab getActiveTab() {
		ensureActiveTabs();
		for (ProfilesTab tab : internalTabs()) {
			if (tab.isActive()) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * A new deletable profiles tab named {@link ProfilesTab#DEFAULT_TAB_NAME} right of the given
	 * tab (null or unknown: at the end), with the highest id plus one.
	 */
	public synchronized ProfilesTab createTab(ProfilesTab tabToTheLeft) {
		int id = 0;
		for (ProfilesTab tab : internalTabs()) {
			id = Math.max(id, tab.getId());
		}
		if (id >= ProfilesTab.MAXIMUM_TAB_INDEX) {
			throw new IllegalStateException("No tab id left.");
		}
		ProfilesTab tab = new ProfilesTab();
		tab.setId(id + 1);
		tab.setName(ProfilesTab.DEFAULT_TAB_NAME);
		tab.setDeleteable(true);
		int index = internalTabs().indexOf(tabToTheLeft);
		internalTabs().add(index < 0 ? internalTabs().size() : index + 1, tab);
		tab.setModel(this);
		touch();
		return tab;
	}

	/**
	 * Removes a deletable tab. Its shown profiles that are in no other tab go back to Packages or My
	 * Profiles. The removed tab keeps its active flag (DeleteTabHandler activates a neighbour).
	 */
	public synchronized void deleteTab(ProfilesTab tab) {
		if (!tab.isDeleteable()) {
			throw new IllegalArgumentException("Tab " + tab.getName() + " cannot be deleted.");
		}
		if (!internalTabs().remove(tab)) {
			return;
		}
		for (Profile profile : tab.getProfiles()) {
			profile.removeTab(tab);
			if (profile.getTabs().isEmpty() && profile.shouldBeContainedInTab()) {
				ProfilesTab.StaticTabs home = profile.hasCategory("package") ? ProfilesTab.StaticTabs.PACKAGES : ProfilesTab.StaticTabs.MY_PROFILES;
				getTabById(home.getId()).addProfile(profile);
			}
		}
		touch();
	}

	/**
	 * Moves the tab to the position; with visibleIndex the position counts only tabs that are not
	 * hidden (as the page shows them).
	 */
	public synchronized void moveTab(Integer tabId, Integer position, boolean visibleIndex) {
		ProfilesTab tab = getTabById(tabId);
		if (tab == null) {
			throw new IllegalArgumentException("Unknown tab " + tabId);
		}
		List<ProfilesTab> list = internalTabs();
		list.remove(tab);
		int index = position;
		if (visibleIndex) {
			index = list.size();
			int visible = 0;
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isHidden() && visible++ == position) {
					index = i;
					break;
				}
			}
		}
		list.add(Math.max(0, Math.min(index, list.size())), tab);
		touch();
	}

	/**
	 * The nearest tab right of the given one that is not hidden, or null.
	 */
	public ProfilesTab getRightVisibleNeighbour(ProfilesTab tab) {
		return getVisibleNeighbour(tab, 1);
	}

	/**
	 * The nearest tab left of the given one that is not hidden, or null.
	 */
	public ProfilesTab getLeftVisibleNeighbour(ProfilesTab tab) {
		return getVisibleNeighbour(tab, -1);
	}

	private ProfilesTab getVisibleNeighbour(ProfilesTab tab, int step) {
		List<ProfilesTab> list = getTabs();
		int index = list.indexOf(tab);
		if (index >= 0) {
			for (index += step; index >= 0 && index < list.size(); index += step) {
				if (!list.get(index).isHidden()) {
					return list.get(index);
				}
			}
		}
		return null;
	}

	/**
	 * -1 when the server's setting is unknown.
	 */
	public int getErrorReportMode() {
		return errorReportMode == null ? -1 : errorReportMode;
	}

	public void setErrorReportMode(Integer errorReportMode) {
		this.errorReportMode = errorReportMode;
	}

	/**
	 * Null while the user never zoomed.
	 */
	public Double getZoomLevelPercentage() {
		return zoomLevelPercentage;
	}

	public void setZoomLevelPercentage(double zoomLevelPercentage) {
		this.zoomLevelPercentage = zoomLevelPercentage;
	}

	/**
	 * Set when the user declined updated terms (the account is then disabled).
	 */
	public void setTermsDeclined(boolean termsDeclined) {
		this.termsDeclined = termsDeclined;
	}

	/**
	 * Whether updated terms are still to be reported to the user.
	 */
	public void setReportTermsUpdate(boolean reportTermsUpdate) {
		this.reportTermsUpdate = reportTermsUpdate;
	}

	/**
	 * The profiles the user was already told were deleted online; live and modifiable.
	 */
	public synchronized Set<Profile> getProfilesShownAsDeleted() {
		if (profilesShownAsDeleted == null) {
			profilesShownAsDeleted = Collections.synchronizedSet(new LinkedHashSet<>());
		}
		return profilesShownAsDeleted;
	}

}

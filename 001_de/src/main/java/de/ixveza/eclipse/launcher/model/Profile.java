package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.behavior.ProfileContentSynchronizer;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

public class Profile extends Node implements Serializable {

	public static class OwnedFirstComparator implements Comparator<Profile> {

		public final static OwnedFirstComparator INSTANCE = new OwnedFirstComparator();

		@Override
		public int compare(Profile o1, Profile o2) {
			if (o1.isOwned() != o2.isOwned()) {
				return o1.isOwned() ? -1 : 1;
			}
			return 0;
		}

	}

	public static class ShownFirstComparator implements Comparator<Profile> {

		public final static ShownFirstComparator INSTANCE = new ShownFirstComparator();

		@Override
		public int compare(Profile o1, Profile o2) {
			if (o1.isVisible() != o2.isVisible()) {
				return o1.isVisible() ? -1 : 1;
			}
			return 0;
		}

	}

	public static class ProfilesFirstComparator implements Comparator<Profile> {

		public final static ProfilesFirstComparator INSTANCE = new ProfilesFirstComparator();

		@Override
		public int compare(Profile o1, Profile o2) {
			if (o1.hasCategory("package") != o2.hasCategory("package")) {
				// Package profiles sort after the others.
				return o1.hasCategory("package") ? 1 : -1;
			}
			return 0;
		}

	}

	public static class ProfilePackageShownChainedComparator implements Comparator<Profile> {

		public static final ProfilePackageShownChainedComparator INSTANCE;
		static {
			// Visible first, then non-package profiles.
			List<Comparator<Profile>> list = new ArrayList<>();
			list.add(ShownFirstComparator.INSTANCE);
			list.add(ProfilesFirstComparator.INSTANCE);
			INSTANCE = new ProfilePackageShownChainedComparator(list);
		}

		private List<Comparator<Profile>> listComparators;

		ProfilePackageShownChainedComparator(List<Comparator<Profile>> comparators) {
			listComparators = comparators;
		}

		@Override
		public int compare(Profile o1, Profile o2) {
			// The first non-zero result wins. Ties give 0, so a stable sort keeps the existing
			// order.
			for (Comparator<Profile> comparator : listComparators) {
				int result = comparator.compare(o1, o2);
				if (result != 0)
					return result;
			}
			return 0;
		}
	}

	public Profile() {
	}

	protected Profile(Model model, String id) {
		this();
		setModel(model);
		setId(id);
	}

	public static enum State {
		NOT_INSTALLED, INSTALL_IN_PROGRESS, INSTALLED, INSTALLED_CANNOT_LAUNCH, DIRECTOR_IN_PROGRESS, RUNNING;
	}

	/**
	 * The keys of a profile's properties on the server (form encoded).
	 */
	public static enum ProfileProperty {
		PROFILE_ID("profileId"), DISPLAY_NAME("displayName"), SUBLINE("subline"), LONG_DESCRIPTION("longDescription"), ICON("icon"),
		PRIVATE("private"), DELETED("deleted"), EXECUTABLE_NAME("executableName"), UPSTREAM_ID("upstreamId"), CATEGORIES("categories"),
		INSTALLATION_COUNT("installationCount"), SHARED_TIME("sharedTime"), CONTENT_DESCRIPTION("contentDescription"), VERSION("version"),
		OWNER("owner"), TAGS("tags"), FLAGS("flags"), VISIBILITY("visibility"), UPDATE_MODE("updateMode"),
		ACCESS_ALLOWED_FOR("accessAllowedFor"), CONTENT_CONTAINERS("contentContainers");

		private final String key;

		ProfileProperty(String key) {
			this.key = key;
		}

		public String get(Map<String, String> properties) {
			return properties.get(key);
		}

		public void put(Map<String, String> properties, String value) {
			properties.put(key, value);
		}
	}

	/**
	 * Where the installed setup of a profile came from: its own online version or its upstream.
	 */
	public static enum UpdateSource {
		ONLINE, UPSTREAM;
	}

	/**
	 * How a profile takes changes of its upstream.
	 */
	public static enum UpdateMode {
		GET_NOTIFIED, AUTOMATIC;
	}

	/**
	 * Who may see an uploaded profile; SHARED means the members named in accessAllowedFor.
	 */
	public static enum Visibility {
		PRIVATE, SHARED, PUBLIC;
	}

	public static final String UPDATED_FILE_SUFFIX = ".updated";

	private static final long serialVersionUID = 1L;

	public static final String PROPERTY_ID = "id";

	public static final String PROPERTY_DELETED = "deleted";

	private State state = State.NOT_INSTALLED;

	private String id;

	private String displayname;

	/**
	 * @deprecated use {@link #state} instead.
	 */
	@Deprecated
	private boolean installed;

	private boolean online;

	private LocalEclipseInstallation localEclipseInstallation;

	private LocalWorkspace localWorkspace;

	@Deprecated
	private String setupFile;
	/**
	 * @deprecated use {@link #getSubline()} instead.
	 */
	@Deprecated
	private String description;
	private String subline;
	private boolean favorite;

	private String longDescription;

	/**
	 * Fields missing from older serialized data come back as null or false, because field
	 * initializers do not run on deserialization. The state is derived from the deprecated
	 * installed flag, and description moves to subline only if subline is unset. Both are then
	 * dropped. visible and privateProfile default to true.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		if (state == null) {
			state = installed ? State.INSTALLED : State.NOT_INSTALLED;
		}
		if (description != null) {
			if (subline == null)
				subline = description;
			description = null;
		}
		if (visible == null) {
			visible = true;
		}
		if (privateProfile == null) {
			privateProfile = true;
		}
	}

	public boolean isFavorite() {

		return favorite;
	}

	public String getLongDescription() {
		return longDescription == null ? "" : longDescription;
	}

	public void setLongDescription(String profilDescription) {
		settingsChanged(longDescription, profilDescription);
		this.longDescription = profilDescription;
	}

	/**
	 * @return the absolute path of the workspace folder, or {@code null} if there is none.
	 */
	public String getWorkspaceLocation() {
		return localWorkspace == null || localWorkspace.getPath() == null ? null : localWorkspace.getPath().getAbsolutePath();
	}

	public String getId() {

		return id;
	}

	boolean settingsChanged = false;
	private String iconFullName;

	private boolean owned;

	/**
	 * The flag is set only when the values differ (null-safe) and stays set until published().
	 */
	protected boolean settingsChanged(Object oldValue, Object newValue) {
		touchIfDifferent(oldValue, newValue);
		if (oldValue == null) {
			if (newValue != null) {
				settingsChanged = true;
				return true;
			}
		}
		else if (!oldValue.equals(newValue)) {
			settingsChanged = true;
			return true;
		}
		return false;
	}

	protected boolean setId(String id) {
		String oldId = this.id;
		boolean isChange = touchIfDifferent(this.id, id);
		this.id = id;
		if (isChange) {
			// Only a real change from a non-null id is recorded, so the first assignment leaves no
			// predecessor.
			if (oldId != null) {
				synchronized (this) {
					getPredecessorIds().add(oldId);
				}
			}
			getChangeSupport().firePropertyChange(PROPERTY_ID, oldId, this.id);
		}
		return isChange;
	}

	public void changeId(String id) throws IOException {
		if (this.id != null) {
			// The file names are built from the id, so the old names must be taken before setId
			// changes it.
			File oldSetupFile = getSetupFile();
			File oldSetupFileMarker = getSetupFileMarker();
			File oldExportedSetupFile = getExportedSetupFile();
			boolean changed = setId(id);
			// handle setup file rename (which normally should exist unless something weird had
			// happend).
			if (changed) {
				File newSetupFile = getSetupFile();
				File newSetupFileMarker = getSetupFileMarker();
				File newExportedSetupFile = getExportedSetupFile();
				rename(oldSetupFile, newSetupFile);
				rename(oldSetupFileMarker, newSetupFileMarker);
				rename(oldExportedSetupFile, newExportedSetupFile);
			}
		}
		else {
			setId(id);
		}
	}

	/**
	 * A missing source does not leave a stale file under the new name, so the new id holds exactly
	 * what the old id had. With equal paths nothing is done.
	 */
	private void rename(File oldFile, File newFile) throws IOException {
		if (oldFile != null && oldFile.equals(newFile))
			return;
		// New setup file should normally not exist, but to be stable we override it.
		if (oldFile != null && oldFile.exists()) {
			Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else if (newFile != null && newFile.exists()) {
			newFile.delete();
		}
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		settingsChanged(this.displayname, displayname);
		this.displayname = displayname;
	}

	public boolean isInstalled() {
		// Any state from INSTALLED onwards counts as installed. A new enum value must be added
		// here, or this throws.
		switch (state) {
		case INSTALL_IN_PROGRESS:
		case NOT_INSTALLED:
			return false;
		case INSTALLED:
		case INSTALLED_CANNOT_LAUNCH:
		case DIRECTOR_IN_PROGRESS:
		case RUNNING:
			return true;
		default:
			throw new IllegalStateException("Unknown state " + state);
		}
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		touchIfDifferent(this.online, online);
		this.online = online;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		touchIfDifferent(this.owned, owned);
		this.owned = owned;
	}

	public String getInstallLocation() {
		return localEclipseInstallation == null ? null : localEclipseInstallation.getLocation();
	}

	public void setFavorite(boolean favorite) {
		touchIfDifferent(this.favorite, favorite);
		this.favorite = favorite;
		// Favorite implies visible. setVisible(false) in turn clears favorite, and neither
		// direction calls back, so there is no recursion.
		if (favorite) {
			setVisible(true);
		}
	}

	public String getIconFullName() {
		return iconFullName;
	}

	public void setIconFullName(String iconFullName) {
		settingsChanged(this.iconFullName, iconFullName);
		this.iconFullName = iconFullName;
	}

	@Override
	public String toString() {
		return getDisplayname();
	}

	public String getSubline() {
		return subline;
	}

	public void setSubline(String subline) {
		settingsChanged(this.subline, subline);
		this.subline = subline;
	}

	public void setLocalWorkspace(LocalWorkspace localWorkspace) {
		settingsChanged(this.localWorkspace, localWorkspace);
		this.localWorkspace = localWorkspace;
	}

	public void setLocalEclipseInstallation(LocalEclipseInstallation localEclipseInstallation) {
		settingsChanged(this.localEclipseInstallation, localEclipseInstallation);
		this.localEclipseInstallation = localEclipseInstallation;
	}

	public LocalEclipseInstallation getLocalEclipseInstallation() {
		return localEclipseInstallation;
	}

	public LocalWorkspace getLocalWorkspace() {
		return localWorkspace;
	}

	public static final String[] ICONS = { "heart", "cloud", "star", "tv", "sound", "video", "trash", "user", "key", "search", "settings", "camera", "tag", "lock", "bulb", "pen", "diamond", "display", "location", "eye", "bubble", "stack", "cup", "phone", "news", "mail", "like",
			"photo", "note", "clock", "paperplane", "params", "banknote", "data", "music", "megaphone", "study", "lab", "food", "t-shirt", "fire", "clip", "shop", "calendar", "vallet", "vynil", "truck", "world" };

	public static final String[] COLORS = { "brown", "grey", "orange", "red", "violet", "blue" };

	public static String randomIcon(String existing) {
		existing = (existing == null ? "" : existing);
		String[] splitted = existing.split(" ");
		for (String split : splitted) {
			// The first word that is a known color or icon is kept and the other half is
			// randomized: "red tv" gives "red " plus a random icon.
			if (Arrays.asList(COLORS).contains(split)) {
				return split + " " + ICONS[(int) (Math.random() * ICONS.length)];
			}
			if (Arrays.asList(ICONS).contains(split)) {
				return COLORS[(int) (Math.random() * COLORS.length)] + " " + split;
			}
		}
		return COLORS[(int) (Math.random() * COLORS.length)] + " " + ICONS[(int) (Math.random() * ICONS.length)];
	}

	public static String randomIcon() {
		return randomIcon("");
	}

	public static String randomIcon(int seed) {
		// The same seed always yields the same color and icon.
		Random random = new Random(seed);
		return COLORS[random.nextInt(COLORS.length)] + " " + ICONS[random.nextInt(ICONS.length)];
	}

	private long onlineModificationCount;

	private Model model;

	private Profile upstream;

	private long upstreamModificationCount;

	public File getSetupFile() {
		// Creates the profiles folder as a side effect. The file is <id>.setup.
		final File directory = new File(getModel().getApplication().getRoamingDataDirectory(), "profiles");
		directory.mkdirs();
		return new File(directory, getId() + ".setup");
	}

	public File getSetupFileMarker() {
		File setupFile = getSetupFile();
		return getMarkerFile(setupFile);
	}

	private File getMarkerFile(File setupFile) {
		// For example abc.setup gives abc.setup.updated.
		return new File(setupFile.getParentFile(), setupFile.getName() + UPDATED_FILE_SUFFIX);
	}

	private void updateSetupFileMarker() throws IOException {
		File markerFile = getSetupFileMarker();
		File setupFile = getSetupFile();
		if (!markerFile.isFile())
			markerFile.createNewFile();
		// The marker carries the setup file's modification time, not the current time.
		markerFile.setLastModified(setupFile.lastModified());
	}

	@Override
	protected Node getParent() {
		return getModel();
	}

	public Model getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	void setModel(Model model) {
		this.model = model;
	}

	public File getExportedSetupFile() {
		// Profiles in the noexport category have no exported file, so this returns null.
		if (!hasCategory("noexport")) {
			File location = getSetupFile();
			File profilesFolder = location.getParentFile();
			return new File(profilesFolder, "exported-" + location.getName());
		}
		return null;
	}

	public File getUploadSetupFile() {
		File uploadFile = getExportedSetupFile();
		// Fallback order is exported file, own setup file, upstream's setup file, then the
		// exported file again. The result may be null or may not exist.
		if (uploadFile == null || !uploadFile.isFile()) {
			uploadFile = getSetupFile();
			if (!uploadFile.isFile() && getUpstream() != null) {
				uploadFile = getUpstream().getSetupFile();
				if (!uploadFile.isFile()) {
					uploadFile = getExportedSetupFile();
				}
			}
		}
		return uploadFile;
	}

	/**
	 * @param uploadFile
	 * @throws IOException
	 */
	public void copyUploadedSetupFile(File uploadFile) throws IOException {
		File setupFile = getSetupFile();
		if (!uploadFile.equals(setupFile) && !IOUtils.get().contentEquals(uploadFile, setupFile))
			IOUtils.get().fileCopy(uploadFile, setupFile);
		File exportedFile = getExportedSetupFile();
		// The marker takes the setup file's timestamp only when the uploaded file matches the
		// exported file.
		if (exportedFile != null && exportedFile.isFile() && (uploadFile.equals(exportedFile) || IOUtils.get().contentEquals(uploadFile, exportedFile))) {
			updateSetupFileMarker();
		}
	}

	public long getOnlineModificationCount() {
		return onlineModificationCount;
	}

	public void setOnlineModificationCount(long onlineModificationCount) {
		this.onlineModificationCount = onlineModificationCount;
	}

	public State getState() {
		return state;
	}

	/**
	 * Sets the state for this profile. For atomic state changes see {@link #lockState()}.
	 * 
	 * @throws IllegalStateException
	 *             if the state is currently locked.
	 */
	public void setState(State status) {
		// Lock holders change the state through CloseableLock.setState instead.
		if (isStateLocked())
			throw new IllegalStateException("Profile state is currently locked.", latchAcquireTrace);
		setStateInternal(status);
	}

	private void setStateInternal(State status) {
		touchIfDifferent(state, status);
		this.state = status;
	}

	private Boolean visible = true;

	private Boolean privateProfile;

	private boolean hasExportedSetupFileChanges;

	private long exportedSetupFileLastModified;

	private List<Category> categories;

	private transient Throwable latchAcquireTrace;

	private transient CountDownLatch stateLatch;

	private boolean deleted;

	@Deprecated
	private boolean deletedLocally;

	private long installationCount;

	private long sharedTime;

	private String contentDescription;

	private Set<String> predecessorIds;

	/** Online version of this profile, the one installed, and the upstream's version it is based on. */
	private Integer version, installedVersion, upstreamVersion;

	/** Tags and flags are JSON array text; accessAllowedFor names the members of a SHARED profile. */
	private String owner, tags, flags, contentContainers, accessAllowedFor;

	private Visibility visibility;

	private UpdateMode updateMode;

	private List<ProfilesTab> tabs;

	/**
	 * Creates a forked copy of this profile. The fork gets the opposite {@link #isPrivate()} state
	 * and this profile as its upstream.
	 * 
	 * @return a copy of this profile.
	 * @throws IOException
	 */
	public Profile fork() throws IOException {
		// A private profile can have only one public version.
		if (isPrivate() && getPublicVersion() != null) {
			throw new IllegalStateException("Cannot fork a private profile again.");
		}
		Profile fork = createCopy();
		fork.setPrivate(!isPrivate());
		fork.setUpstream(this);
		// Recording the current count makes isUpdateAvailable() false until this profile changes
		// again.
		fork.setUpstreamModificationCount(getModificationCount());
		return fork;
	}

	/**
	 * Creates a upstream copy of this online profile and sets a reference to it.
	 * 
	 * @return a copy of this profile.
	 * @throws IOException
	 */
	public Profile createUpstream() throws IOException {
		if (!isOnline()) {
			throw new IllegalStateException("Only online profiles can create upstream profiles.");
		}
		File setupFile = getSetupFile();
		if (setupFile == null || !setupFile.isFile()) {
			throw new IllegalStateException("Profiles must have a local setup file to create an upstream for them.");
		}
		Profile upstream = createCopy();
		// The copy becomes this profile's upstream. updated() then syncs the count so that no
		// update shows at once.
		setUpstream(upstream);
		upstream.setPrivate(false);
		updated();
		return upstream;
	}

	private void copySetupFile(File setupFile) throws IOException {
		File newSetupFile = getSetupFile();
		IOUtils.get().fileCopy(setupFile, newSetupFile);
	}

	/**
	 * Creates an owned copy of this profile in the model, keeping this profile's upstream.
	 * 
	 * @return the copy.
	 * @throws IOException
	 */
	public Profile createCopy() throws IOException {
		// The millisecond suffix keeps copies of the same id apart, for example
		// local-copy-of-abc-1700000000000.
		Profile copy = getModel().getProfile("local-copy-of-" + getId() + "-" + System.currentTimeMillis(), true);
		copy.setModel(getModel());
		copy.setOwned(true);
		copyTo(copy);
		// The copy keeps this profile's upstream. fork() replaces it afterwards.
		copy.setUpstream(getUpstream());
		copy.setUpstreamModificationCount(getUpstreamModificationCount());
		return copy;
	}

	/**
	 * @param upstream
	 *            the upstream profile.
	 */
	public void setUpstream(Profile upstream) {
		touchIfDifferent(this.upstream, upstream);
		this.upstream = upstream;
	}

	public List<Profile> getDownstreamProfiles() {
		List<Profile> result = new LinkedList<>();
		for (Profile profile : getModel().getProfiles()) {
			// Identity, not equals: only profiles that hold this very instance as upstream.
			if (profile.getUpstream() == this)
				result.add(profile);
		}
		return result;
	}

	/**
	 * @return The upstream profile.
	 * @see #setUpstream(Profile)
	 */
	public Profile getUpstream() {
		return upstream;
	}

	public boolean isUpdateAvailable() {
		if (getUpstream() != null)
			return getUpstream().getModificationCount() != getUpstreamModificationCount();
		return false;
	}

	public long getUpstreamModificationCount() {
		return upstreamModificationCount;
	}

	public void setUpstreamModificationCount(long upstreamModificationCount) {
		this.upstreamModificationCount = upstreamModificationCount;
	}

	/**
	 * @param visible
	 *            visibility of this profile.
	 */
	public void setVisible(boolean visible) {
		touchIfDifferent(this.visible, visible);
		this.visible = visible;
		if (!visible) {
			setFavorite(false);
		}
	}

	/**
	 * @return visibility of this profile.
	 */
	public boolean isVisible() {
		return visible;
	}

	public boolean isPrivate() {
		// An uninitialized profile is logged and treated as public.
		if (privateProfile == null) {
			LogManager.get().log(Level.SEVERE, "Profile {0} (id={1}) not correctly initialized.", getDisplayname(), getId(), new IllegalStateException("Profile not correctly initialized."));
			return false;
		}
		return privateProfile;
	}

	public void setPrivate(boolean privateProfile) {
		touchIfDifferent(this.privateProfile, privateProfile);
		this.privateProfile = privateProfile;
	}

	public Profile getPublicVersion() {
		// Public profiles throw rather than returning null.
		if (!isPrivate())
			throw new IllegalArgumentException("Only private profiles have a public version.");
		List<Profile> downstreamProfiles = getDownstreamProfiles();
		// A private profile may have at most one downstream. Having none gives null.
		if (downstreamProfiles.size() == 1) {
			return downstreamProfiles.get(0);
		}
		if (downstreamProfiles.size() > 1)
			throw new IllegalStateException("Private profile with more than one downstream.");
		return null;

	}

	/**
	 * Copies the properties from this profile to the given profile.
	 * 
	 * @throws IOException
	 */
	public void copyTo(Profile copy) throws IOException {
		copy.setIconFullName(getIconFullName());
		copy.setLongDescription(getLongDescription());
		copy.setDisplayname(getDisplayname());
		copy.setSubline(getSubline());
		copy.setContentDescription(getContentDescription());
		for (Category category : getCategories()) {
			// The package category is never copied.
			if (!"package".equals(category.getName()))
				copy.addCategory(category);
		}
		File setupFile = getSetupFile();
		if (setupFile != null && setupFile.isFile()) {
			try {
				copy.copySetupFile(setupFile);
			} catch (IOException e) {
				// A copy whose setup file could not be written is taken out of the model before
				// the error is passed on.
				getModel().getProfiles().remove(copy);
				throw e;
			}
		}
	}

	public void updated() {
		Profile upstream = getUpstream();
		if (upstream != null)
			setUpstreamModificationCount(upstream.getModificationCount());
	}

	public void published() {
		this.settingsChanged = false;
	}

	public boolean isPublishable() {
		return isPrivate() && getPublicVersion() != null //
				&& getPublicVersion().isUpdateAvailable() && isInstalled() && (hasExportedSetupFileChanges || settingsChanged);
	}

	/**
	 * Checks whether the exported setup file has changed since last call.
	 */
	public boolean checkExportedSetupFile() {
		// The flag is reset on every call. Files are compared only when the exported file's
		// timestamp differs from the last one seen. The timestamp is recorded even if reading
		// fails or the current setup file is missing, so the same file is not checked again.
		File exported = getExportedSetupFile();
		hasExportedSetupFileChanges = false;
		if (exported != null && exported.isFile() && exportedSetupFileLastModified != exported.lastModified()) {
			File current = getSetupFile();
			if (current != null && current.isFile()) {
				try {
					if (!IOUtils.get().trimmedContentEquals(exported, current)) {
						touch();
						// Both versions are kept in the publish diff folder, named
						// <id>.current.setup and <id>.changed.setup.
						IOUtils.get().fileCopy(current, new File(getPublishDiffFolder(), id + ".current.setup"));
						IOUtils.get().fileCopy(exported, new File(getPublishDiffFolder(), id + ".changed.setup"));
						hasExportedSetupFileChanges = true;
					}
				} catch (IOException e) {
					LogManager.get().log(Level.SEVERE, "Failed to read exported or current setup file.", e);
				}
			}
			this.exportedSetupFileLastModified = exported.lastModified();
		}
		return hasExportedSetupFileChanges;
	}

	public File getPublishDiffFolder() {
		// Folder is <profiles>/update/<id>, created if absent.
		File updateDiffFolder = new File(getSetupFile().getParentFile().getAbsolutePath() + "/update/" + id);
		if (!updateDiffFolder.exists()) {
			updateDiffFolder.mkdirs();
		}
		return updateDiffFolder;
	}

	public Boolean getPrivate() {
		return privateProfile;
	}

	/**
	 * @return the categories of this profile.
	 */
	public List<Category> getCategories() {
		// Returns a snapshot, so later changes to the list do not show in it.
		if (categories != null)
			return Collections.unmodifiableList(new ArrayList<Category>(categories));
		return Collections.emptyList();
	}

	/**
	 * @param category
	 *            the category to add
	 */
	public synchronized void addCategory(Category category) {
		// Created lazily. Duplicates by equals are ignored.
		if (categories == null)
			categories = new CopyOnWriteArrayList<>();
		if (!categories.contains(category))
			categories.add(category);
	}

	/**
	 * @param category
	 *            the category to remove
	 */
	public void removeCategory(Category category) {
		if (categories != null) {
			categories.remove(category);
		}
	}

	public boolean hasCategory(String name) {
		return getCategories().contains(getModel().getCategory(name, false));
	}

	public boolean isShown() {
		// Shown if visible (or on the legacy locally-deleted flag) and either private and owned,
		// or public, not owned and with no downstream or with the package category.
		return (isVisible() || isDeletedLocally()) //
				&& ((isPrivate() && isOwned()) //
						|| (!isPrivate() && (!isOwned() && (getDownstreamProfiles().size() == 0 || hasCategory("package")))));
	}

	public abstract class CloseableLock implements AutoCloseable {

		@Override
		public abstract void close();

		public void setState(State state) {
			setStateInternal(state);
		}

	}

	/**
	 * @return {@code true} if this profile's state is currently locked else {@code false}.
	 */
	public synchronized boolean isStateLocked() {
		// close() only counts the latch down and leaves it in the field until the next lockState()
		// clears it, so a latch with count 0 still counts as unlocked.
		return stateLatch != null && stateLatch.getCount() > 0;
	}

	/**
	 * Acquires an exclusive lock to this profile's state. If the state is already locked, this
	 * method will block until the state is unlocked again.
	 * <p>
	 * Atomic State changes are done like this:
	 * 
	 * <pre>
	 * try (CloseableLock lock = profile.lockState()) {
	 * 	// do some work ...
	 * 	lock.setState(State.RUNNING);
	 * }
	 * </pre>
	 * </p>
	 * 
	 * @return A {@link CloseableLock} whose {@link CloseableLock#close()} unlocks this profile's
	 *         state.
	 * @throws InterruptedException
	 */
	public CloseableLock lockState() throws InterruptedException {
		// The latch acts as a lock that can be waited on without holding this monitor. Only a
		// caller that finds no latch creates one and returns; everyone else waits, clears the
		// spent latch if no other caller has replaced it, and loops to try again.
		while (true) {
			CountDownLatch stateLatch;
			synchronized (this) {
				stateLatch = this.stateLatch;
				if (stateLatch == null) {
					final CountDownLatch newLatch = new CountDownLatch(1);
					this.stateLatch = newLatch;
					// Kept so that setState() can throw with the holder's acquire site as the
					// cause.
					latchAcquireTrace = new Throwable("Lock acquired here.");
					return new CloseableLock() {
						@Override
						public void close() {
							newLatch.countDown();
						}
					};
				}
			}
			// Always true here: a null latch has already returned above.
			if (stateLatch != null) {
				// Wait without holding the local lock.
				stateLatch.await();
				// And remove the latch, in case no one was faster.
				synchronized (this) {
					if (this.stateLatch == stateLatch) {
						this.stateLatch = null;
					}
				}
			}
		}
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
		// Deleting also hides the profile, and through setVisible() clears favorite.
		setVisible(!deleted);
		// Old and new always differ here, so the event always fires, even when the value has not
		// changed.
		getChangeSupport().firePropertyChange(PROPERTY_DELETED, !this.deleted, this.deleted);
	}

	/**
	 * @return {@code true} if this profile is deleted else {@code false}
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @return {@code true} if this profile is locally deleted else {@code false}
	 * @deprecated do not use.
	 */
	@Deprecated
	public boolean isDeletedLocally() {
		return deletedLocally;
	}

	/**
	 * @deprecated do not use.
	 */
	@Deprecated
	public void setDeletedLocally(boolean deletedLocally) {
		this.deletedLocally = deletedLocally;
	}

	public long getInstallationCount() {
		return installationCount;
	}

	public void setInstallationCount(long installationCount) {
		this.installationCount = installationCount;
	}

	public long getSharedTime() {
		return sharedTime;
	}

	public void setSharedTime(long sharedTime) {
		this.sharedTime = sharedTime;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public synchronized boolean isIdPredecessor(String id) {
		for (String prevId : getPredecessorIds()) {
			if (prevId != null && prevId.equals(id))
				return true;
		}
		return false;
	}

	private Set<String> getPredecessorIds() {
		if (predecessorIds == null)
			predecessorIds = new LinkedHashSet<>();
		return predecessorIds;
	}

	public void synchronizeContentWithSetupFile(File setupFile) throws Exception {
		if (setupFile != null && setupFile.exists()) {
			new ProfileContentSynchronizer(this).synchronizeProfileContent(setupFile);
		}
	}

	/**
	 * The profile with the id of the properties (created in the model if missing), with the
	 * properties applied; null without an id. A profile the properties do not mark private is
	 * public.
	 */
	public static Profile fromProperties(ApplicationInterface application, Map<String, String> properties) {
		String id = ProfileProperty.PROFILE_ID.get(properties);
		if (id == null || id.isEmpty()) {
			return null;
		}
		Profile profile = application.getModel().getProfile(id, true);
		profile.setProperties(properties);
		if (profile.getPrivate() == null) {
			profile.setPrivate(false);
		}
		return profile;
	}

	/**
	 * Applies the properties that are present (not null). The id is only taken by a profile without
	 * one; upstream and categories need the model, an unknown upstream is left as it is.
	 */
	public void setProperties(Map<String, String> properties) {
		for (ProfileProperty property : ProfileProperty.values()) {
			String value = property.get(properties);
			if (value == null) {
				continue;
			}
			switch (property) {
			case PROFILE_ID:
				if (getId() == null)
					setId(value);
				break;
			case DISPLAY_NAME:
				setDisplayname(value);
				break;
			case SUBLINE:
				setSubline(value);
				break;
			case LONG_DESCRIPTION:
				setLongDescription(value);
				break;
			case ICON:
				setIconFullName(value);
				break;
			case PRIVATE:
				setPrivate("true".equals(value));
				break;
			case DELETED:
				// An installed profile stays visible even when deleted online.
				setVisible(isInstalled() || !"true".equals(value));
				break;
			case EXECUTABLE_NAME:
				if (localEclipseInstallation == null)
					setLocalEclipseInstallation(new LocalEclipseInstallation());
				localEclipseInstallation.setExecutableName(value);
				break;
			case UPSTREAM_ID:
				Profile upstreamProfile = value.isEmpty() ? null : getModel().getProfile(value, false);
				if (upstreamProfile != null)
					setUpstream(upstreamProfile);
				break;
			case CATEGORIES:
				for (String name : value.split(",")) {
					if (!name.isEmpty())
						addCategory(getModel().getCategory(name, true));
				}
				break;
			case INSTALLATION_COUNT:
				setInstallationCount(Long.parseLong(value));
				break;
			case SHARED_TIME:
				setSharedTime(Long.parseLong(value));
				break;
			case CONTENT_DESCRIPTION:
				setContentDescription(value);
				break;
			case VERSION:
				touchIfDifferent(version, Integer.valueOf(value));
				version = Integer.valueOf(value);
				break;
			case OWNER:
				touchIfDifferent(owner, value);
				owner = value;
				break;
			case TAGS:
				setTags(value);
				break;
			case FLAGS:
				touchIfDifferent(flags, value);
				flags = value;
				break;
			case VISIBILITY:
				setVisibility(Visibility.valueOf(value));
				break;
			case UPDATE_MODE:
				touchIfDifferent(updateMode, UpdateMode.valueOf(value));
				updateMode = UpdateMode.valueOf(value);
				break;
			case ACCESS_ALLOWED_FOR:
				setAccessAllowedFor(value);
				break;
			case CONTENT_CONTAINERS:
				touchIfDifferent(contentContainers, value);
				contentContainers = value;
				break;
			}
		}
	}

	/**
	 * The properties sent when uploading (unset values are left out). A profile without its own
	 * installation sends its upstream's executable name.
	 */
	public Map<String, String> toProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		ProfileProperty.DISPLAY_NAME.put(properties, getDisplayname());
		ProfileProperty.ICON.put(properties, getIconFullName());
		ProfileProperty.LONG_DESCRIPTION.put(properties, getLongDescription());
		ProfileProperty.SUBLINE.put(properties, getSubline());
		LocalEclipseInstallation installation = localEclipseInstallation == null && upstream != null ? upstream.getLocalEclipseInstallation()
				: localEclipseInstallation;
		if (installation != null)
			ProfileProperty.EXECUTABLE_NAME.put(properties, installation.getExecutableName());
		if (upstream != null)
			ProfileProperty.UPSTREAM_ID.put(properties, upstream.getId());
		ProfileProperty.PRIVATE.put(properties, String.valueOf(isPrivate()));
		StringBuilder categoryNames = new StringBuilder();
		for (Category category : getCategories())
			categoryNames.append(categoryNames.length() == 0 ? "" : ",").append(category.getName());
		ProfileProperty.CATEGORIES.put(properties, categoryNames.toString());
		ProfileProperty.CONTENT_DESCRIPTION.put(properties, getContentDescription());
		ProfileProperty.VERSION.put(properties, version == null ? null : version.toString());
		ProfileProperty.TAGS.put(properties, tags);
		ProfileProperty.FLAGS.put(properties, flags);
		ProfileProperty.VISIBILITY.put(properties, visibility == null ? null : visibility.name());
		ProfileProperty.UPDATE_MODE.put(properties, updateMode == null ? null : updateMode.name());
		ProfileProperty.ACCESS_ALLOWED_FOR.put(properties, accessAllowedFor);
		properties.values().removeIf(Objects::isNull);
		return properties;
	}

	/**
	 * The online version of this profile; null when it has none.
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * The online version whose setup is installed.
	 */
	public Integer getInstalledVersion() {
		return installedVersion;
	}

	/**
	 * The upstream version this profile is based on.
	 */
	public Integer getUpstreamVersion() {
		return upstreamVersion;
	}

	/**
	 * Records the current version of the source (this profile's online version, or its upstream's)
	 * as installed, and the setup file as the installed one.
	 */
	public void installed(UpdateSource source) throws IOException {
		if (source == UpdateSource.UPSTREAM) {
			upstreamVersion = upstream == null ? null : upstream.getVersion();
			updated();
		} else {
			installedVersion = version;
		}
		touch();
		if (getSetupFile().isFile()) {
			updateSetupFileMarker();
		}
	}

	/**
	 * Marks the profile as up to date with its upstream and its setup file as current.
	 */
	public void uptodate() throws IOException {
		installed(UpdateSource.UPSTREAM);
	}

	/**
	 * The upstream has a newer version than the one this profile is based on; without version
	 * information, the upstream changed since the last update.
	 */
	public boolean isUpstreamUpdateAvailable() {
		if (upstream == null) {
			return false;
		}
		if (upstreamVersion != null && upstream.getVersion() != null) {
			return upstream.getVersion() > upstreamVersion;
		}
		return isUpdateAvailable();
	}

	/**
	 * There are incoming changes: from the upstream, or a newer online version than the installed.
	 */
	public boolean isUpdatable() {
		return isUpstreamUpdateAvailable() || (installedVersion != null && version != null && version > installedVersion);
	}

	/**
	 * After a setup download, only the newer of &lt;id&gt;.setup and &lt;id&gt;.esf (encrypted) is
	 * kept, so the profile has one setup file.
	 */
	public void fixSetupFileAssociations() {
		File plain = getSetupFile();
		File encrypted = Commons.setSetupFileExtension(plain, true);
		File stale = encrypted.lastModified() > plain.lastModified() ? plain : encrypted;
		if (stale.isFile() && stale.delete()) {
			getMarkerFile(stale).delete();
		}
	}

	/**
	 * Takes the profile out of all tabs and out of the model.
	 */
	public void delete() {
		for (ProfilesTab tab : getTabs()) {
			removeTab(tab);
		}
		if (getModel() != null) {
			getModel().removeProfile(this);
		}
	}

	/**
	 * A profile is initialized once its private flag is set.
	 */
	public boolean isInitialized() {
		return privateProfile != null;
	}

	/**
	 * A private profile that is neither installed nor online yet, e.g. one of the create profile
	 * wizard.
	 */
	public boolean isTemporaryProfile() {
		return state == State.NOT_INSTALLED && Boolean.TRUE.equals(privateProfile) && !online;
	}

	public boolean isRunning() {
		return state == State.RUNNING;
	}

	public String getOwner() {
		return owner;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		settingsChanged(this.tags, tags);
		this.tags = tags;
	}

	public String getFlags() {
		return flags;
	}

	public String getContentContainers() {
		return contentContainers;
	}

	public Visibility getSharingMode() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		settingsChanged(this.visibility, visibility);
		this.visibility = visibility;
	}

	public UpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setAccessAllowedFor(String accessAllowedFor) {
		settingsChanged(this.accessAllowedFor, accessAllowedFor);
		this.accessAllowedFor = accessAllowedFor;
	}

	/**
	 * The online profile whose versions this profile shows: a temporary profile's upstream, a
	 * private profile's public version (null if none), else this profile.
	 */
	public Profile getProfileForVersionRequests() {
		if (isTemporaryProfile()) {
			return getUpstream();
		}
		return isPrivate() ? getPublicVersion() : this;
	}

	/**
	 * The nearest public profile up the upstream chain, or null.
	 */
	public Profile getPublicUpstream() {
		Set<Profile> visited = new HashSet<>();
		for (Profile profile = getUpstream(); profile != null && visited.add(profile); profile = profile.getUpstream()) {
			if (Boolean.FALSE.equals(profile.getPrivate())) {
				return profile;
			}
		}
		return null;
	}

	private synchronized List<ProfilesTab> internalTabs() {
		if (tabs == null) {
			tabs = new CopyOnWriteArrayList<>();
		}
		return tabs;
	}

	/**
	 * The tabs showing this profile; a snapshot.
	 */
	public List<ProfilesTab> getTabs() {
		return Collections.unmodifiableList(new ArrayList<>(internalTabs()));
	}

	/**
	 * Shows the profile in the tab; both sides of the link are kept in step (see
	 * {@link ProfilesTab#addProfile(Profile)}, which refuses a profile that is not shown).
	 */
	public void addTab(ProfilesTab tab) {
		if (!tab.getProfiles().contains(this)) {
			tab.addProfile(this);
		} else if (!internalTabs().contains(tab)) {
			internalTabs().add(tab);
			touch();
		}
	}

	/**
	 * Removes the profile from the tab, on both sides of the link.
	 */
	public void removeTab(ProfilesTab tab) {
		if (internalTabs().remove(tab)) {
			touch();
		}
		tab.removeProfile(this);
	}

	public boolean availableInTab(Integer tabId) {
		for (ProfilesTab tab : internalTabs()) {
			if (Objects.equals(tab.getId(), tabId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only profiles that are shown belong in tabs.
	 */
	public boolean shouldBeContainedInTab() {
		return isShown();
	}

}

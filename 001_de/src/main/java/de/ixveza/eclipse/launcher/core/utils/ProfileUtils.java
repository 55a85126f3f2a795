/*
 * Answers questions about the profiles in the application model: whether only the built-in custom
 * entries or only package profiles are present, how many personal profiles a tab shows, and
 * whether a profile belongs to a category. The two hasProfilesToShow methods combine a tab's
 * visible count with both "only" checks, and those checks scan the whole model, not just the tab.
 * A status severity is also mapped to a UI message type.
 */
package de.ixveza.eclipse.launcher.core.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.model.Category;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.utils.Status;

import java.util.List;
import java.util.Objects;

public class ProfileUtils {
	public static final String CUSTOM_PROFILE_BROWSE_PROFILES_ID = "browse-profiles"; //$NON-NLS-1$
	public static final String CUSTOM_PROFILE_ADD_PROFILE_ID = "add-profile"; //$NON-NLS-1$
	public static final String EMPTY_PAGE_PROFILE_ID = IdGenerator.htmlId("de.ixveza.basic"); //$NON-NLS-1$

	public static boolean SHOW_STARTPAGE_PACKAGES_FROM_EMPTY_PAGE = false;
	public static boolean RETURN_TO_EMPTY_PAGE = false;

	/**
	 * Returns <code>true</code>, if only custom profiles are available.
	 */
	public static boolean isOnlyCustomProfilesAvailable(ApplicationInterface pApplication) {
		Model model = pApplication.getModel();
		List<Profile> profiles = model.getProfiles();
		// Returns false at the first profile that is hidden, is not in the packages tab and has
		// one of the three custom ids; an empty profile list gives true.
		for (Profile profile : profiles) {
			if (!profile.isVisible() && !profile.availableInTab(ProfilesTab.StaticTabs.PACKAGES.getId())
					&& (profile.getId().equals(CUSTOM_PROFILE_ADD_PROFILE_ID) || profile.getId().equals(EMPTY_PAGE_PROFILE_ID)
					|| profile.getId().equals(CUSTOM_PROFILE_BROWSE_PROFILES_ID))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isOnlyPackagesAvailable(ApplicationInterface application) {
		List<ProfilesTab> tabs = application.getModel().getTabs();
		// The packages tab is skipped as a whole.
		for (ProfilesTab profilesTab : tabs) {
			if (Objects.equals(profilesTab.getId(), ProfilesTab.StaticTabs.PACKAGES.getId())) {
				continue;
			}

			List<Profile> profiles = profilesTab.getProfiles();
			for (Profile profile : profiles) {
				// In other tabs, package profiles and hidden profiles are ignored.
				if (profile.hasCategory("package")) { //$NON-NLS-1$
					continue;
				}
				if (profile.isVisible()) {
					// Visible ids starting with "epp" or "org.eclipse" are also tolerated; any
					// other visible profile makes the result false, and a model with no tabs gives
					// true.
					if (profile.getId().startsWith("epp") || profile.getId().startsWith("org.eclipse"))
						continue;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the number of visible personal profiles in <code>pCategory</code>.
	 */
	public static int profilesShown(ApplicationInterface pApplication, ProfilesTab pCategory) {
		int visibles = 0;
		// Only profiles the tab already reports as visible are counted, and
		// isVisiblePersonalProfile additionally requires isShown.
		for (Profile profile : pCategory.getVisibleProfiles()) {
			if (isVisiblePersonalProfile(profile)) {
				++visibles;
			}
		}
		return visibles;
	}

	/**
	 * A profile counts if it is shown, is not a package and is not the empty page profile.
	 */
	private static boolean isVisiblePersonalProfile(Profile profile) {
		return profile.isShown() && !profile.hasCategory("package") //$NON-NLS-1$
				&& !profile.getId().equals(EMPTY_PAGE_PROFILE_ID);
	}

	public static boolean hasCategory(Profile profile, String categoryID) {
		// An unknown category id gives a null Category, which the overload answers with false.
		return hasCategory(profile, profile.getModel().getCategory(categoryID, false));
	}

	public static boolean hasCategory(Profile profile, Category category) {
		if (category == null) {
			return false;
		}
		if ("profile".equals(category.getName())) { //$NON-NLS-1$
			// The "profile" pseudo-category matches every non-package profile, whatever its
			// category list holds.
			return !profile.hasCategory("package"); //$NON-NLS-1$
		}
		return profile.getCategories().contains(category);
	}

	public static boolean hasProfilesToShowOnActiveTab(ApplicationInterface application) {
		ProfilesTab activeTab = application.getModel().getActiveTab();
		// A tab with zero visible profiles gives false at once, and the model-wide checks are
		// skipped.
		boolean result = activeTab.countVisibleProfiles() > 0;
		if (result && isOnlyCustomProfilesAvailable(application)) {
			return false;
		}
		if (result && isOnlyPackagesAvailable(application)) {
			return false;
		}
		return result;
	}

	public static boolean hasProfilesToShow(ApplicationInterface application, ProfilesTab tab) {
		boolean result = tab.countVisibleProfiles() > 0;
		if (result && isOnlyCustomProfilesAvailable(application)) {
			return false;
		}
		// Works like hasProfilesToShowOnActiveTab, but for the given tab instead of the model's
		// active tab.
		return result && !isOnlyPackagesAvailable(application);
	}

	public static MessageType toMessageType(Status status) {
		switch (status.getSeverity()) {
			case ERROR:
				return MessageType.ERROR;
			case OK:
				return MessageType.SUCCESS;
			case WARNING:
				return MessageType.WARNING;
			default:
				// Any severity other than ERROR, OK and WARNING becomes INFO.
				return MessageType.INFO;
		}
	}
}

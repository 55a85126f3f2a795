package de.ixveza.eclipse.launcher.utils;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;

import java.util.List;

/**
 * Helpers that decide which profiles the launcher has to show. The public static fields are
 * mutable.
 */
public class ProfileUtils {
	
	public static String CUSTOM_PROFILE_BROWSE_PROFILES_ID = "browse-profiles";
	public static String CUSTOM_PROFILE_ADD_PROFILE_ID = "add-profile";
	public static String EMPTY_PAGE_PROFILE_ID = IdGenerator.htmlId("de.ixveza.basic");
	public static boolean SHOW_STARTPAGE_PACKAGES_FROM_EMPTY_PAGE = false;
	public static boolean RETURN_TO_EMPTY_PAGE = false;
	
	/**
	 * Is true if the only visible profile is one of the built-in entries
	 * (add profile, empty page or browse profiles)
	 */
	public static boolean isOnlyCustomProfilesAvailable(Launcher launcher) {
		
		// True only for exactly one visible profile whose id is one of the three built-in ids. No
		// profiles gives false.
		int size = launcher.getModel().getVisibleMyProfiles().size();
		
		if (size == 1) {
			Profile profile = launcher.getModel().getVisibleMyProfiles().get(0);
			
			if (profile.getId().equals(ProfileUtils.CUSTOM_PROFILE_ADD_PROFILE_ID)){
				return true;
			} else if (profile.getId().equals(ProfileUtils.EMPTY_PAGE_PROFILE_ID)) {
				return true;
			} else if (profile.getId().equals(ProfileUtils.CUSTOM_PROFILE_BROWSE_PROFILES_ID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if only packages are available
	 */
	public static boolean isOnlyPackagesAvailable(Launcher launcher) {
		// An empty list counts as packages only. Any visible profile outside the "package"
		// category whose id starts with neither "epp" nor "org.eclipse" makes this false.
		List<Profile> profiles = launcher.getModel().getProfiles();
		
		if (profiles.size() > 0) {
			for (Profile profile : profiles) {
				if (!profile.hasCategory("package") && profile.isVisible()) {
					if (!profile.getId().startsWith("epp") && !profile.getId().startsWith("org.eclipse")){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the count of the shown profiles minus packages and the empty page profile
	 */
	public static int profilesShown(Launcher launcher) {
		int visibles = 0;
		
		List<Profile> profiles = launcher.getModel().getVisibleMyProfiles();
		
		for (Profile profile : profiles) {
			if (profile.isShown() && !profile.hasCategory("package")
					&& !profile.getId().equals(EMPTY_PAGE_PROFILE_ID)) {
				visibles++;
			}
		}
		return visibles;
	}
	
	/**
	 * Returns true if anything is available to show
	 */
	public static boolean hasProfilesToShow(Launcher launcher) {
		// False when nothing is visible, when only a built-in entry remains, or when only packages
		// remain.
		if ((launcher.getModel().getVisibleMyProfiles().size() > 0) && (!isOnlyCustomProfilesAvailable(launcher))
				&& (!isOnlyPackagesAvailable(launcher))) {
			return true;
		}
		return false;
	}
}

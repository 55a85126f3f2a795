/*
 * Shared string keys for the Che profile and workspace categories, ids of the two custom Che
 * profiles, and the relative path of the Che icon.
 */
package de.ixveza.eclipse.launcher.che;

/**
 * Provides common constants across all che related classes.
 */
public interface CheConstants {

	public static final String CHE_PROFILE_CATEGORY = "cheProfileCategory";

	public static final String CHE_WORKSPACE_CATEGORY = "cheWorkspaceCategory";

	public static final String CUSTOM_PROFILE_ECLIPSE_CHE_INSTALLER_PROFILE_ID = "eclipse-che";

	public static final String CUSTOM_PROFILE_ECLIPSE_CHE_MANAGEMENT_PROFILE_ID = "eclipse-che-management";

	public static final String CHE_ICON_URL = "img/cheLogo.png";

}

package de.ixveza.eclipse.launcher.sharing;

/**
 * The various integrations supported from the launcher to share links/content etc. 
 */
public enum SharingMethod {
	/**
	 * Declaration order fixes ordinal() and values() order; reordering changes both.
	 */
	FACEBOOK,
	TWITTER,
	GOOGLEPLUS,
	LINKEDIN,
	
	EMAIL, 
	CLIPBOARD, 
	BROWSER,

}

/*
 * Holds localized strings loaded by Eclipse NLS from the messages properties file in this package.
 * The static block fills each public static field with the property of the same key when the class
 * is loaded.
 */
package de.ixveza.eclipse.launcher.client.export;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "de.ixveza.eclipse.launcher.client.export.messages"; //$NON-NLS-1$
	/**
	 * Field names must equal the property keys, since NLS matches them by name.
	 */
	public static String UpdateJob_Check_Name;
	public static String UpdateJob_Update_Name;
	public static String ExportJob_ErrorInternal;
	public static String ExportJob_ErrorWhileAnalyzing;
	public static String ExportJob_ErrorWhileSaving;
	public static String ExportJob_Name;
	public static String ExportJob_SubName;
	public static String ProfileExporter_JobName;
	public static String SetupStateStartup_0;
	public static String SetupStateStartup_1;
	public static String SetupStateStartup_4;
	public static String SetupStateStartup_5;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor, because only the static fields are meant to be used.
	 */
	private Messages() {
	}
}

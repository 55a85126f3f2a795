// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.oomph.util.OomphPlugin;

/**
 * The setup UI plug-in; its preferences live in the instance scope of the running IDE.
 */
public final class SetupUIPlugin extends OomphPlugin {
	public static final SetupUIPlugin INSTANCE = new SetupUIPlugin();

	private IPreferenceStore preferenceStore;

	private SetupUIPlugin() {
		super(new ResourceLocator[0]);
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return null;
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.oomph.setup.ui");
		}

		return preferenceStore;
	}

	/**
	 * Whether the user chose not to perform setup tasks when the IDE starts.
	 */
	public static boolean isSkipStartupTasks() {
		return INSTANCE.getPreferenceStore().getBoolean("skip.startup.tasks");
	}
}

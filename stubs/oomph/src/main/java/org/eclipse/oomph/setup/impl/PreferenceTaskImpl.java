// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.impl;

import java.util.Objects;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.oomph.setup.PreferenceTask;
import org.eclipse.oomph.setup.SetupTaskContext;
import org.eclipse.oomph.setup.Trigger;
import org.osgi.service.prefs.Preferences;

/**
 * Sets a preference of the running IDE; the key is a preference path such as
 * /instance/org.eclipse.oomph.setup.ui/enable.preference.recorder. The installer (bootstrap) has
 * no such preferences to set.
 */
public class PreferenceTaskImpl extends SetupTaskImpl implements PreferenceTask {
	protected PreferenceTaskImpl() {
	}

	public boolean isNeeded(SetupTaskContext context) throws Exception {
		return context.getTrigger() != Trigger.BOOTSTRAP && Platform.isRunning() && !Objects.equals(getValue(), node().get(name(), null));
	}

	public void perform(SetupTaskContext context) throws Exception {
		Preferences node = node();
		node.put(name(), getValue());
		node.flush();
	}

	private Preferences node() {
		IEclipsePreferences root = Platform.getPreferencesService().getRootNode();
		String key = getKey();
		return root.node(key.substring(0, Math.max(0, key.lastIndexOf('/'))));
	}

	private String name() {
		return getKey().substring(getKey().lastIndexOf('/') + 1);
	}

	/**
	 * Decides how a preference value is combined with another one; here the other value simply
	 * replaces it.
	 */
	public static class PreferenceHandler {
		private String value;

		public static PreferenceHandler getHandler(String key) {
			return new PreferenceHandler();
		}

		public boolean isNeeded(String value, String newValue) {
			this.value = newValue;
			return !Objects.equals(value, newValue);
		}

		public String merge() {
			return value;
		}
	}
}

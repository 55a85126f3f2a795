// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup.ui.recorder;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.ui.SetupUIPlugin;

/**
 * Switches the preference recorder on and off and chooses the setup file it records into; both
 * are setup UI preferences.
 */
public final class RecorderManager {
	public static final RecorderManager INSTANCE = new RecorderManager();

	private static final String ENABLED = "enable.preference.recorder";

	private static final String TARGET = "preference.recorder.target";

	private RecorderManager() {
	}

	private static IPreferenceStore preferences() {
		return SetupUIPlugin.INSTANCE.getPreferenceStore();
	}

	public boolean isRecorderEnabled() {
		return preferences().getBoolean(ENABLED);
	}

	public void setRecorderEnabled(boolean enabled) {
		preferences().setValue(ENABLED, enabled);
	}

	/**
	 * The recorder target, by default the user's setup.
	 */
	public URI getRecorderTarget() {
		String target = preferences().getString(TARGET);
		return target.isEmpty() ? SetupContext.USER_SETUP_URI.appendFragment("/") : URI.createURI(target);
	}

	public void setRecorderTarget(URI target) {
		preferences().setValue(TARGET, target.toString());
	}

	/**
	 * True while a dialog records into a target of its own; the stand-in has no such dialog.
	 */
	public boolean hasTemporaryRecorderTarget() {
		return false;
	}
}

/*
 * Toggles a command that points the Oomph preference recorder at the workspace setup. Enabling
 * saves the current recorder target in the launcher client's persistent preferences, points the
 * recorder at the workspace setup and turns it on. Disabling reads back the saved target (user
 * setup by default), clears it, turns recording off and restores that target. The nested
 * RecordPreferencesState reports the toggle as checked only when recording is on and aimed at the
 * workspace, and it listens to the Setup UI preferences so that external changes keep it in sync.
 */
package de.ixveza.eclipse.launcher.client.commands;

import de.ixveza.eclipse.launcher.client.LauncherClientPlugin;
import de.ixveza.eclipse.launcher.client.notifications.Notifications;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.ui.SetupUIPlugin;
import org.eclipse.oomph.setup.ui.recorder.RecorderManager;

public class RecordPreferencesHandler extends AbstractHandler
{

	public static class RecordPreferencesState extends State implements IPropertyChangeListener
	{
		@Override
		public Object getValue()
		{
			// The stored value is null only before the first computation; updateValue stores a
			// non-null Boolean, so the listener is registered once.
			Object value = super.getValue();
			if (value == null)
			{
				value = initialize();
			}
			return value;
		}

		private Object initialize()
		{
			SETUP_UI_PREFERENCES.addPropertyChangeListener(this);
			return updateValue();
		}

		private Object updateValue()
		{
			boolean enabled = false;

			RecorderManager recorderManager = RecorderManager.INSTANCE;
			if (recorderManager.isRecorderEnabled())
			{
				URI recorderTarget = getRecorderTarget();

				if (WORKSPACE_RECORDER_TARGET.equals(recorderTarget))
				{
					enabled = true;
				}
			}

			// Storing the value caches it for getValue and notifies the command state's listeners.
			setValue(enabled);

			return enabled;
		}

		public void propertyChange(PropertyChangeEvent event)
		{
			// Any other property change leaves the state untouched.
			if ("enable.preference.recorder".equals(event.getProperty()))
			{
				updateValue();
			}
			else if ("preference.recorder.target".equals(event.getProperty()))
			{
				updateValue();
				// After an external target change, the saved target is dropped, so a later disable
				// falls back to DEFAULT_RECORDER_TARGET.
				removeStoredRecorderTarget();
			}
		}

	}

	private static final URI DEFAULT_RECORDER_TARGET = SetupContext.USER_SETUP_URI.appendFragment("/");

	/**
	 * updateValue compares against this with equals, so the recorder target must carry the same
	 * "/" fragment to count as the workspace target.
	 */
	private static final URI WORKSPACE_RECORDER_TARGET = SetupContext.WORKSPACE_SETUP_URI.appendFragment("/");

	private static final IPreferenceStore SETUP_UI_PREFERENCES = SetupUIPlugin.INSTANCE.getPreferenceStore();

	/**
	 * The cast allows save() to be called; this and the other static fields are evaluated when the
	 * class loads.
	 */
	private static final IPersistentPreferenceStore LAUNCHER_CLIENT_PREFERENCES = (IPersistentPreferenceStore) LauncherClientPlugin.getDefault().getPreferenceStore();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The toggle state is flipped before acting, and its new value decides whether recording
		// is enabled or restored.
		boolean enable = toggleChecked(event);
		if (enable)
		{
			setProfilesRecordPreferences();
			showPreferenceRecordingEnabledNotification();
		}
		else
		{
			restoreUserRecordPreference();
			showPreferenceRecordingDisabledNotification();
		}
		return null;
	}

	private static void showPreferenceRecordingDisabledNotification()
	{
		Notifications.post("Preference Recording is now off.",
				"Changes to Preferences will no longer be recorded into this profile.\n\n"
						+ "Any preferences set with Preference Recording active remain part of\n" + "this profile.");
	}

	private static void showPreferenceRecordingEnabledNotification()
	{
		Notifications.post("Preference Recording is now active.", "Any preferences you change from now on will be included in this\n" + "profile's setup information.  Preferences set before will not\n"
				+ "be included.");
	}

	private static void setProfilesRecordPreferences()
	{
		// The previous target is read before it is overwritten, and it is stored last, so any
		// preference.recorder.target change fired by the recorder calls and cleared by the state
		// listener is written again.
		final URI recorderTarget = getRecorderTarget();
		RecorderManager.INSTANCE.setRecorderTarget(WORKSPACE_RECORDER_TARGET);
		RecorderManager.INSTANCE.setRecorderEnabled(true);
		storePreviousRecorderTarget(recorderTarget);
	}

	private static void restoreUserRecordPreference()
	{
		// The saved target is read before it is cleared; with nothing saved it falls back to the
		// user setup target.
		final URI recorderTarget = getURI(LAUNCHER_CLIENT_PREFERENCES, "saved.preference.recorder.target", DEFAULT_RECORDER_TARGET);
		removeStoredRecorderTarget();
		RecorderManager.INSTANCE.setRecorderEnabled(false);
		RecorderManager.INSTANCE.setRecorderTarget(recorderTarget);
	}

	private static boolean toggleChecked(ExecutionEvent event) throws ExecutionException
	{
		State state = event.getCommand().getState("org.eclipse.ui.commands.toggleState"); //$NON-NLS-1$
		if (state == null)
		{
			throw new ExecutionException("The command does not have a toggle state");
		}

		// Boolean.TRUE.equals treats a null or non-Boolean state as unchecked, so the first toggle
		// enables recording.
		boolean oldValue = Boolean.TRUE.equals(state.getValue());
		boolean newValue = !oldValue;
		state.setValue(newValue);
		return newValue;
	}

	static URI getRecorderTarget()
	{
		RecorderManager recorderManager = RecorderManager.INSTANCE;
		// With a temporary recorder target, the lasting target is read from the Setup UI
		// preferences and not from the manager.
		if (recorderManager.hasTemporaryRecorderTarget())
		{
			return getURI(SETUP_UI_PREFERENCES, "preference.recorder.target", DEFAULT_RECORDER_TARGET);
		}
		else
		{
			return recorderManager.getRecorderTarget();
		}
	}

	private static void storePreviousRecorderTarget(final URI recorderTarget)
	{
		// The store is saved right away; an IOException is only logged, and the value stays set in
		// memory.
		LAUNCHER_CLIENT_PREFERENCES.setValue("saved.preference.recorder.target", recorderTarget.toString());
		try
		{
			LAUNCHER_CLIENT_PREFERENCES.save();
		}
		catch (IOException ex)
		{
			LogHelper.create(RecordPreferencesHandler.class).log(ex);
		}
	}

	private static void removeStoredRecorderTarget()
	{
		LAUNCHER_CLIENT_PREFERENCES.setToDefault("saved.preference.recorder.target");
		try
		{
			LAUNCHER_CLIENT_PREFERENCES.save();
		}
		catch (IOException ex)
		{
			LogHelper.create(RecordPreferencesHandler.class).log(ex);
		}
	}

	private static URI getURI(IPreferenceStore store, String key, final URI defaultValue)
	{
		String prefValue = store.getString(key);
		// Preference stores report unset values as an empty string
		if (prefValue == null || prefValue.isEmpty())
		{
			return defaultValue;
		}

		// A value such as an empty string never reaches createURI; it returns defaultValue above.
		return URI.createURI(prefValue);
	}

}

/*
 * Marks a profile installation as started or finished, and sends that state as installationState
 * form data.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class ProfileInstallationEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	public static enum InstallationState {
		STARTED,
		FINISHED
	}

	/**
	 * Null until setState is called, because no constructor assigns it.
	 */
	private InstallationState state;


	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded("installationState", this.state);
	}

	public InstallationState getState() {
		return state;
	}

	public void setState(InstallationState state) {
		this.state = state;
	}



}

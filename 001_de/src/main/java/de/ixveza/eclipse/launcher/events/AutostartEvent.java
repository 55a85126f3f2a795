/*
 * Records the on/off state of autostart and sends it as the single form-encoded field "state" in
 * the event's external data.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class AutostartEvent extends LauncherEvent {

	private static final long serialVersionUID = -4028762804952335405L;

	private boolean state;

	/**
	 * The package-private no-argument constructor leaves state false.
	 */
	AutostartEvent() {
	}

	public AutostartEvent(final boolean state) {
		setState(state);
	}

	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded("state", Boolean.valueOf(isState()));
	}

	public boolean isState() {
		return state;
	}

	public void setState(final boolean state) {
		this.state = state;
	}

}

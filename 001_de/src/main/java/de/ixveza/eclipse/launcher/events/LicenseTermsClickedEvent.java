package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

/**
 * Event triggered when the terms and conditions link is clicked in the license panel.
 *
 */
public class LicenseTermsClickedEvent extends LauncherEvent {

	public enum Type{
		TOS,
		PRIVACY
	}
	
	private static final long serialVersionUID = 1L;

	private Type type;
	
	/**
	 * Lets LauncherEvent.event build the event before populating it.
	 */
	LicenseTermsClickedEvent() {}

	public LicenseTermsClickedEvent(Type type) {
		this.type = type;
	}
	
	@Override
	protected String externalEventData() {
		// The external form passes the enum as is. The bean form converts type through a
		// PropertyEditor.
		return HttpUtils.toFormUrlEncoded(new Object[]{"type",type});
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
}

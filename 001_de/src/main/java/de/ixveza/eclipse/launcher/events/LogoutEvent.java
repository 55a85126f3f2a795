/*
 * A logout event that carries an email address, encoded for external data the same way as in
 * LoginEvent.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Serializable;

public class LogoutEvent extends LauncherEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;

	/**
	 * This constructor is package-private, so only this package can call it, and it leaves email
	 * null.
	 */
	LogoutEvent() {}

	public LogoutEvent(String email) {
		this.email = email;
	}

	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded(new Object[]{"email",getEmail()});
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
		
}

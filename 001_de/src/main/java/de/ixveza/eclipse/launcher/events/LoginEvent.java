/*
 * A login event that carries an email address; externalEventData passes the key "email" and its
 * value to HttpUtils.toFormUrlEncoded.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Serializable;

public class LoginEvent extends LauncherEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;

	/**
	 * The public no-argument constructor leaves email null until setEmail is called.
	 */
	public LoginEvent() {}

	public LoginEvent(String email) {
		setEmail(email);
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

/*
 * Captures the default locale's country and the OS distribution name when the event object is
 * created. It sends them together with the version from LauncherEvent as the form fields version,
 * os and country.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Locale;

/**
 * Event with generic information about system where launcher is running
 * 
 */
public class EnvironmentEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Evaluated once per instance at construction, so a later change of the default locale does
	 * not affect an existing event.
	 */
	private String country = Locale.getDefault().getCountry();

	private String os = OSUtils.get().getOSDistributionName();

	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded(
				"version",
				getVersion(),
				"os",
				this.os,
				"country",
				this.country);
	}

	/**
	 * The package-private setters let code in this package override the captured country and OS
	 * values.
	 */
	void setCountry(final String country) {
		this.country = country;
	}

	public String getCountry() {
		return this.country;
	}

	void setOs(final String os) {
		this.os = os;
	}

	public String getOs() {
		return this.os;
	}

}

/*
 * Carries usage data for one client: identifier, installation, workspace, profile, client version
 * and launcher client id. Its default scope is the ECLIPSE participant set from LauncherEvent.
 * Only identifier, clientVersion, profile and launcherClientId go into the form-encoded external
 * data; workspace and installation are kept on the object but not sent that way.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Set;

/**
 * Analytic event for client usage.
 */
public class ClientUsageEvent extends LauncherEvent {

	private static final long serialVersionUID = 1L;

	private String identifier;

	/**
	 * Id of eclipse workspace
	 */
	private String workspace;

	/**
	 * Id of client installation
	 */
	private String installation;

	/**
	 * Profile id
	 */
	private String profile;

	private String launcherClientId;

	private String clientVersion;

	ClientUsageEvent() {
	}

	/**
	 * Parameter order differs from field order: installation comes before workspace, so callers
	 * must pass them in that order.
	 */
	public ClientUsageEvent(
			final String identifier,
			final String installation,
			final String workspace,
			final String profile,
			final String clientVersion,
			final String launcherClientId) {
		this.identifier = identifier;
		this.workspace = workspace;
		this.installation = installation;
		this.profile = profile;
		this.clientVersion = clientVersion;
		this.launcherClientId = launcherClientId;
	}

	@Override
	public Set<LauncherEvent.Participant> getDefaultScope() {
		return ECLIPSE;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getWorkspace() {
		return workspace;
	}

	public String getInstallation() {
		return installation;
	}

	public String getProfile() {
		return profile;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * Most setters are package-private and final, while setLauncherClientId is public, so only the
	 * client id can be changed from outside the package.
	 */
	final void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getLauncherClientId() {
		return launcherClientId;
	}

	final void setWorkspace(final String workspace) {
		this.workspace = workspace;
	}

	final void setInstallation(final String installation) {
		this.installation = installation;
	}

	final void setProfile(final String profile) {
		this.profile = profile;
	}

	final void setClientVersion(final String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setLauncherClientId(final String launcherClientId) {
		this.launcherClientId = launcherClientId;
	}

	@Override
	protected String externalEventData() {
		// Arguments alternate key then value, and launcherClientId is sent under the key
		// "clientId".
		return HttpUtils.toFormUrlEncoded("identifier", this.identifier, "clientVersion", this.clientVersion, "profile", this.profile, "clientId",
				this.launcherClientId);
	}

}

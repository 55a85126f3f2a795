/*
 * Describes a request to launch a profile: the profile id, the id of its public upstream profile,
 * and flags for installing the client and running setup. The public constructor copies the ids
 * from a Profile. The package-private no-arg constructor meets the non-private default constructor
 * rule that HttpFormSerializer checks. externalEventData encodes the fields as alternating names
 * and values for HttpUtils.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class LaunchProfileEvent extends LauncherEvent {

	private static final long serialVersionUID = 7854449521412060479L;

	private String profileId;

	private String upstreamId;

	private boolean installClient;

	private boolean runSetup;

	public boolean isInstallClient() {
		return installClient;
	}

	public boolean isRunSetup() {
		return runSetup;
	}

	LaunchProfileEvent() {
	}

	public LaunchProfileEvent(final Profile profile, final boolean installClient, final boolean runSetup) {
		// A null profile leaves both ids null; the upstream id is set only when a public upstream
		// exists.
		if (profile!=null) {
			this.profileId = profile.getId();
			final Profile publicUpstream = profile.getPublicUpstream();
			this.upstreamId = publicUpstream!=null?publicUpstream.getId():null;
		}
		setRunSetup(runSetup);
		setInstallClient(installClient);
	}

	@Override
	protected String externalEventData() {
		// The list alternates name and value. profileId is always added, even when null, while the
		// upstream pair is added only when present and under the key "publicUpstreamId" rather
		// than the property name.
		final List<Object> data = new ArrayList<Object>();
		data.add("profileId");
		data.add(profileId);

		data.add("installClient");
		data.add(Boolean.valueOf(installClient));

		data.add("runSetup");
		data.add(Boolean.valueOf(runSetup));

		if (upstreamId != null) {
			data.add("publicUpstreamId");
			data.add(upstreamId);
		}

		return HttpUtils.toFormUrlEncoded(data.toArray(new Object[data.size()]));
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setInstallClient(boolean installClient) {
		this.installClient = installClient;
	}

	public void setRunSetup(boolean runSetup) {
		this.runSetup = runSetup;
	}

	public String getUpstreamId() {
		return upstreamId;
	}

	public void setUpstreamId(String upstreamId) {
		this.upstreamId = upstreamId;
	}

}

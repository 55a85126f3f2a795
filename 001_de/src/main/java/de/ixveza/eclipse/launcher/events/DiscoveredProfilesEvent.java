/*
 * Reports how many profiles a discovery run found, with deprecated counters for installations and
 * workspaces kept alongside. Only the profile count goes into the external data, as the form field
 * "profiles".
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

public class DiscoveredProfilesEvent extends LauncherEvent {

	private static final long serialVersionUID = 1401455460792847296L;

	private int discoveredInstallations;

	private int discoveredWorkspaces;

	private int discoveredProfiles;

	DiscoveredProfilesEvent() {
	}

	/**
	 * Counts are stored as given, with no check for negative values.
	 */
	public DiscoveredProfilesEvent(final int discoveredInstallations, final int discoveredWorkspaces, final int discoveredProfiles) {
		setDiscoveredInstallations(discoveredInstallations);
		setDiscoveredWorkspaces(discoveredWorkspaces);
		setDiscoveredProfiles(discoveredProfiles);
	}

	/**
	 * The single-argument form leaves the deprecated installation and workspace counters at zero.
	 */
	public DiscoveredProfilesEvent(final int discoveredProfiles) {
		setDiscoveredProfiles(discoveredProfiles);
	}

	@Override
	protected String externalEventData() {
		// The count is boxed because toFormUrlEncoded takes object values, and the deprecated
		// counters are never sent.
		return HttpUtils.toFormUrlEncoded("profiles", Integer.valueOf(getDiscoveredProfiles()));
	}

	@Deprecated
	public int getDiscoveredWorkspaces() {
		return this.discoveredWorkspaces;
	}

	@Deprecated
	public void setDiscoveredWorkspaces(final int discoveredWorkspaces) {
		this.discoveredWorkspaces = discoveredWorkspaces;
	}

	@Deprecated
	public int getDiscoveredInstallations() {
		return this.discoveredInstallations;
	}

	@Deprecated
	public void setDiscoveredInstallations(final int discoveredInstallations) {
		this.discoveredInstallations = discoveredInstallations;
	}

	public int getDiscoveredProfiles() {
		return this.discoveredProfiles;
	}

	public void setDiscoveredProfiles(final int discoveredProfiles) {
		this.discoveredProfiles = discoveredProfiles;
	}

}

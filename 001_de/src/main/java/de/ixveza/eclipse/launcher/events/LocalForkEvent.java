/*
 * Records which profile was forked and the id of the new fork, and limits delivery to local
 * participants by default rather than the base event's scope.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Set;

/**
 * Event for forking a profile. The {@link LauncherEvent#getDefaultScope()} of a {@link LocalForkEvent} is {@link LauncherEvent#LOCAL}.
 *
 */
public class LocalForkEvent extends LauncherEvent {
	private static final long serialVersionUID = 1L;

	private String forkedFromId;
	private String forkId;

	@Override
	public Set<Participant> getDefaultScope() {
		return LOCAL;
	}

	/**
	 * Only the source profile id goes into the external form data; forkId is never sent.
	 */
	@Override
	protected String externalEventData() {
		return HttpUtils.toFormUrlEncoded("forkedFrom", this.forkedFromId);
	}

	public String getForkedFromId() {
		return forkedFromId;
	}

	public void setForkedFromId(String forkedFromId) {
		this.forkedFromId = forkedFromId;
	}

	public String getForkId() {
		return forkId;
	}

	public void setForkId(String forkId) {
		this.forkId = forkId;
	}
}

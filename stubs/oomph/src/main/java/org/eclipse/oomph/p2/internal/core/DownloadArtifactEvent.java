// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.p2.internal.core;

import java.net.URI;
import java.util.EventObject;

/**
 * Sent on the agent's event bus when an artifact download starts and when it completes.
 */
public class DownloadArtifactEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final URI artifactURI;

	private final boolean completed;

	public DownloadArtifactEvent(Object source, URI artifactURI, boolean completed) {
		super(source);
		this.artifactURI = artifactURI;
		this.completed = completed;
	}

	public URI getArtifactURI() {
		return artifactURI;
	}

	public boolean isCompleted() {
		return completed;
	}
}

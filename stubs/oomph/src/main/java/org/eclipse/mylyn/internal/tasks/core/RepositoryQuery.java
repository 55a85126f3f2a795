// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.tasks.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A saved task query of a task repository.
 */
public class RepositoryQuery {
	private String connectorKind;

	private String repositoryUrl;

	private String summary;

	private String url;

	private final Map<String, String> attributes = new LinkedHashMap<>();

	public String getConnectorKind() {
		return connectorKind;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public String getSummary() {
		return summary;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}

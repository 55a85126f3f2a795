// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.tasks.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A saved task query of a task repository.
 */
public class RepositoryQuery {
	private final String connectorKind;

	private final String repositoryUrl;

	private final String summary;

	private final String url;

	private final Map<String, String> attributes = new LinkedHashMap<>();

	public RepositoryQuery(String connectorKind, String repositoryUrl, String summary, String url) {
		this.connectorKind = connectorKind;
		this.repositoryUrl = repositoryUrl;
		this.summary = summary;
		this.url = url;
	}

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

// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.tasks.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's tasks and queries.
 */
public class TaskList {
	private final Set<RepositoryQuery> queries = new LinkedHashSet<>();

	public Set<RepositoryQuery> getQueries() {
		return queries;
	}
}

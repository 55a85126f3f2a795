// Stand-in for EGit: only what the project calls.
package org.eclipse.egit.core.project;

import org.eclipse.core.resources.IProject;

/**
 * What EGit knows about a shared project.
 */
public class GitProjectData {
	private GitProjectData() {
	}

	/**
	 * The data of a project in a Git work tree, else null.
	 */
	public static GitProjectData get(IProject project) {
		return RepositoryMapping.getMapping(project) == null ? null : new GitProjectData();
	}

	public RepositoryMapping getRepositoryMapping(IProject project) {
		return RepositoryMapping.getMapping(project);
	}
}

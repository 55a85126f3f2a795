// Stand-in for EGit: only what the project calls.
package org.eclipse.egit.core.project;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Ties a workspace resource to the Git repository whose work tree holds it (found by walking up
 * from the resource's location).
 */
public class RepositoryMapping {
	private static final Map<File, Repository> REPOSITORIES = new ConcurrentHashMap<>();

	private final Repository repository;

	private RepositoryMapping(Repository repository) {
		this.repository = repository;
	}

	/**
	 * The mapping of the resource, or null when it is in no Git work tree.
	 */
	public static RepositoryMapping getMapping(IResource resource) {
		IPath location = resource.getLocation();
		File gitDir = location == null ? null : new FileRepositoryBuilder().findGitDir(location.toFile()).getGitDir();
		if (gitDir == null) {
			return null;
		}

		return new RepositoryMapping(REPOSITORIES.computeIfAbsent(gitDir, dir -> {
			try {
				return new FileRepositoryBuilder().setGitDir(dir).readEnvironment().build();
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		}));
	}

	public Repository getRepository() {
		return repository;
	}

	/**
	 * The resource's path in the work tree, with "/" separators; "" for the work tree itself.
	 */
	public String getRepoRelativePath(IResource resource) {
		return repository.getWorkTree().toPath().relativize(resource.getLocation().toFile().toPath()).toString().replace(File.separatorChar, '/');
	}
}

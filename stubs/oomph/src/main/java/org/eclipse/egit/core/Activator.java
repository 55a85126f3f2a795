// Stand-in for EGit: only what the project calls.
package org.eclipse.egit.core;

public final class Activator {
	private static final Activator DEFAULT = new Activator();

	private final RepositoryUtil repositoryUtil = new RepositoryUtil();

	private Activator() {
	}

	public static Activator getDefault() {
		return DEFAULT;
	}

	public RepositoryUtil getRepositoryUtil() {
		return repositoryUtil;
	}
}

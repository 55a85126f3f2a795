// Stand-in for EGit: only what the project calls.
package org.eclipse.egit.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class RepositoryUtil {
	RepositoryUtil() {
	}

	/**
	 * The .git folders of the repositories the user added to the IDE (EGit's instance preference
	 * GitRepositoriesView.GitDirectories, a path list); none outside a running IDE.
	 */
	public List<String> getConfiguredRepositories() {
		List<String> result = new ArrayList<>();
		if (Platform.isRunning()) {
			String directories = InstanceScope.INSTANCE.getNode("org.eclipse.egit.core").get("GitRepositoriesView.GitDirectories", "");
			Arrays.stream(directories.split(File.pathSeparator)).filter(directory -> !directory.isEmpty()).forEach(result::add);
		}

		return result;
	}
}

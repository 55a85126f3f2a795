package de.ixveza.eclipse.launcher.oomph.setup.builders.core;

import de.ixveza.eclipse.launcher.oomph.util.LogHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.oomph.predicates.LocationPredicate;
import org.eclipse.oomph.predicates.NamePredicate;
import org.eclipse.oomph.predicates.PredicatesFactory;
import org.eclipse.oomph.resources.ResourcesFactory;
import org.eclipse.oomph.resources.SourceLocator;
import org.eclipse.oomph.setup.SetupTask;

/**
 * Provides source locators for setup tasks.
 */
public interface SourceLocatorProvider
{

	List<IProject> getProjects(SetupTask setupTask);

	List<SourceLocator> createSourceLocators(SetupTask setupTask, List<IProject> projects);

	/**
	 * provide a part of the task id to distinguish multiple setup tasks
	 */
	String getTaskIdPart(SetupTask setupTask);

	/**
	 * Static helpers only; the constructor throws to prevent instances.
	 */
	public static class Helper
	{
		private Helper()
		{
			throw new UnsupportedOperationException();
		}

		public static SourceLocator createSourceLocator(String rootFolderRef, File rootFolder, List<IProject> projects)
		{
			SourceLocator sourceLocator = ResourcesFactory.eINSTANCE.createSourceLocator();
			sourceLocator.setRootFolder(rootFolderRef);
			sourceLocator.setLocateNestedProjects(containsNestedProjects(projects));

			addProjectLocationPredicates(sourceLocator, rootFolder, projects);

			return sourceLocator;
		}

		/**
		 * Add {@link NamePredicate}s to the given {@code sourceLocator} that matches
		 * folders with given names within a plain text comparison.
		 *
		 * Note that if the projectDirectory name is not the same as the Eclipse project name,
		 * the project can not be found by the SourceLocator.
		 *
		 * @param  sourceLocator    sourceLocator
		 * @param  projects        projects
		 * @return sourceLocator    fluent use
		 */
		public static SourceLocator addProjectNamePredicates(SourceLocator sourceLocator, List<IProject> projects)
		{
			if (projects != null && !projects.isEmpty()) {

				for (IProject project : projects) {
					NamePredicate namePredicate = PredicatesFactory.eINSTANCE.createNamePredicate();
					// Quoted so names containing regex metacharacters are matched literally.
					String quotedProject = Pattern.quote(project.getName());
					namePredicate.setPattern(quotedProject);
					sourceLocator.getPredicates().add(namePredicate);
				}
			}

			return sourceLocator;
		}

		/**
		 * Add a {@link LocationPredicate} for each project that matches its location
		 * relative to the root folder, or its last segment otherwise.
		 *
		 * Note that if the project is located at the {@code rootFolder} itself, the last
		 * segment of the source locator's root folder is matched.
		 *
		 * @param  sourceLocator    sourceLocator
		 * @param  rootFolder        rootFolder
		 * @param  projects            projects
		 * @return sourceLocator    fluent use
		 */
		public static SourceLocator addProjectLocationPredicates(SourceLocator sourceLocator, File rootFolder, List<IProject> projects)
		{
			if (projects != null && !projects.isEmpty()) {

				// Without a root folder, every project is matched by its last segment.
				IPath rootPath = rootFolder == null ? null : new Path(rootFolder.getAbsolutePath());

				for (IProject project : projects) {
					LocationPredicate locationPredicate = PredicatesFactory.eINSTANCE.createLocationPredicate();
					IPath location = project.getLocation();
					String matchPath;
					// The location is matched relative to the root folder if it lies inside it,
					// otherwise only its last segment is used. With root /ws/repo, a project at
					// /ws/repo/a/b matches "a/b" and one at /other/x matches "x".
					if (rootPath != null && rootPath.isPrefixOf(location)) {

						if (rootPath.equals(location)) {
							// A project at the root itself matches the root folder's last segment,
							// which may be a variable reference.
							matchPath = getTrailingPathSegment(sourceLocator.getRootFolder());
						} else {
							matchPath = location.makeRelativeTo(rootPath).toString();
						}
					} else {
						matchPath = location.lastSegment();
					}
					String quotedPath = Pattern.quote(matchPath);
					// Anchored at the end and preceded by a slash, so "a/b" does not match a
					// location ending in "xa/b".
					locationPredicate.setPattern("^.*/" + quotedPath + "$");

					sourceLocator.getPredicates().add(locationPredicate);
				}
			}

			return sourceLocator;
		}

		/**
		 * The last segment of {@code rootFolder}; a trailing variable reference
		 * {@code ${var}} becomes {@code ${var|lastSegment}}.
		 *
		 * @param  rootFolder    rootFolder
		 * @return segmentName    segmentName
		 */
		private static String getTrailingPathSegment(String rootFolder)
		{
			if (rootFolder == null) {
				return null;
			}
			if ("".equals(rootFolder)) {
				return "";
			}
			// Example: "${git.clone.location}/" becomes "${git.clone.location|lastSegment}". One
			// trailing slash or backslash is allowed.
			if (rootFolder.endsWith("}") || rootFolder.endsWith("}/") || rootFolder.endsWith("}\\")) {
				Matcher m = TRAILING_VARIABLE_REFERENCE_PATTERN.matcher(rootFolder);
				if (m.find()) {
					String variable = String.format("${%s|lastSegment}", m.group(1));
					return variable;
				}
			}

			java.nio.file.Path lastSegment = java.nio.file.Paths.get(rootFolder)
				.getFileName();
			// getFileName is null for a root such as "/", in which case the whole string is
			// returned.
			return lastSegment == null ? rootFolder : lastSegment.toString();
		}

		private static final Pattern TRAILING_VARIABLE_REFERENCE_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}([/\\\\])?$");

		/** Check for prefixes of either direction, on plain and on real paths. */
		public static boolean containsNestedProjects(List<IProject> projects)
		{
			// Each pair is compared once, in both directions, first on absolute paths and then on
			// real paths with links resolved. Identical locations also count as nested.
			// Path.startsWith compares whole segments, so /a/b is no prefix of /a/bc.
			if (projects != null && !projects.isEmpty()) {
				for (int i = 0; i < projects.size(); i++) {
					IProject project1 = projects.get(i);
					IPath project1Location = project1.getLocation();
					java.nio.file.Path project1Path = project1Location.toFile().toPath().toAbsolutePath();
					java.nio.file.Path realProject1Path = safeResolveRealPath(project1Path);
					for (int j = i + 1; j < projects.size(); j++) {
						IProject project2 = projects.get(j);
						IPath project2Location = project2.getLocation();
						java.nio.file.Path project2Path = project2Location.toFile().toPath().toAbsolutePath();
						if (isEitherPrefix(project1Path, project2Path)) {
							return true;
						}
						java.nio.file.Path realProject2Path = safeResolveRealPath(project2Path);
						// If either real path cannot be resolved, the pair is judged by the plain
						// paths only.
						if (realProject1Path != null && realProject2Path != null) {
							if (isEitherPrefix(realProject1Path, realProject2Path)) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		private static boolean isEitherPrefix(java.nio.file.Path path1, java.nio.file.Path path2)
		{
			if (path1.startsWith(path2) || path2.startsWith(path1)) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null if the path cannot be resolved, for example when it does not exist; the
		 * failure is logged only at debug level.
		 */
		private static java.nio.file.Path safeResolveRealPath(java.nio.file.Path path)
		{
			java.nio.file.Path realPath = null;
			try {
				realPath = path.toRealPath();
			} catch (IOException e) {
				LogHelper.create(Helper.class)
					.log()
					.debug(e);
			}
			return realPath;
		}

	}
}

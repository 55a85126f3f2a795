/*
 * Groups the keys of a setup file's profile description by category. Each nested interface gives
 * the id matched against a categories element's id attribute, a display name, and the attribute
 * keys whose values ProfileContentSynchronizer reads for each list item.
 */
package de.ixveza.eclipse.launcher.behavior;

public interface ProfileContentConstants {

	public interface TaskRepositoriesCategory {
		public static final String ID = "taskrepositories";
		public static final String NAME = "Task Repositories";

		/**
		 * Read per task repository; the type also goes, lower-cased, into a CSS class.
		 */
		public static final String KEY_REPOSITORY_URL = "repositoryURL";
		public static final String KEY_REPOSITORY_TYPE = "repositoryType";
	}

	public interface WorkingSetsCategory {
		public static final String ID = "workingsets";
		public static final String NAME = "Working Sets";

		public static final String KEY_NAME = "name";
	}

	public interface ProjectsCategory {
		public static final String ID = "projects";
		public static final String NAME = "Projects";

		public static final String KEY_NAME = "name";

	}

	/**
	 * The ID is repositories while the group covers source-control repositories; the synchronizer
	 * matches on the ID value, not the interface name.
	 */
	public interface SCMRepositoriesCategory {
		public static final String ID = "repositories";
		public static final String NAME = "Repositories";

		public static final String KEY_REMOTE_URI = "remoteURI";
		public static final String KEY_SCM_TYPE = "scmType";
		public static final String KEY_REMOTE_NAME = "remoteName";
		public static final String KEY_REMOTE_BRANCH = "remoteBranch";

	}

	public interface RequirementsCategory {
		public static final String ID = "requirements";
		public static final String NAME = "Installed Software";

		public static final String KEY_DISPLAY_NAME = "displayName";
		public static final String KEY_PROVIDER = "provider";
		public static final String KEY_VERSION = "version";
	}

}

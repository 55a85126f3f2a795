// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.builds.core;

public interface IBuildPlan {
	String getName();

	IBuildServer getServer();
}

// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.builds.ui;

import org.eclipse.mylyn.internal.builds.core.BuildModel;

/**
 * Mylyn Builds in the IDE; the stand-in IDE has no build servers, so its model is empty.
 */
public final class BuildsUiInternal {
	private static final BuildModel MODEL = new BuildModel();

	private BuildsUiInternal() {
	}

	public static BuildModel getModel() {
		return MODEL;
	}
}

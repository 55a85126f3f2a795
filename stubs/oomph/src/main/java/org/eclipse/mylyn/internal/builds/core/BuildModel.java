// Stand-in for Mylyn: only what the project calls.
package org.eclipse.mylyn.internal.builds.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.builds.core.IBuildPlan;

/**
 * The build plans the user watches.
 */
public class BuildModel {
	private final List<IBuildPlan> plans = new ArrayList<>();

	public List<IBuildPlan> getPlans() {
		return plans;
	}
}

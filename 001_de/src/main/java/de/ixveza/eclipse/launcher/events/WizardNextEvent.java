/*
 * Carries the selected feature ids joined into one space-separated string, plus an optional
 * category. The ids follow the set's iteration order, and an empty set yields an empty string.
 */
package de.ixveza.eclipse.launcher.events;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Set;

public class WizardNextEvent extends LauncherEvent {
	
	private static final long serialVersionUID = 1L;
	
	private String featureIds;
	private String category;
	
	public WizardNextEvent() {}
	
	public WizardNextEvent(Set<String> featureSet, String category) {
		StringBuilder builder = new StringBuilder();
		
		for (String s: featureSet) {
		    builder.append(s).append(" ");
		}
		// drop the trailing separator
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}
		
		this.featureIds = builder.toString();
		this.category = category;
	}

	@Override
	protected String externalEventData() {
		// The category pair is added only when the category is non-null. For example, ids
		// {"a","b"} with no category encode only featureIds="a b".
		return (category == null) ? HttpUtils.toFormUrlEncoded("featureIds", featureIds) : HttpUtils.toFormUrlEncoded("featureIds", featureIds, "category", category);
	}

	public String getFeatureIds() {
		return featureIds;
	}

	public void setFeatureIds(String featureIds) {
		this.featureIds = featureIds;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
}

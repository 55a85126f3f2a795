package de.ixveza.eclipse.launcher.model;

import org.junit.Test;

public class ModelTabsTest {

	@Test(expected = IllegalArgumentException.class)
	public void builtInTabsCannotBeDeleted() {
		Model model = new Model();
		model.deleteTab(model.getTabById(ProfilesTab.StaticTabs.PACKAGES.getId()));
	}
}

package de.ixveza.eclipse.launcher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ModelTabsTest {

	private static int activeTabs(Model model) {
		int active = 0;
		for (ProfilesTab tab : model.getTabs()) {
			active += tab.isActive() ? 1 : 0;
		}
		return active;
	}

	@Test
	public void deletingTheActiveTabActivatesItsRightNeighbourAndKeepsOneActive() {
		Model model = new Model();
		ProfilesTab first = model.createTab(null);
		ProfilesTab second = model.createTab(first);
		first.activate();
		assertEquals(1, activeTabs(model));

		model.deleteTab(first);
		assertSame(second, model.getActiveTab());
		assertEquals(1, activeTabs(model));

		model.deleteTab(second);
		assertEquals(1, activeTabs(model));
	}

	@Test(expected = IllegalArgumentException.class)
	public void builtInTabsCannotBeDeleted() {
		Model model = new Model();
		model.deleteTab(model.getTabById(ProfilesTab.StaticTabs.PACKAGES.getId()));
	}
}
